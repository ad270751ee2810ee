/*
 * Robolectric JUnit tests that pin down the behaviour of CompatUtils' helpers and a few related
 * app classes: task results and blocking waits, colour and theme-attribute lookups, view helpers,
 * the contract launcher, the store view model, the binder proxy and the singleton holder. Each
 * test builds its own objects. Three shared fixtures are used across tests: the themed context, an
 * attribute the theme leaves unset, and one anonymous contract that serves both as a launch
 * contract and as the receiver of the transition helpers. withSdk fakes older API levels so the
 * fallback branches run.
 */
package compat

import activity.LauncherRegistry
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Parcel
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.activity.result.ContractLauncher
import app.ipc.BinderProxy
import app.state.StoreViewModel
import app.util.SingletonHolder
import com.mivavel.app.R
import host.HostActivity
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import tasks.TaskImpl
import widget.TooltipHandler

@RunWith(RobolectricTestRunner::class)
class HelperCodeTest {
    /**
     * Wraps the application in AppTheme, so theme attributes such as colorAccent resolve from it.
     */
    private val themed = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    /**
     * A constraint-layout attribute that AppTheme does not set, used to drive the
     * missing-attribute paths.
     */
    private val unsetAttr = androidx.constraintlayout.widget.R.attr.layout_constraintTop_toTopOf

    /**
     * The input is cast to String and parsed as the data Uri of an ACTION_VIEW intent, so launch
     * must be given a String. parseResult passes the result code through unchanged.
     */
    private val contract = object : CompatUtils() {
        override fun createIntent(context: HostActivity, input: Any) = Intent(Intent.ACTION_VIEW, Uri.parse(input as String))
        override fun parseResult(intent: Intent?, resultCode: Int) = resultCode
    }

    /**
     * Overwrites the static Build.VERSION.SDK_INT for the duration of block. The finally clause
     * restores the real value even when block throws, so a failing assertion cannot leak a fake
     * API level into later tests.
     */
    private fun <T> withSdk(sdk: Int, block: () -> T): T {
        val real = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        try {
            return block()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", real)
        }
    }

    @Test
    fun completedTasksGiveResultFailureOrCancel() {
        assertEquals("done", CompatUtils.getResult(CompatUtils.forResult("done")))
        val cause = IOException("offline")
        // The failure is wrapped in ExecutionException, and the original exception object is kept
        // as its cause rather than copied.
        val failure = assertThrows(ExecutionException::class.java) { CompatUtils.getResult(CompatUtils.forException(cause)) }
        assertSame(cause, failure.cause)
        assertThrows(CancellationException::class.java) { CompatUtils.getResult(TaskImpl().apply { cancel() }) }
    }

    @Test
    fun awaitBlocksOnlyOffTheMainThread() {
        // Called on the test thread, which Robolectric treats as the main thread, await refuses to
        // block instead of waiting forever on a task that never completes.
        assertThrows(IllegalStateException::class.java) { CompatUtils.await(TaskImpl()) }
        // Naming the single worker thread lets the first result prove that the callable ran on the
        // executor and not on the calling thread.
        val executor = Executors.newSingleThreadExecutor { Runnable -> Thread(Runnable, "worker") }
        val outcomes = mutableListOf<Any?>()
        // All blocking waits run on a background thread, where await is allowed. The four outcomes
        // are appended in order and read only after the join.
        thread {
            outcomes += CompatUtils.await(CompatUtils.callAsync(executor) { Thread.sleep(50); Thread.currentThread().name })
            outcomes += runCatching { CompatUtils.await(CompatUtils.callAsync(executor) { throw IOException("bad") }) }.exceptionOrNull()?.cause
            // The cancel lands about 50 ms later, well inside the 5 second timeout, so the wait
            // ends by cancellation rather than by timeout.
            val canceled = TaskImpl().also { executor.execute { Thread.sleep(50); it.cancel() } }
            outcomes += runCatching { CompatUtils.awaitWithTimeout(canceled, 5, TimeUnit.SECONDS) }.exceptionOrNull()
            // A fresh TaskImpl never completes, so the 20 ms wait has to end in TimeoutException.
            outcomes += runCatching { CompatUtils.awaitWithTimeout(TaskImpl(), 20, TimeUnit.MILLISECONDS) }.exceptionOrNull()
        }.join(10_000)
        executor.shutdown()
        assertEquals("worker", outcomes[0])
        assertTrue(outcomes[1] is IOException)
        assertTrue(outcomes[2] is CancellationException)
        assertTrue(outcomes[3] is TimeoutException)
    }

    @Test
    fun coloursAndThemeAttributes() {
        assertTrue(CompatUtils.isColorLight(Color.YELLOW))
        assertFalse(CompatUtils.isColorLight(Color.BLUE))
        // Fully transparent is not counted as light.
        assertFalse(CompatUtils.isColorLight(Color.TRANSPARENT))
        // Mixing blue and red at 0.5 is expected to give exactly rgb(128, 0, 127).
        assertEquals(Color.rgb(128, 0, 127), CompatUtils.compositeColor(Color.BLUE, Color.RED, 0.5f))
        val accent = themed.getColor(R.color.accent)
        assertEquals(accent, CompatUtils.resolveColorAttr(themed, androidx.appcompat.R.attr.colorAccent, Color.RED))
        // An attribute the theme does not define yields the supplied default instead of an error.
        assertEquals(Color.RED, CompatUtils.resolveColorAttr(themed, unsetAttr, Color.RED))
        val view = View(themed)
        assertEquals(accent, CompatUtils.resolveColorAttrFromView(view, androidx.appcompat.R.attr.colorAccent))
        // The view variant has no default. A missing attribute throws, and the message names the
        // view's class.
        val error = assertThrows(IllegalArgumentException::class.java) { CompatUtils.resolveColorAttrFromView(view, unsetAttr) }
        assertTrue(error.message!!.contains("android.view.View"))
        assertNotNull(CompatUtils.getDrawable(themed, R.drawable.splash_dot))
    }

    @Test
    fun viewHelpers() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val button = Button(activity).also { activity.setContentView(it) }
        CompatUtils.setTooltipText(button, "Tip")
        assertEquals("Tip", button.tooltipText)
        // At API 25, below native tooltips, the helper installs TooltipHandler. A long click shows
        // a handler anchored to the button, and empty text both dismisses it and turns long-click
        // off again.
        withSdk(25) {
            CompatUtils.setTooltipText(button, "Old tip")
            button.performLongClick()
            assertSame(button, TooltipHandler.activeHandler!!.anchor)
            CompatUtils.setTooltipText(button, "")
            assertNull(TooltipHandler.activeHandler)
            assertFalse(button.isLongClickable)
        }
        // Transition alpha is tracked separately from View.alpha, which stays at 1.
        contract.setTransitionAlpha(button, 0.5f)
        assertEquals(0.5f, contract.getTransitionAlpha(button))
        assertEquals(1f, button.alpha)
        contract.setTransitionVisibility(button, View.INVISIBLE)
        assertEquals(View.INVISIBLE, button.visibility)
        val leaf = View(activity).apply { id = 3 }
        val root = FrameLayout(activity).apply { id = 1; addView(LinearLayout(activity).apply { addView(leaf) }) }
        assertSame(leaf, CompatUtils.findViewByIdRecursive(root, 3))
        // Only descendants are searched. The root's own id 1 is not matched, and a plain View with
        // the right id returns null because it has no children.
        assertNull(CompatUtils.findViewByIdRecursive(root, 1))
        assertNull(CompatUtils.findViewByIdRecursive(leaf, 3))
    }

    @Test
    fun contractLauncherStartsRegisteredKeysOnly() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // Only keys present in requestCodes can launch; "open" maps to request code 7.
        val registry = LauncherRegistry(host).apply { requestCodes["open"] = 7 }
        ContractLauncher(registry, "open", contract).launch("https://x.example")
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        assertEquals("https://x.example", started.intent.dataString)
        assertEquals(listOf("open"), registry.launchedKeys)
        val refused = assertThrows(IllegalStateException::class.java) { ContractLauncher(registry, "missing", contract).launch("x") }
        assertTrue(refused.message!!.contains("unregistered ActivityResultLauncher"))
        // onLaunch throws here, and launchedKeys stays empty, so a key is recorded only after its
        // launch succeeds.
        val failing = object : LauncherRegistry(host) {
            override fun onLaunch(requestCode: Int, contract: CompatUtils, input: Any?) = throw IllegalArgumentException()
        }.apply { requestCodes["open"] = 8 }
        assertThrows(IllegalArgumentException::class.java) { ContractLauncher(failing, "open", contract).launch("x") }
        assertTrue(failing.launchedKeys.isEmpty())
    }

    @Test
    fun storeViewModelIsMadeAndCleared() {
        val store = ViewModelStore()
        // StoreViewModel.FACTORY creates the model, and the same store returns the same instance
        // until it is cleared.
        val model = ViewModelProvider(store, StoreViewModel.FACTORY).get(StoreViewModel::class.java)
        assertSame(model, ViewModelProvider(store, StoreViewModel.FACTORY).get(StoreViewModel::class.java))
        store.clear()
        // Clearing the ViewModelStore empties the model's own store.
        assertEquals(0, model.store.count)
        assertNotSame(model, ViewModelProvider(store, StoreViewModel.FACTORY).get(StoreViewModel::class.java))
    }

    @Test
    fun binderProxyTransacts() {
        val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // The echo binder rejects parcels whose interface token is not "test.Echo". Both
                // the request and token parcels from the proxy therefore have to pass this check
                // before either code is handled.
                data.enforceInterface("test.Echo")
                if (code == 1) {
                    reply!!.writeNoException()
                    reply.writeString(data.readString())
                } else {
                    // Any code other than 1 replies with an exception, which the proxy is expected
                    // to rethrow with its message intact.
                    reply!!.writeException(IllegalStateException("refused"))
                }
                return true
            }
        }
        val proxy = object : BinderProxy(binder, "test.Echo", 0) {}
        assertSame(binder, proxy.asBinder())
        val reply = proxy.transactAndRead(proxy.newRequestParcel().apply { writeString("ping") }, 1)
        assertEquals("ping", reply.readString())
        // The reply parcel returned by transactAndRead belongs to the caller, which recycles it.
        reply.recycle()
        val error = assertThrows(IllegalStateException::class.java) { proxy.transactOneWay(proxy.newTokenParcel(), 2) }
        assertEquals("refused", error.message)
    }

    @Test
    fun singletonHolderReadsTheApiLevelEachCall() {
        assertEquals(Build.VERSION.SDK_INT, SingletonHolder.INSTANCE.current())
        // The value is read from Build.VERSION on every call rather than cached, so the faked
        // level 30 is what comes back.
        assertEquals(30, withSdk(30) { SingletonHolder.INSTANCE.current() })
    }
}

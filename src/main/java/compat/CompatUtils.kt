/*
 * Pairs an abstract contract for building a launch Intent and turning its outcome into a result
 * with a set of static helpers. The helpers cover transition alpha and visibility on Views, pre-O
 * tooltips, blocking waits on Tasks, Task factories, child view lookup, theme color resolution and
 * color lightness and compositing. Probes of optional APIs and a reflected View field are cached
 * in companion fields, so one failed probe turns the fallback on for every instance. Both await
 * helpers register a single AwaitListener for success, failure and cancellation, block on its
 * latch, then read the outcome through getResult. Both helpers, and getResult for unsuccessful
 * tasks, cast to TaskImpl, so they require that implementation.
 */
package compat

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup

import attrs.AttrResolver

import awaiting.AwaitListener

import checks.Preconditions

import colors.ColorUtil

import content.ColorCompat

import host.HostActivity

import java.lang.reflect.Field
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import result.SynchronousResult

import runner.CallableRunnable

import tasks.ListenerEntry
import tasks.OnCanceledListener
import tasks.OnFailureListener
import tasks.Task
import tasks.TaskExecutors
import tasks.TaskImpl

import transition.TransitionAlphaApi29

import widget.ResourceManager
import widget.TooltipApi26
import widget.TooltipHandler

abstract class CompatUtils {
    /** Creates the Intent for the given input. */
    abstract fun createIntent(context: HostActivity, input: Any): Intent

    /** Turns a returned Intent and result code into a result. */
    abstract fun parseResult(intent: Intent?, resultCode: Int): Any?

    open fun getSynchronousResult(context: HostActivity, input: Any?): SynchronousResult? {
        // The default null means no ready-made result. Subclasses may override it to answer
        // without building an Intent.
        return null
    }

    /** Reads the transition alpha, falling back to the plain alpha once the API is missing. */
    open fun getTransitionAlpha(view: View): Float {
        // A single NoSuchMethodError clears the shared flag, and from then on every instance reads
        // view.alpha directly.
        if (transitionAlphaAvailable) {
            try {
                return TransitionAlphaApi29.getTransitionAlpha(view)
            } catch (e: NoSuchMethodError) {
                transitionAlphaAvailable = false
            }
        }
        return view.alpha
    }

    /** Sets the transition alpha, falling back to the plain alpha once the API is missing. */
    open fun setTransitionAlpha(view: View, alpha: Float) {
        if (transitionAlphaAvailable) {
            try {
                TransitionAlphaApi29.setTransitionAlpha(view, alpha)
                return
            } catch (e: NoSuchMethodError) {
                transitionAlphaAvailable = false
            }
        }
        // The fallback writes the regular alpha, which is also what getTransitionAlpha reads once
        // the flag is cleared.
        view.alpha = alpha
    }

    /** Writes the visibility bits of View.mViewFlags through reflection. */
    open fun setTransitionVisibility(view: View, visibility: Int) {
        // The lookup runs once. The fetched flag is set even when the field is missing, so a
        // failed lookup is never retried and later calls change nothing.
        if (!viewFlagsFieldFetched) {
            try {
                viewFlagsField = View::class.java.getDeclaredField("mViewFlags")
                viewFlagsField!!.isAccessible = true
            } catch (e: NoSuchFieldException) {
                Log.i("ViewUtilsApi19", "fetchViewFlagsField: ")
            }
            viewFlagsFieldFetched = true
        }
        val field = viewFlagsField
        if (field != null) {
            try {
                val flags = field.getInt(view)
                // Clears bits 0x4 and 0x8 and then ORs in the new value. For example, flags 0x14
                // with visibility 8 becomes 0x10 | 8 = 0x18. The field is written directly,
                // bypassing View.setVisibility.
                field.setInt(view, visibility or (flags and 0xc.inv()))
            } catch (e: IllegalAccessException) {
                // the flags stay unchanged
            }
        }
    }

    companion object {
        /**
         * Shared by all instances and threads. It only ever goes from true to false.
         */
        @JvmField
        var transitionAlphaAvailable = true

        @JvmField
        var viewFlagsField: Field? = null

        @JvmField
        var viewFlagsFieldFetched = false

        @JvmStatic
        fun setTooltipText(view: View, tooltipText: CharSequence?) {
            // On API 26 and above the platform tooltip API is used, and the handler logic below is
            // skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TooltipApi26.setTooltipText(view, tooltipText)
            } else {
                // A pending handler anchored to this view is dropped first, so it cannot appear
                // with stale text.
                val pending = TooltipHandler.pendingHandler
                if (pending != null && pending.anchor === view) {
                    TooltipHandler.setPendingHandler(null)
                }
                // Null or empty text removes the tooltip entirely. It hides an active one on this
                // view, detaches the long-click and hover listeners, and turns off
                // long-clickability.
                if (TextUtils.isEmpty(tooltipText)) {
                    val active = TooltipHandler.activeHandler
                    if (active != null && active.anchor === view) {
                        active.hide()
                    }
                    view.setOnLongClickListener(null)
                    view.isLongClickable = false
                    view.setOnHoverListener(null)
                } else {
                    // The new handler object is not kept here.
                    TooltipHandler(view, tooltipText)
                }
            }
        }

        /** Returns the result of a completed task, or throws its failure. */
        @JvmStatic
        @Throws(ExecutionException::class)
        fun getResult(task: Task): Any? {
            // Meant for completed tasks. Success returns the value. Otherwise a canceled TaskImpl
            // throws CancellationException, and any other failure is wrapped in
            // ExecutionException.
            if (task.isSuccessful()) {
                return task.getResult()
            }
            if ((task as TaskImpl).canceled) {
                throw CancellationException("Task is already canceled")
            }
            throw ExecutionException(task.getException())
        }

        @JvmStatic
        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun awaitWithTimeout(task: Task, timeout: Long, unit: TimeUnit?): Any? {
            // The call blocks, so it is refused on the main thread and on handler threads. A null
            // task or unit is also rejected.
            Preconditions.checkNotMainThread("Must not be called on the main application thread")
            Preconditions.checkNotHandlerThread()
            Preconditions.checkNotNull(task, "Task must not be null")
            Preconditions.checkNotNull(unit, "TimeUnit must not be null")
            // An already finished task is answered at once without registering listeners.
            if (task.isComplete()) {
                return getResult(task)
            }
            // One listener object serves as the success, failure and cancel callback. The latch
            // waited on below is the one it holds.
            val listener = AwaitListener()
            val executor = TaskExecutors.immediate
            task.addOnSuccessListener(executor, listener)
            val taskImpl = task as TaskImpl
            // The failure and cancel entries are placed straight into the task's listenerQueue
            // rather than through an add method. Each is followed by flushIfComplete.
            val failureEntry = ListenerEntry(executor, listener as OnFailureListener)
            val queue = taskImpl.listenerQueue
            queue.add(failureEntry)
            taskImpl.flushIfComplete()
            queue.add(ListenerEntry(executor, listener as OnCanceledListener))
            taskImpl.flushIfComplete()
            // The latch reports false when the time runs out. The registered listeners stay on the
            // task.
            if (!listener.latch.await(timeout, unit)) {
                throw TimeoutException("Timed out waiting for Task")
            }
            // Once the latch opens, getResult decides between value, cancellation and failure.
            return getResult(task)
        }

        @JvmStatic
        @Throws(InterruptedException::class, ExecutionException::class)
        fun await(task: Task): Any? {
            Preconditions.checkNotMainThread("Must not be called on the main application thread")
            Preconditions.checkNotHandlerThread()
            Preconditions.checkNotNull(task, "Task must not be null")
            if (task.isComplete()) {
                return getResult(task)
            }
            val listener = AwaitListener()
            val executor = TaskExecutors.immediate
            task.addOnSuccessListener(executor, listener)
            val taskImpl = task as TaskImpl
            val failureEntry = ListenerEntry(executor, listener as OnFailureListener)
            val queue = taskImpl.listenerQueue
            queue.add(failureEntry)
            taskImpl.flushIfComplete()
            queue.add(ListenerEntry(executor, listener as OnCanceledListener))
            taskImpl.flushIfComplete()
            // Waits with no time limit. An interrupt surfaces as InterruptedException.
            listener.latch.await()
            return getResult(task)
        }

        @JvmStatic
        fun forException(e: Exception): TaskImpl {
            val task = TaskImpl()
            // The task is finished on return, so the await helpers take their fast path on it.
            task.setException(e)
            return task
        }

        @JvmStatic
        fun forResult(`object`: Any?): TaskImpl {
            val task = TaskImpl()
            task.setResult(`object`)
            return task
        }

        @JvmStatic
        fun callAsync(executor: Executor?, callable: Callable<*>): TaskImpl {
            Preconditions.checkNotNull(executor, "Executor must not be null")
            val task = TaskImpl()
            // The task is returned as soon as the runnable is handed to the executor. The executor
            // decides when the callable runs.
            executor!!.execute(CallableRunnable(task, 26, callable))
            return task
        }

        /** Looks for the id in each direct child of a ViewGroup. */
        @JvmStatic
        fun findViewByIdRecursive(view: View?, id: Int): View? {
            // Null and non-group views give null. The root itself is never matched, and depth
            // comes from findViewById on each direct child, so the first match in child order
            // wins.
            if (view !is ViewGroup) return null
            val count = view.getChildCount()
            var i = 0
            while (i < count) {
                val child = view.getChildAt(i)
                val v = child.findViewById<View?>(id)
                if (v != null) return v
                i++
            }
            return null
        }

        /**
         * Fetch a theme-aware color for the given attribute, or the fallback
         * when the attribute is not set.
         *
         * May be a simple color (0xAARRGGBB) or a reference to a
         * color resource.
         */
        @JvmStatic
        fun resolveColorAttr(context: Context, attr: Int, fallback: Int): Int {
            // An unresolved attribute gives the fallback. A resource reference is looked up as a
            // color, and otherwise the raw data is taken as the color value.
            val value = AttrResolver.resolve(context, attr)
            val color: Int? = if (value != null) {
                if (value.resourceId != 0) {
                    ColorCompat.getColor(context, value.resourceId)
                } else {
                    value.data
                }
            } else {
                null
            }
            return color ?: fallback
        }

        @JvmStatic
        fun getDrawable(context: Context, id: Int): Drawable? {
            // Delegates to the shared instance returned by ResourceManager.get().
            return ResourceManager.get().getDrawable(context, id)
        }

        /** Resolves a color attribute from the view's theme. */
        @JvmStatic
        fun resolveColorAttrFromView(target: View, attr: Int): Int {
            val context = target.context
            // Unlike resolveColorAttr there is no fallback here. The view's own context is used,
            // so any theme applied to it takes part in the lookup.
            val value = AttrResolver.resolveOrThrow(
                attr,
                context,
                target.javaClass.getCanonicalName()
            )
            return if (value.resourceId != 0) ColorCompat.getColor(context, value.resourceId) else value.data
        }

        /**
         * Converts the color to CIE XYZ and treats it as light when its
         * Y luminance is above 50%. A transparent color is not light.
         */
        @JvmStatic
        fun isColorLight(backgroundColor: Int): Boolean {
            // Only the value 0 is rejected up front. Alpha is otherwise ignored, so a translucent
            // white still counts as light.
            if (backgroundColor != 0) {
                // The scratch array is taken from ColorUtil.TEMP_ARRAY and created on first use,
                // so repeat calls do not allocate.
                val tempArray = ColorUtil.TEMP_ARRAY
                var tempResult = tempArray.get()
                if (tempResult == null) {
                    tempResult = DoubleArray(3)
                    tempArray.set(tempResult)
                }
                val red = Color.red(backgroundColor)
                val green = Color.green(backgroundColor)
                val blue = Color.blue(backgroundColor)
                if (tempResult.size != 3) {
                    throw IllegalArgumentException("outXyz must have a length of 3.")
                }
                val sr = red / 255.0
                // Linearizes each sRGB channel. Values below 0.04045 are scaled linearly, and the
                // rest go through the 2.4 power curve.
                val linearRed = if (sr < 0.04045) sr / 12.92 else Math.pow((sr + 0.055) / 1.055, 2.4)
                val sg = green / 255.0
                val linearGreen = if (sg < 0.04045) sg / 12.92 else Math.pow((sg + 0.055) / 1.055, 2.4)
                val sb = blue / 255.0
                val linearBlue = if (sb < 0.04045) sb / 12.92 else Math.pow((sb + 0.055) / 1.055, 2.4)
                tempResult[0] = (0.1805 * linearBlue + (0.3576 * linearGreen + 0.4124 * linearRed)) * 100.0
                // Only this Y row decides the answer. White gives 100, which is light. Gray
                // 0x808080 linearizes to about 0.216 per channel and gives Y ≈ 21.6, which is not
                // light.
                tempResult[1] = (0.0722 * linearBlue + (0.7152 * linearGreen + 0.2126 * linearRed)) * 100.0
                val lum = tempResult[1]
                tempResult[2] = (linearBlue * 0.9505 + (linearGreen * 0.1192 + linearRed * 0.0193)) * 100.0
                // Strictly above 50 counts as light, so Y of exactly 50 is dark.
                if (lum / 100.0 > 0.5) {
                    return true
                }
            }
            return false
        }

        /** Draws the overlay, with its alpha scaled by overlayAlpha, over the background. */
        @JvmStatic
        fun compositeColor(backgroundColor: Int, overlayColor: Int, overlayAlpha: Float): Int {
            // The overlay's own alpha is scaled and rounded first. For example, 0x80000000 with
            // overlayAlpha 0.5 gets alpha 64 before being composited over the background.
            return ColorUtil.compositeColors(
                ColorUtil.setAlphaComponent(overlayColor, Math.round(Color.alpha(overlayColor) * overlayAlpha)),
                backgroundColor
            )
        }
    }
}

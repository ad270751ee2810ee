/*
 * Gives a plain Activity a lifecycle and androidx key-event dispatch. ReportFragment, injected in
 * onCreate, moves lifecycleRegistry through the lifecycle states, and getLifecycle exposes that
 * registry. Saving instance state drops the registry to CREATED before the framework saves. Key
 * and shortcut events first go through KeyEventDispatcher's pre-hierarchy step on the decor view,
 * and an event consumed there goes no further.
 */
package base

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.core.view.KeyEventDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment

abstract class BaseActivity : Activity(), LifecycleOwner, KeyEventDispatcher.Component {
    val lifecycleRegistry = LifecycleRegistry(this)

    // Hands the key event straight to Activity's own dispatch.
    final override fun superDispatchKeyEvent(event: KeyEvent): Boolean {
        // This calls super rather than dispatchKeyEvent because
        // KeyEventDispatcher.dispatchKeyEvent can call back into this method, so routing to this
        // class's own override would loop.
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReportFragment.injectIfNeededIn(this)
    }

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    override fun onSaveInstanceState(outState: Bundle) {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        super.onSaveInstanceState(outState)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val decor: View = this.window.decorView
        if (KeyEventDispatcher.dispatchBeforeHierarchy(decor, event)) return true
        return KeyEventDispatcher.dispatchKeyEvent(this, decor, this, event)
    }
    final override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        val decor: View = this.window.decorView
        if (KeyEventDispatcher.dispatchBeforeHierarchy(decor, event)) return true
        return super.dispatchKeyShortcutEvent(event)
    }
}

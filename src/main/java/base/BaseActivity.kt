package base

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.E_2
import androidx.lifecycle.I_2
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import I.j_2

abstract class BaseActivity : Activity(), LifecycleOwner, j_2 {
    val lifecycleRegistry = LifecycleRegistry(this)

    // Hands the key event straight to Activity's own dispatch.
    final override fun c(event: KeyEvent): Boolean {
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Static read that initializes E_2 before I_2.h runs.
        E_2.g
        I_2.h(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        lifecycleRegistry.g()
        super.onSaveInstanceState(outState)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val decor: View = this.window.decorView
        if (Z0.g.t(decor, event)) return true
        return Z0.g.u(this, decor, this, event)
    }
    final override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        val decor: View = this.window.decorView
        if (Z0.g.t(decor, event)) return true
        return super.dispatchKeyShortcutEvent(event)
    }
}

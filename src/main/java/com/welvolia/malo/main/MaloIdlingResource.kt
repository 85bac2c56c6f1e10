package com.welvolia.malo.main

import android.os.Handler
import android.os.Looper
import androidx.test.espresso.IdlingResource
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Idling resources to ensure all the fragment animations and transitions are done
 */
class MaloIdlingResource : IdlingResource {
    /**
     * Written by Espresso's registration call and read on the main thread.
     */
    @Volatile
    private var resourceCallback: IdlingResource.ResourceCallback? = null

    private val isIdle = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs 1000 ms after setIdle(true); only then does the resource report idle and notify
     * Espresso.
     */
    private val runnable = Runnable {
        isIdle.set(true)
        if (isIdleNow) {
            resourceCallback?.onTransitionToIdle()
        }
    }

    override fun getName(): String {
        return javaClass.name
    }

    override fun isIdleNow(): Boolean {
        return isIdle.get()
    }

    override fun registerIdleTransitionCallback(resourceCallback: IdlingResource.ResourceCallback) {
        this.resourceCallback = resourceCallback
    }

    /**
     * Set the loading state
     */
    fun setIdle(isIdleNow: Boolean) {
        // Going idle when already idle is ignored; going busy always runs, as isIdle stays false
        // until the pending idle post has run.
        if (!isIdleNow || !isIdle.get()) {
            // Going busy inside the 1 s window cancels the pending idle transition.
            handler.removeCallbacks(runnable)
            if (isIdleNow) {
                handler.postDelayed(runnable, 1000)
            } else {
                isIdle.set(false)
            }
        }
    }
}

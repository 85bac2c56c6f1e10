/*
 * Resets the app to a fresh state and stubs out the debug touch layer. The reset runs as a chain
 * of callbacks: it stops the WebView, resets the fragment, clears cookies, wipes the stored
 * preferences and signs out of Google, then restarts the activity.
 */
package com.welvolia.malo.core.activities

import android.content.Intent
import android.view.MotionEvent
import android.webkit.CookieManager

import androidx.preference.PreferenceManager

import com.welvolia.malo.R
import com.welvolia.malo.core.utils.Logger
import com.welvolia.malo.main.MaloSessionNavHostFragment
import com.welvolia.malo.main.activities.MaloActivity

// ------------------------------------------------------------------------------------------------
// Reset application data
// ------------------------------------------------------------------------------------------------

fun MaloActivity.resetApplicationData(location: String? = null, callback: ((fragment: MaloSessionNavHostFragment) -> Unit)? = null) {
    Logger.i("Reset application data")

    // This cast throws if the current host fragment is not a MaloSessionNavHostFragment.
    val fragment = delegate.currentSessionNavHostFragment as MaloSessionNavHostFragment
    val webView = fragment.webView
    webView.stopLoading()
    // Loading stops first. Posting then queues the reset behind any work already waiting on the
    // WebView's thread.
    webView.post {
        fragment.reset {
            // Cookie removal is asynchronous. Everything after it runs only once its callback
            // fires, so the restarted activity never sees old cookies.
            CookieManager.getInstance().removeAllCookies {
                Logger.i("Cleared all cookies")

                maloApplication().encryptedSharedPreferences().edit().clear().apply()
                googleAuthService.signOut()

                // A new base URL is stored only when a location is given. A null location leaves
                // the current setting in place.
                if (location != null) {
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.preference_application_base_url), location).apply()
                }

                finishAndRemoveTask()
                startActivity(Intent(this, MaloActivity::class.java))

                // The callback runs after the restart has been requested and receives the old
                // fragment.
                callback?.invoke(fragment)
            }
        }
    }
}

// ------------------------------------------------------------------------------------------------
// Debug layer
// ------------------------------------------------------------------------------------------------

// Debug overlay is disabled: touch events are ignored
fun MaloActivity.handleDebugTouchEvent(event: MotionEvent) {
}

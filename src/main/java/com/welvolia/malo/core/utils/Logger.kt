/*
 * Sends log messages to Android's Log under one fixed tag and drops any below the threshold in
 * LEVEL. Errors also go to Crashlytics, and in debug builds they appear in a snackbar on the given
 * activity.
 */
package com.welvolia.malo.core.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.welvolia.malo.R
import com.welvolia.malo.core.IS_DEBUG

class Logger {

    companion object {

        private const val TAG = "MALO"
        /**
         * With INFO as the threshold, v and d never log, while i, w and e do; changing this value
         * changes which methods reach Logcat.
         */
        private val LEVEL: Int = Log.INFO

        fun v(content: String) {
            if (LEVEL <= Log.VERBOSE) Log.v(TAG, content)
        }

        fun d(content: String) {
            if (LEVEL <= Log.DEBUG) Log.d(TAG, content)
        }

        fun i(content: String) {
            if (LEVEL <= Log.INFO) Log.i(TAG, content)
        }

        fun w(content: String) {
            if (LEVEL <= Log.WARN) Log.w(TAG, content)
        }

        fun e(context: Context? = null, content: String) {
            if (LEVEL <= Log.ERROR) {
                Log.e(TAG, content)
                Firebase.crashlytics.log(content)
            }
            // The snackbar depends only on IS_DEBUG, not on LEVEL, and a null context skips it.
            if (IS_DEBUG) context?.let {
                showSnackbar(it, content)
            }
        }

        private fun showSnackbar(context: Context, content: String) {
            // The cast requires an Activity whose layout has a view with id main; the snackbar
            // stays until cancel is tapped.
            val snackbar = Snackbar.make((context as Activity).findViewById(R.id.main), content, Snackbar.LENGTH_INDEFINITE )
            snackbar.setAction(android.R.string.cancel) {
                snackbar.dismiss()
            }
            snackbar.show()
        }
    }
}

// Stand-in for the Turbo navigation library (dev.fenlario.turbo), written from the app's calls.
package dev.fenlario.turbo.views

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

/**
 * The session's WebView, with JavaScript and DOM storage on.
 */
@SuppressLint("SetJavaScriptEnabled")
open class TurboWebView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}

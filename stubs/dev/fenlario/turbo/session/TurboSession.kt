// Stand-in for the Turbo navigation library (dev.fenlario.turbo), written from the app's calls.
package dev.fenlario.turbo.session

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import dev.fenlario.turbo.errors.HttpError
import dev.fenlario.turbo.errors.WebError
import dev.fenlario.turbo.fragments.TurboWebDestination
import dev.fenlario.turbo.views.TurboWebView

/**
 * One WebView shared by the destinations of a nav host. Page events go to the destination holding
 * the WebView at the time.
 */
class TurboSession(val sessionName: String, context: Context) {

    val webView = TurboWebView(context)

    /** The destination the WebView is attached to, if any. */
    var destination: TurboWebDestination? = null
        private set

    /** True until the session's first page has finished loading. */
    var isColdBooting = true
        private set

    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        webView.webViewClient = Client()
        webView.addJavascriptInterface(PageEvents(), JAVASCRIPT_INTERFACE_NAME)
    }

    /** Moves the WebView into the destination's container; the previous holder is detached. */
    fun attach(destination: TurboWebDestination, container: ViewGroup) {
        this.destination?.takeIf { it !== destination }?.let(::detach)
        (webView.parent as? ViewGroup)?.removeView(webView)
        container.addView(webView, MATCH_PARENT, MATCH_PARENT)
        this.destination = destination
        destination.onWebViewAttached(webView)
    }

    fun detach(destination: TurboWebDestination) {
        if (this.destination !== destination) return
        (webView.parent as? ViewGroup)?.removeView(webView)
        this.destination = null
        destination.onWebViewDetached(webView)
    }

    fun visit(destination: TurboWebDestination) {
        webView.loadUrl(destination.location)
        destination.onVisitStarted(destination.location)
    }

    private fun onMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private inner class Client : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            if (isColdBooting) destination?.onColdBootPageStarted(url.orEmpty())
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            val destination = destination ?: return
            if (isColdBooting) {
                isColdBooting = false
                destination.onColdBootPageCompleted(url.orEmpty())
            }
            destination.onVisitRendered(destination.location)
            destination.onVisitCompleted(destination.location, false)
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            if (request?.isForMainFrame != true || errorResponse == null) return
            destination?.let { it.onVisitErrorReceived(it.location, HttpError.from(errorResponse.statusCode)) }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            if (request?.isForMainFrame != true || error == null) return
            destination?.let { it.onVisitErrorReceived(it.location, WebError(error.errorCode, error.description?.toString())) }
        }

        /** A link to another location becomes a navigation, which the destination may refuse. */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val destination = destination ?: return false
            val url = request?.url?.toString() ?: return false
            if (url == destination.location) return false
            destination.navigate(url)
            return true
        }
    }

    /** Called by page scripts, e.g. TurboSession.formSubmissionStarted(location). */
    inner class PageEvents {
        @JavascriptInterface
        fun formSubmissionStarted(location: String) = onMainThread {
            destination?.onFormSubmissionStarted(location)
        }

        @JavascriptInterface
        fun formSubmissionFinished(location: String) = onMainThread {
            destination?.onFormSubmissionFinished(location)
        }
    }

    companion object {
        const val JAVASCRIPT_INTERFACE_NAME = "TurboSession"
    }
}

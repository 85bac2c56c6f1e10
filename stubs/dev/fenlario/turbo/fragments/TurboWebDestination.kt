// Stand-in for the Turbo navigation library (dev.fenlario.turbo), written from the app's calls.
package dev.fenlario.turbo.fragments

import android.view.View
import android.widget.TextView
import dev.fenlario.turbo.delegates.TurboWebFragmentDelegate
import dev.fenlario.turbo.errors.TurboVisitError
import dev.fenlario.turbo.nav.TurboNavDestination
import dev.fenlario.turbo.views.TurboWebView

/**
 * A destination showing its location in the session's WebView. The session calls these as the
 * page loads; the defaults do nothing except show an error view in place of the WebView.
 */
interface TurboWebDestination : TurboNavDestination {
    val webDelegate: TurboWebFragmentDelegate

    fun onVisitStarted(location: String) {}

    fun onVisitRendered(location: String) {}

    fun onVisitCompleted(location: String, completedOffline: Boolean) {}

    fun onVisitErrorReceived(location: String, error: TurboVisitError) {
        webDelegate.showError(createErrorView(error))
    }

    fun createErrorView(error: TurboVisitError): View =
        TextView(fragment.requireContext()).apply { text = "Unable to load the page ($error)" }

    fun onColdBootPageStarted(location: String) {}

    fun onColdBootPageCompleted(location: String) {}

    fun onWebViewAttached(webView: TurboWebView) {}

    fun onWebViewDetached(webView: TurboWebView) {}

    fun onFormSubmissionStarted(location: String) {}

    fun onFormSubmissionFinished(location: String) {}

    /** Removes the error view, if any, and visits the location again. */
    fun refresh() = webDelegate.refresh()
}

// Stand-in for the Turbo navigation library (dev.fenlario.turbo), written from the app's calls.
package dev.fenlario.turbo.delegates

import android.content.Context
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.google.android.material.appbar.AppBarLayout
import dev.fenlario.turbo.R
import dev.fenlario.turbo.activities.TurboActivity
import dev.fenlario.turbo.fragments.TurboWebDestination
import dev.fenlario.turbo.session.TurboSession
import dev.fenlario.turbo.session.TurboSessionNavHostFragment

/**
 * The view and visit logic shared by the web fragments: an app bar with a toolbar above a
 * container for the session's WebView (or an error view in its place).
 */
class TurboWebFragmentDelegate(private val destination: TurboWebDestination) {

    private var container: FrameLayout? = null
    private var errorView: View? = null

    private val navHost get() = destination.fragment.parentFragment as TurboSessionNavHostFragment
    private val session: TurboSession get() = navHost.session

    fun createView(context: Context): View {
        val toolbar = Toolbar(context).apply {
            id = R.id.toolbar
            setNavigationOnClickListener {
                (destination.fragment.activity as? TurboActivity)?.delegate?.navigateBack()
            }
        }
        val appBar = AppBarLayout(context).apply {
            id = R.id.app_bar
            addView(toolbar, MATCH_PARENT, WRAP_CONTENT)
        }
        val container = FrameLayout(context).also { container = it }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(appBar, MATCH_PARENT, WRAP_CONTENT)
            addView(container, MATCH_PARENT, MATCH_PARENT)
        }
    }

    /** Takes the WebView and visits the destination's location. */
    fun onViewCreated() = refresh()

    fun onDestroyView() {
        session.detach(destination)
        container = null
        errorView = null
        if (destination.fragment is DialogFragment) navHost.onDialogDestroyed(destination.fragment)
    }

    fun showError(view: View) {
        val container = container ?: return
        errorView?.let(container::removeView)
        errorView = view
        if (session.destination === destination) session.webView.visibility = View.GONE
        container.addView(view, MATCH_PARENT, MATCH_PARENT)
    }

    /** Removes any error view, takes the WebView if another destination holds it, and visits again. */
    fun refresh() {
        val container = container ?: return
        errorView?.let(container::removeView)
        errorView = null
        if (session.destination !== destination) session.attach(destination, container)
        session.webView.visibility = View.VISIBLE
        session.visit(destination)
    }
}

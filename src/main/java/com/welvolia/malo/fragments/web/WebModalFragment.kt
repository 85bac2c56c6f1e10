/*
 * Shows a web page modally, keeping WebFragment's behavior but drawing the toolbar's back button
 * as a close icon. On article pages it switches the status bar to light icons after each render
 * and back to dark icons when the fragment stops.
 */
package com.welvolia.malo.fragments.web

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.welvolia.malo.core.activities.displayBackButtonAsCloseIcon
import dev.fenlario.turbo.nav.TurboNavGraphDestination

@TurboNavGraphDestination(uri = "turbo://fragment/web/modal")
class WebModalFragment : WebFragment() {

    private var isArticle: Boolean = false

    private lateinit var windowInsetController: WindowInsetsControllerCompat

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The pattern must match the whole location, so /articles/42 or /articles/42/edit counts
        // as an article but /articles/new does not.
        isArticle = ".*/articles/\\d+.*".toRegex()
            .matches(
                location
            )

        // This controller acts on the activity's window, so its changes outlive the fragment
        // unless onStop undoes them.
        windowInsetController =
            WindowCompat.getInsetsController(requireActivity().window, requireActivity().window.decorView)

        initToolbar()
    }

    private fun initToolbar() {
        val toolbar: Toolbar? = toolbarForNavigation()
        // Without a toolbar the navigation icon is left unchanged.
        if (toolbar != null) {
            displayBackButtonAsCloseIcon(toolbar)
        }
    }

    override fun onVisitRendered(location: String) {
        super.onVisitRendered(location)
        if (isArticle) {
            // Setting false gives light status bar icons, and it is reapplied on every rendered
            // visit.
            windowInsetController.isAppearanceLightStatusBars = false
        }
    }

    override fun onStop() {
        super.onStop()
        if (isArticle) {
            // Restores dark status bar icons before other screens take over the window.
            windowInsetController.isAppearanceLightStatusBars = true
        }
    }
}

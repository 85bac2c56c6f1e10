/*
 * Shows a web page as a bottom-sheet dialog for the modal sheet route, hides the library's top app
 * bar once the view exists, and ignores form-submission callbacks.
 */
package com.welvolia.malo.fragments.web

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import com.google.android.material.appbar.AppBarLayout
import com.welvolia.malo.main.MaloNavDestination
import dev.fenlario.turbo.R
import dev.fenlario.turbo.fragments.TurboWebBottomSheetDialogFragment
import dev.fenlario.turbo.nav.TurboNavGraphDestination

@TurboNavGraphDestination(uri = "turbo://fragment/web/modal/sheet")
class WebBottomSheetFragment: TurboWebBottomSheetDialogFragment(), MaloNavDestination {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The super call creates the view hierarchy, so the app bar lookup below has to follow it.
        super.onViewCreated(view, savedInstanceState)

        // Hide top app bar.
        view.findViewById<AppBarLayout>(R.id.app_bar).isVisible = false
    }

    /**
     * Both form callbacks are empty, so submissions inside the sheet trigger nothing here.
     */
    override fun onFormSubmissionStarted(location: String) {}

    override fun onFormSubmissionFinished(location: String) {}

}

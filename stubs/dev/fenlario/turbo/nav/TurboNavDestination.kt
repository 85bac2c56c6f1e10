// Stand-in for the Turbo navigation library (dev.fenlario.turbo), written from the app's calls.
package dev.fenlario.turbo.nav

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import dev.fenlario.turbo.R
import dev.fenlario.turbo.activities.TurboActivity
import dev.fenlario.turbo.visit.TurboVisitOptions

/**
 * A fragment shown by a session nav host for one location.
 */
interface TurboNavDestination {
    val fragment: Fragment

    /** The location the nav host created this destination for (its ARG_LOCATION argument). */
    val location: String
        get() = fragment.requireArguments().getString(ARG_LOCATION)!!

    /** Asked before every navigation while this destination is shown; false cancels it. */
    fun shouldNavigateTo(newLocation: String): Boolean = true

    fun toolbarForNavigation(): Toolbar? = fragment.view?.findViewById(R.id.toolbar)

    /** Navigates through the activity's delegate, so shouldNavigateTo is asked first. */
    fun navigate(location: String, options: TurboVisitOptions = TurboVisitOptions(), bundle: Bundle? = null) {
        (fragment.requireActivity() as TurboActivity).delegate.navigate(location, options, bundle)
    }

    companion object {
        const val ARG_LOCATION = "location"
    }
}

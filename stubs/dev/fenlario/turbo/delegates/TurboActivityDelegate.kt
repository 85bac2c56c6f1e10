// Stand-in for the Turbo navigation library (dev.fenlario.turbo), written from the app's calls.
package dev.fenlario.turbo.delegates

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import dev.fenlario.turbo.fragments.TurboWebDestination
import dev.fenlario.turbo.nav.TurboNavDestination
import dev.fenlario.turbo.session.TurboSessionNavHostFragment
import dev.fenlario.turbo.visit.TurboVisitOptions

/**
 * The activity's way into the session nav host placed at currentNavHostFragmentId.
 */
class TurboActivityDelegate(val activity: AppCompatActivity, private val currentNavHostFragmentId: Int) {

    val currentSessionNavHostFragment: TurboSessionNavHostFragment
        get() = activity.supportFragmentManager.findFragmentById(currentNavHostFragmentId) as TurboSessionNavHostFragment

    /** The destination shown, or null before the first visit. */
    val currentNavDestination: TurboNavDestination?
        get() = currentSessionNavHostFragment.currentDestination

    /** Navigates unless the current destination's shouldNavigateTo refuses the location. */
    fun navigate(location: String, options: TurboVisitOptions = TurboVisitOptions(), bundle: Bundle? = null) {
        if (currentNavDestination?.shouldNavigateTo(location) == false) return
        currentSessionNavHostFragment.navigate(location, options, bundle)
    }

    fun navigateBack() = currentSessionNavHostFragment.navigateBack()

    /** The current destination visits its location again. */
    fun refresh() {
        (currentNavDestination as? TurboWebDestination)?.refresh()
    }
}

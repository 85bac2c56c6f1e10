// Stand-in for the Turbo navigation library (dev.fenlario.turbo), written from the app's calls.
package dev.fenlario.turbo.session

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import dev.fenlario.turbo.config.TurboPathConfiguration
import dev.fenlario.turbo.fragments.TurboWebDestination
import dev.fenlario.turbo.nav.TurboNavDestination
import dev.fenlario.turbo.nav.TurboNavGraphDestination
import dev.fenlario.turbo.visit.TurboVisitAction
import dev.fenlario.turbo.visit.TurboVisitOptions
import kotlin.reflect.KClass

/**
 * Hosts a session and its destinations. Each location is shown by the registered fragment whose
 * TurboNavGraphDestination uri is the path configuration's "uri" for it. Screens replace each
 * other in this fragment's view; dialog destinations (bottom sheets) open above the current
 * screen, and whatever opens from a sheet takes the sheet's place.
 */
abstract class TurboSessionNavHostFragment : Fragment() {

    abstract val sessionName: String
    abstract val startLocation: String

    /** Accepted for the app's configuration; every destination here is a fragment. */
    abstract val registeredActivities: List<KClass<out AppCompatActivity>>
    abstract val registeredFragments: List<KClass<out Fragment>>
    abstract val pathConfigurationLocation: TurboPathConfiguration.Location

    lateinit var session: TurboSession
        private set
    lateinit var pathConfiguration: TurboPathConfiguration
        private set

    /** The back stack; only the last entry may be a dialog. */
    private val entries = mutableListOf<Entry>()
    private val containerId = View.generateViewId()
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = navigateBack()
    }

    private class Entry(val fragmentClass: KClass<out Fragment>, val location: String, val bundle: Bundle?) {
        var fragment: Fragment? = null
        val isDialog get() = DialogFragment::class.java.isAssignableFrom(fragmentClass.java)
    }

    /** The destination on top of the back stack, or null before the first visit. */
    val currentDestination: TurboNavDestination?
        get() = entries.lastOrNull()?.fragment as? TurboNavDestination

    open fun onSessionCreated() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // Child fragments are not restored: a re-created host starts its session afresh.
        super.onCreate(null)
        pathConfiguration = TurboPathConfiguration(requireContext()).apply { load(pathConfigurationLocation) }
        createSession()
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = containerId }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (entries.isEmpty()) navigate(startLocation)
    }

    override fun onDestroy() {
        super.onDestroy()
        session.webView.destroy()
    }

    /** Shows the location; callers wanting shouldNavigateTo asked go through the activity delegate. */
    fun navigate(location: String, options: TurboVisitOptions = TurboVisitOptions(), bundle: Bundle? = null) {
        if (view == null) {
            Log.w(TAG, "Not shown yet, ignoring the visit to $location")
            return
        }
        val entry = Entry(fragmentClassFor(location), location, bundle)
        val top = entries.lastOrNull()
        when {
            top?.isDialog == true -> {
                entries.removeAt(entries.lastIndex)
                remove(top.fragment)
            }
            // A sheet always opens above the current screen.
            options.action == TurboVisitAction.REPLACE && !entry.isDialog && top != null ->
                entries.removeAt(entries.lastIndex)
        }
        entries.add(entry)
        show(entry)
    }

    /** Closes the top sheet or returns to the previous screen; does nothing at the root. */
    fun navigateBack() {
        if (entries.size < 2) return
        val top = entries.removeAt(entries.lastIndex)
        if (top.isDialog) {
            remove(top.fragment)
            resumeCurrentScreen()
        } else {
            show(entries.last())
        }
    }

    /** Starts afresh: new session and WebView (cold boot again), empty back stack, start location. */
    fun reset(onReset: () -> Unit) {
        entries.clear()
        val fragments = childFragmentManager.fragments
        if (fragments.isNotEmpty()) {
            childFragmentManager.beginTransaction().apply { fragments.forEach { remove(it) } }
                .commitNowAllowingStateLoss()
        }
        session.webView.destroy()
        createSession()
        if (view != null) navigate(startLocation)
        onReset()
    }

    /** A sheet closed by the user (swipe, back key, touch outside) leaves the back stack too. */
    internal fun onDialogDestroyed(dialog: Fragment) {
        if (entries.lastOrNull()?.fragment !== dialog) return
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        entries.removeAt(entries.lastIndex)
        resumeCurrentScreen()
    }

    private fun createSession() {
        session = TurboSession(sessionName, requireActivity())
        onSessionCreated()
    }

    private fun fragmentClassFor(location: String): KClass<out Fragment> {
        val uri = pathConfiguration.properties(location)["uri"] as? String ?: DEFAULT_URI
        return registeredFragments.firstOrNull {
            it.java.getAnnotation(TurboNavGraphDestination::class.java)?.uri == uri
        } ?: throw IllegalStateException("No registered fragment for $uri (location $location)")
    }

    private fun show(entry: Entry) {
        val fragment = entry.fragmentClass.java.getDeclaredConstructor().newInstance()
        fragment.arguments = Bundle().apply {
            entry.bundle?.let { putAll(it) }
            putString(TurboNavDestination.ARG_LOCATION, entry.location)
        }
        entry.fragment = fragment
        val transaction = childFragmentManager.beginTransaction()
        if (entry.isDialog) transaction.add(fragment, DIALOG_TAG) else transaction.replace(containerId, fragment)
        transaction.commitNowAllowingStateLoss()
        backCallback.isEnabled = entries.size > 1
    }

    private fun remove(fragment: Fragment?) {
        fragment ?: return
        childFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
    }

    /** The screen under a closed sheet takes the WebView back and visits its location again. */
    private fun resumeCurrentScreen() {
        backCallback.isEnabled = entries.size > 1
        (currentDestination as? TurboWebDestination)?.webDelegate?.refresh()
    }

    companion object {
        private const val TAG = "TurboSessionNavHost"
        private const val DIALOG_TAG = "turbo_dialog"
        const val DEFAULT_URI = "turbo://fragment/web"
    }
}

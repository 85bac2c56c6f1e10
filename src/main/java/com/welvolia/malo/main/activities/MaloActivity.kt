/*
 * Hosts the app's Turbo web shell. onCreate wires up the splash screen, the Strada JSON converter,
 * the Play update check, messaging, the Turbo navigation delegate, billing, Google auth and
 * Adjust, and the lifecycle callbacks then keep those services in step. Deep-link URIs arrive
 * through the launch extra "uri" or through intent data, and handleDataUri maps them to app URLs.
 * The result is either stored as startLocation or navigated to. onStop saves a last-active
 * timestamp that onStart checks against RELOAD_DURATION, and navigation requested while the
 * activity is not resumed is queued until onResume.
 */
package com.welvolia.malo.main.activities

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.webbridge.AdjustBridge
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.common.IntentSenderForResultStarter
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.welvolia.malo.R
import com.welvolia.malo.core.activities.SystemBar
import com.welvolia.malo.core.activities.handleDebugTouchEvent
import com.welvolia.malo.core.utils.Logger
import com.welvolia.malo.main.BillingService
import com.welvolia.malo.main.GoogleAuthService
import com.welvolia.malo.main.MaloApplication
import com.welvolia.malo.main.MaloIdlingResource
import com.welvolia.malo.main.MessagingService
import dev.fenlario.strada.KotlinXJsonConverter
import dev.fenlario.strada.Strada
import dev.fenlario.turbo.activities.TurboActivity
import dev.fenlario.turbo.delegates.TurboActivityDelegate
import dev.fenlario.turbo.visit.TurboVisitOptions
import java.util.LinkedList
import java.util.concurrent.TimeUnit

class MaloActivity : AppCompatActivity(), TurboActivity {

    lateinit var googleAuthService: GoogleAuthService
    lateinit var billingService: BillingService
    var touchDuration = 0L
    var idlingResource = MaloIdlingResource()
    /**
     * Extra data for a pending permission request, keyed by request code;
     * onRequestPermissionsResult removes the entry and hands it to MessagingService.
     */
    var permissionsData = HashMap<Int, HashMap<String, Any?>?>()
    var metadata = HashMap<String, String?>()

    private lateinit var currentLayout: View
    /**
     * Set in onCreate only when the launch extra "uri" resolves through handleDataUri; otherwise
     * it stays null.
     */
    var startLocation: String? = null

    override lateinit var delegate: TurboActivityDelegate

    /**
     * Queue filled by statelessNavigate while the activity is not resumed; onResume drains it in
     * insertion order.
     */
    private val onResumeRunnables = LinkedList<Runnable>()
    private lateinit var appUpdateManager: AppUpdateManager

    /**
     * Runs asynchronously once Play returns the update info. The flow starts only when an update
     * is available and the IMMEDIATE type is allowed, and it goes through appUpdateResultStarter
     * so the result reaches appUpdateLauncher; appUpdateManager must already be assigned.
     */
    private fun checkAppUpdate() {
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        this.appUpdateResultStarter,
                        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                        UPDATE_REQUEST_CODE
                    )
                } catch (e: IntentSender.SendIntentException) {
                    Logger.e(this, e.toString())
                }
            } else {
                Logger.d("No available update")
            }
        }
    }

    private fun configStrada() {
        Strada.config.jsonConverter = KotlinXJsonConverter()
    }

    /**
     * A null intent, or one without data, is ignored apart from the clearing step.
     */
    private fun handleIntent(intent: Intent?) {
        intent?.let {
            it.data?.let { data ->
                handleDataUri(
                    data,
                    object : UriCallback {
                        override fun onResolved(location: String) {
                            Logger.d("Redirecting to $location")
                            navigate(location)
                        }
                    }
                )
            }
            // Clears the data so that onStart, which calls handleIntent on the same intent again
            // after each return to the foreground, does not repeat the redirect.
            it.data = null
        }
    }

    /**
     * Maps known deep-link paths to absolute app URLs. For example,
     * "/auth/email/validate?token=abc" resolves to applicationUrl() +
     * "/sign_in/validate?token=abc", and "/home?url=items/5" resolves to applicationUrl() +
     * "/items/5". "/home" without a url parameter, or a null path, resolves nothing; other paths
     * are only logged.
     */
    private fun handleDataUri(uri: Uri, callback: UriCallback) {
        when (uri.path) {
            null -> {}
            "/auth/email/validate" -> {
                callback.onResolved("${applicationUrl()}/sign_in/validate?${uri.query}")
            }
            "/home" -> {
                if (uri.queryParameterNames.contains("url")) {
                    callback.onResolved("${applicationUrl()}/${uri.getQueryParameter("url")}")
                }
            }
            else -> {
                Logger.e(this, "Unhandled uri path: ${uri.path}")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered with the application first, before any service below receives this activity.
        maloApplication().activity = this

        installSplashScreen()
        configStrada()

        // Some links are directly redirected to this default
        // page; detecting and redirecting here
        intent.extras?.getString("uri")?.let {
            handleDataUri(
                Uri.parse(it),
                object : UriCallback {
                    override fun onResolved(location: String) {
                        startLocation = location
                    }
                }
            )
        }

        // Inflated without a parent, so the layout's root layout parameters are not applied until
        // setContentView attaches it.
        currentLayout = layoutInflater.inflate(R.layout.activity_main, null)
        setContentView(currentLayout)

        // Initialize the Google Play AppUpdateManager.
        // Used to check for updates.
        appUpdateManager = AppUpdateManagerFactory.create(this)
        // Must follow the assignment above because appUpdateManager is lateinit.
        checkAppUpdate()

        // Initialize the messaging service with the current activity.
        MessagingService.initOnStart(this)

        // Initialize the Turbo delegate with this activity
        delegate = TurboActivityDelegate(this, R.id.main_nav_host)

        // Initialize billing service
        billingService = BillingService(this)

        // Initialize google auth service
        googleAuthService = GoogleAuthService(this)

        Logger.i("Adjust.onCreate called with env production")
        // Starts Adjust in the production environment.
        Adjust.onCreate(
            AdjustConfig(
                this,
                "YOUR_ADJUST_APP_TOKEN",
                AdjustConfig.ENVIRONMENT_PRODUCTION
            )
        )

        supportActionBar?.hide()
    }

    /**
     * TimeUnit.toHours truncates. Last active 90 minutes ago gives 1 hour, which is not greater
     * than RELOAD_DURATION, so there is no reload; 2 hours 10 minutes gives 2, so the root URL
     * reloads. A stored value of 0 means no timestamp yet, and that case is skipped.
     */
    override fun onStart() {
        super.onStart()
        // If the application was last active more than RELOAD_DURATION hours ago,
        // navigate to the application url
        val lastActivity =
            maloApplication().encryptedSharedPreferences().getLong(
                this.getString(
                    R.string.preference_application_last_activity
                ),
                0
            )
        if (lastActivity != 0L) {
            val timeSinceLastActiveInHours =
                TimeUnit.MILLISECONDS.toHours(
                    System.currentTimeMillis() - lastActivity
                )
            if (timeSinceLastActiveInHours > RELOAD_DURATION) {
                delegate.navigate(applicationUrl())
            }
        }

        handleIntent(intent)
        MessagingService.checkForPushNotificationsEnabled(this)
    }

    override fun onStop() {
        super.onStop()

        // Pairs with onStart: this timestamp is the value read on the next start. apply() writes
        // in the background.
        val editor = maloApplication().encryptedSharedPreferences().edit()
        editor.putLong(
            this.getString(R.string.preference_application_last_activity),
            System.currentTimeMillis()
        )
        editor.apply()
    }

    override fun onResume() {
        super.onResume()

        supportActionBar?.hide()

        Adjust.onResume()

        // Trigger billing service purchase query
        billingService.queryPurchases()

        // Each runnable is removed before it runs, so none executes twice even if a later one adds
        // to the queue.
        while (onResumeRunnables.any()) {
            onResumeRunnables.removeFirst().run()
        }
    }

    override fun onPause() {
        super.onPause()

        Adjust.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregister the Adjust web bridge
        AdjustBridge.unregister()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Removed whatever the code, so entries do not pile up; the value is null when nothing was
        // stored.
        val permissionData = permissionsData.remove(requestCode)

        when (requestCode) {
            PERMISSION_REQUEST_POST_NOTIFICATIONS -> {
                // An empty result array is skipped. Otherwise granted is true only if every
                // requested permission was granted.
                if (grantResults.any()) {
                    val granted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                    MessagingService.onRequestPermissionsResult(this, granted, permissionData)
                }
            }
        }
    }

    fun maloApplication(): MaloApplication {
        return (application as MaloApplication)
    }

    /**
     * Created as a property initializer, so the launcher is registered during construction, before
     * the activity starts, as the Activity Result API requires. A result with no data returns
     * silently; any other result that is not RESULT_OK shows a toast.
     */
    private val appUpdateLauncher: ActivityResultLauncher<IntentSenderRequest> = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
        ActivityResultCallback { result ->
            if (result.data == null) return@ActivityResultCallback

            if (result.resultCode != RESULT_OK) {
                Toast.makeText(this, R.string.app_update_failed, Toast.LENGTH_SHORT).show()
            }
        }
    )

    /**
     * Adapts Play Core's starter to the Activity Result API. The request code and options
     * arguments are ignored, so UPDATE_REQUEST_CODE has no effect here. IntentSenderRequest takes
     * the flag values before the mask.
     */
    private val appUpdateResultStarter = IntentSenderForResultStarter { intent, _, fillInIntent, flagsMask, flagsValues, _, _ ->
        val request = IntentSenderRequest.Builder(intent)
            .setFillInIntent(fillInIntent)
            .setFlags(flagsValues, flagsMask)
            .build()
        appUpdateLauncher.launch(request)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        handleDebugTouchEvent(ev)

        return super.dispatchTouchEvent(ev)
    }

    @Suppress("SameParameterValue")
    fun changeSystemBarColor(colorId: Int, systemBar: SystemBar = SystemBar.ALL) {
        if (window.statusBarColor != colorId && SystemBar.isForStatus(systemBar)) {
            window.statusBarColor = colorId
        }
        if (window.navigationBarColor != colorId && SystemBar.isForNavigation(systemBar)) {
            window.navigationBarColor = colorId
        }
    }

    fun resetSystemBarColor(systemBar: SystemBar = SystemBar.ALL) {
        // Both colors are resolved from the current theme, but each is applied only to its own
        // bar.
        val statusBarColor = resources.getColor(R.color.color_status_bar, theme)
        val navigationBarColor = resources.getColor(R.color.navigation_bar_color, theme)
        if (SystemBar.isForStatus(systemBar)) changeSystemBarColor(statusBarColor, SystemBar.STATUS)
        if (SystemBar.isForNavigation(systemBar)) changeSystemBarColor(navigationBarColor, SystemBar.NAVIGATION)
    }

    fun navigate(location: String, options: TurboVisitOptions = TurboVisitOptions(), bundle: Bundle? = null) {
        val uri = Uri.parse(location)
        navigate(uri, options, bundle)
    }

    fun navigate(uri: Uri, options: TurboVisitOptions = TurboVisitOptions(), bundle: Bundle? = null) {

        // If no scheme is available, build the uri from the application one with the given path
        val turboUri = if (uri.scheme == null) {
            // Only the input's path is carried over; its query and fragment are dropped, and the
            // application URL's own query is kept. Absolute URLs, such as those built by
            // handleDataUri, pass through unchanged.
            Uri.parse(applicationUrl()).buildUpon().path(uri.path).build()
        } else {
            uri
        }
        delegate.navigate(turboUri.toString(), options, bundle)
    }

    fun applicationUrl(): String {
        return MaloApplication.applicationUrl(this)
    }

    /**
     * Can be called from any thread. When resumed it posts to the UI thread right away; otherwise
     * the visit waits in onResumeRunnables. The lifecycle state is read at call time.
     */
    fun statelessNavigate(location: String) {
        if (lifecycle.currentState == Lifecycle.State.RESUMED) {
            runOnUiThread {
                navigate(location)
            }
        } else {
            onResumeRunnables.add(
                Runnable {
                    runOnUiThread {
                        navigate(location)
                    }
                }
            )
        }
    }

    companion object {
        /**
         * Passed to startUpdateFlowForResult.
         */
        const val UPDATE_REQUEST_CODE = 10001
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        const val PERMISSION_REQUEST_POST_NOTIFICATIONS = 0

        // Define the reload duration in hours
        const val RELOAD_DURATION = 1
    }

    /**
     * Lets handleDataUri's resolved URL be used differently: stored as startLocation in onCreate,
     * or navigated to in handleIntent.
     */
    interface UriCallback {
        fun onResolved(location: String)
    }
}

/*
 * Tests navigation in MaloActivity: start and deep-link locations, link handling in the WebView
 * client, routes to fragment types, the idling resource around visits, and the HTTP error screens.
 * setUp only starts the mock backend; each test launches the activity itself through launch(),
 * sometimes with a custom intent. The backend serves two PDFs, one with a one-second header delay,
 * and the remote path configuration, which is 404 unless the test sets remoteConfig first. The
 * helpers drive the WebView client directly with a made-up main-frame GET request. Most of them
 * then idle the looper so the navigation has settled before the assertions run.
 */
package com.welvolia.malo

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.TextView
import androidx.core.view.WindowCompat
import com.welvolia.malo.core.files.Storages
import com.welvolia.malo.fragments.web.WebBottomSheetFragment
import com.welvolia.malo.fragments.web.WebFragment
import com.welvolia.malo.fragments.web.WebModalFragment
import com.welvolia.malo.main.activities.MaloActivity
import dev.fenlario.turbo.session.TurboSession
import dev.fenlario.turbo.visit.TurboVisitAction
import dev.fenlario.turbo.visit.TurboVisitOptions
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Start location, deep links, link rules, routes, visit state and error screens (jobs 2-7). */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private lateinit var server: MockWebServer
    /**
     * Read on each configuration request; null makes the route answer 404.
     */
    private var remoteConfig: String? = null
    private lateinit var controller: ActivityController<MaloActivity>
    private val activity get() = controller.get()
    /**
     * Uses !!, so reading it before any destination exists throws.
     */
    private val destination get() = activity.delegate.currentNavDestination!!
    private val location get() = destination.location

    @Before
    fun setUp() {
        val pdf = { MockResponse().setHeader("Content-Type", "application/pdf").setBody("PDF") }
        server = TestApp.backend(mapOf(
            "/files/report.pdf" to pdf,
            "/files/late.pdf" to { pdf().setHeadersDelay(1, SECONDS) },
            "/v1/mobile/configurations/android.json" to {
                remoteConfig?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
            }))
    }

    @After
    fun tearDown() = server.shutdown()

    private fun launch(intent: Intent = TestApp.launcherIntent()) {
        controller = TestApp.launch(intent)
    }

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    /**
     * Navigates to BASE plus the path; the action is ADVANCE unless another is passed.
     */
    private fun go(path: String, action: TurboVisitAction = TurboVisitAction.ADVANCE) {
        activity.navigate("$BASE$path", TurboVisitOptions(action))
        TestApp.idle()
    }

    private fun back() {
        activity.nativeApp.nativeBack("{}")
        TestApp.idle()
    }

    /**
     * A main-frame GET with a user gesture, not a redirect and with no headers, which is enough
     * for the client's link checks.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun click(url: String) {
        shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, request(url))
        TestApp.idle()
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun started() = shadowOf(activity).nextStartedActivity

    /**
     * Reports an HTTP error for the current location's main frame and returns the fragment's root
     * view, where the error screen should now be shown.
     */
    private fun httpError(code: Int): View {
        shadowOf(activity.webView).webViewClient.onReceivedHttpError(activity.webView, request(location),
            WebResourceResponse("text/html", "utf-8", code, "Error", emptyMap(), null))
        TestApp.idle()
        return destination.fragment.requireView()
    }

    /**
     * The texts are checked in this order: title, first message, second message, button. A 0 means
     * that text is expected to be empty.
     */
    private fun assertTexts(view: View, vararg strings: Int) = assertEquals(
        strings.map { if (it == 0) "" else activity.getString(it) },
        listOf(R.id.error_title, R.id.error_message_1, R.id.error_message_2, R.id.error_button)
            .map { view.findViewById<TextView>(it).text.toString() })

    /** Job 2: the widget's "uri" extra opens once the cold boot starts, then is cleared. */
    @Test
    fun startLocation() {
        launch(TestApp.launcherIntent().putExtra("uri", "malo://in/home?url=a/b"))
        // The extra has no effect until the first page finishes; then a/b opens and startLocation
        // is cleared.
        assertEquals(BASE, location)
        activity.finishPage()
        assertEquals("$BASE/a/b", location)
        assertNull(activity.startLocation)
    }

    /** Job 3: deep links at start and through onNewIntent; another path is logged and opens nothing. */
    @Test
    fun deepLinks() {
        launch(link("malo://in/auth/email/validate?token=t"))
        // The email-validation link maps to /sign_in/validate with its token query kept. The
        // intent's data is then cleared so the link is not handled a second time.
        assertEquals("$BASE/sign_in/validate?token=t", location)
        assertNull(activity.intent.data)
        controller.newIntent(link("malo://in/home?url=a/b"))
        TestApp.idle()
        assertEquals("$BASE/a/b", location)
        controller.newIntent(link("malo://in/other"))
        TestApp.idle()
        // An unknown path leaves the location unchanged and only logs the path.
        assertEquals("$BASE/a/b", location)
        assertTrue(ShadowLog.getLogsForTag("MALO").any { it.msg == "Unhandled uri path: /other" })
    }

    /** Job 3: onStart goes back to the application URL only after more than RELOAD_DURATION whole hours away. */
    @Test
    fun reloadAfterAway() {
        launch()
        go("/a")
        // 119 minutes counts as one whole hour and keeps /a; 120 minutes counts as two whole hours
        // and goes back to BASE.
        for ((minutes, expected) in listOf(119L to "$BASE/a", 120L to BASE)) {
            controller.pause().stop()
            val prefs = activity.maloApplication().encryptedSharedPreferences()
            val key = activity.getString(R.string.preference_application_last_activity)
            // The stored last-activity time is moved back by the given minutes between stop and
            // restart, which makes the activity seem away for that long.
            prefs.edit().putLong(key, prefs.getLong(key, 0) - minutes * 60_000).commit()
            controller.restart().resume()
            TestApp.idle()
            assertEquals(expected, location)
        }
    }

    /** Job 4: links without extension navigate, files are downloaded into a chooser, unauthorized ones go to the system. */
    @Test
    fun linkRules() {
        launch()
        // The download request must carry this session cookie.
        CookieManager.getInstance().setCookie(BASE, "_session_id=s1")
        click("$BASE/x")
        assertEquals("$BASE/x", location)
        click("$BASE/files/report.pdf")
        // Skips other requests, such as the configuration fetch, until the PDF request arrives.
        val download = generateSequence { server.takeRequest(5, SECONDS) }.first { it.path == "/files/report.pdf" }
        assertEquals("_session_id=s1", download.getHeader("Cookie"))
        var chooser: Intent? = null
        // The chooser starts only after the download has finished, so the test polls for it.
        TestApp.until { chooser = started(); chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val view = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", view.type)
        assertEquals("com.welvolia.malo.fileprovider", view.data!!.authority)
        assertEquals("PDF", File(Storages.cacheDownloadsFolder(activity)).listFiles()!!.single().readText())
        // Downloading a file does not change the current page.
        assertEquals("$BASE/x", location)
        click("https://example.org/p")
        assertEquals("$BASE/x", location)
        // A link to another host is not navigated inside the app; it goes to the system as a VIEW
        // of that URI.
        assertEquals(Uri.parse("https://example.org/p"), started().data)
        // A download still running when its page is left opens all the same.
        click("$BASE/files/late.pdf")
        // Goes back while late.pdf is still delayed by its one-second headers.
        back()
        TestApp.until { chooser = started(); chooser != null }
        assertEquals("application/pdf", chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    /** Job 5: routes to the modal (close icon, light status-bar icons) and sheet, ADVANCE / REPLACE, nativeBack. */
    @Test
    fun routes() {
        launch()
        activity.finishPage()
        go("/articles/1")
        val modal = destination as WebModalFragment
        // The modal's toolbar shows ic_close as its navigation icon.
        assertEquals(R.drawable.ic_close, shadowOf(modal.toolbarForNavigation()!!.navigationIcon).createdFromResId)
        val insets = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        insets.isAppearanceLightStatusBars = true
        activity.finishPage()
        // Finishing the modal's page turns light status-bar icons off; going back turns them on
        // again.
        assertFalse(insets.isAppearanceLightStatusBars)
        back()
        assertTrue(insets.isAppearanceLightStatusBars)
        assertEquals(BASE, location)
        go("/a")
        assertEquals(WebFragment::class.java, destination.javaClass)
        // REPLACE puts /b in place of /a, so going back lands on BASE rather than /a.
        go("/b", TurboVisitAction.REPLACE)
        assertEquals("$BASE/b", location)
        back()
        assertEquals(BASE, location)
        go("/c/sheet")
        val sheet = destination as WebBottomSheetFragment
        // The bottom sheet hides its app bar.
        assertEquals(View.GONE, sheet.requireView().findViewById<View>(dev.fenlario.turbo.R.id.app_bar).visibility)
    }

    /** Job 5: the remote path configuration at <app>/v1/mobile/configurations/android.json replaces the asset's. */
    @Test
    fun remotePathConfiguration() {
        // One rule sends paths ending in /remote to the modal. The later /c/sheet visit opens a
        // plain WebFragment, showing that the remote rules replace the bundled ones instead of
        // adding to them.
        remoteConfig = """{"rules":[{"patterns":["/remote$"],"properties":{"uri":"turbo://fragment/web/modal"}}]}"""
        launch()
        val config = activity.delegate.currentSessionNavHostFragment.pathConfiguration
        // The remote file loads in the background, so the test polls until /remote has properties.
        TestApp.until { config.properties("$BASE/remote").isNotEmpty() }
        go("/remote")
        assertTrue(destination is WebModalFragment)
        go("/c/sheet")
        assertEquals(WebFragment::class.java, destination.javaClass)
    }

    /** Job 6: busy from each start until 1 s after the visit ends, a start inside that second cancels; visits reset bar colours. */
    @Test
    fun visitState() {
        launch()
        val idling = activity.idlingResource
        assertFalse(idling.isIdleNow)
        activity.finishPage()
        // The resource stays busy until a full second after the first page finishes: still busy at
        // 999 ms, idle at 1000 ms.
        idleFor(999)
        assertFalse(idling.isIdleNow)
        idleFor(1)
        assertTrue(idling.isIdleNow)
        (shadowOf(activity.webView).getJavascriptInterface("TurboSession") as TurboSession.PageEvents)
            .formSubmissionStarted(BASE)
        // A form submission makes the resource busy again.
        assertFalse(idling.isIdleNow)
        activity.finishPage()
        idleFor(500)
        // Colour 1 is set on both bars so that the reset done by the next visit can be seen.
        activity.window.statusBarColor = 1
        activity.window.navigationBarColor = 1
        go("/a")
        idleFor(1000)
        // This is 1500 ms after the earlier finish, and the resource is still busy, because the
        // visit started within that second cancelled the pending switch to idle.
        assertFalse(idling.isIdleNow)
        assertEquals(activity.getColor(R.color.color_status_bar), activity.window.statusBarColor)
        assertEquals(activity.getColor(R.color.navigation_bar_color), activity.window.navigationBarColor)
    }

    /** Job 7: 404 refreshes, 426 opens the store listing, others go home; nativeShowError shows the 404 screen. */
    @Test
    fun errorScreens() {
        launch()
        go("/a")
        var view = httpError(404)
        assertTexts(view, R.string.error_404_title, R.string.error_404_message_1, R.string.error_404_message_2, R.string.error_404_button)
        // On the 404 screen the button reloads the page, which removes the error views and shows
        // the WebView again.
        view.findViewById<View>(R.id.error_button).performClick()
        assertNull(view.findViewById(R.id.error_title))
        assertEquals(View.VISIBLE, activity.webView.visibility)
        view = httpError(426)
        // The 426 screen has no second message line.
        assertTexts(view, R.string.error_426_title, R.string.error_426_message_1, 0, R.string.error_426_button)
        view.findViewById<View>(R.id.error_button).performClick()
        val store = started()
        // The button opens the app's store listing inside the Play Store package.
        assertEquals("https://play.google.com/store/apps/details?id=com.welvolia.malo", store.dataString)
        assertEquals("com.android.vending", store.`package`)
        view = httpError(500)
        assertTexts(view, R.string.error_500_title, R.string.error_500_message_1, R.string.error_500_message_2, R.string.error_500_button)
        view.findViewById<View>(R.id.error_button).performClick()
        TestApp.idle()
        // The 500 screen's button goes back to BASE.
        assertEquals(BASE, location)
        // nativeShowError with "404" shows the same screen as an HTTP 404.
        activity.nativeApp.nativeShowError("""{"error":"404"}""")
        TestApp.idle()
        assertTexts(destination.fragment.requireView(), R.string.error_404_title, R.string.error_404_message_1, R.string.error_404_message_2, R.string.error_404_button)
    }
}

/*
 * Tests the mood home-screen widget and the settings screen's base URL choice against a local
 * backend. The widget tests place widgets through the shadow AppWidgetManager without launching
 * the activity, and they read each click's started intent. The settings test signs in three ways
 * (session cookie, API token, Google account), opens SettingsFragment four times, then picks a URL
 * and checks that every kind of sign-in state is cleared and the activity restarts on the new URL.
 */
package com.welvolia.malo

import android.appwidget.AppWidgetManager
import android.view.View
import android.webkit.CookieManager
import androidx.preference.ListPreference
import com.google.android.gms.auth.api.signin.*
import com.google.android.gms.auth.api.signin.internal.Storage
import com.welvolia.malo.main.MaloApplication
import com.welvolia.malo.main.MoodWidget
import com.welvolia.malo.main.activities.MaloActivity
import com.welvolia.malo.main.fragments.SettingsFragment
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WidgetSettingsTest {
    private lateinit var server: MockWebServer
    /**
     * The route lambda reads this field at each request, so reassigning it changes only the
     * answers to later requests.
     */
    private var mood = MockResponse()
    private val app get() = TestApp.application
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val MALO = MaloActivity::class.java.name

    @Before fun setUp() {
        server = TestApp.backend(mapOf("/v1/widgets/mood" to { mood }))
        // Firebase is started here as launch would start it, since the widget tests never launch
        // the activity.
        TestApp.firebase()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * The Location header "moods/new" is the page that the click URIs embed when the mood is
     * enabled.
     */
    private fun answer(enabled: Boolean) { mood = MockResponse().setBody("""{"enabled":$enabled}""").addHeader("Location", "moods/new") }
    private fun refresh() { MoodWidget.refresh(app); TestApp.idle() }
    /**
     * Gives the next started activity, or null if the click started none, which then fails the
     * test where the component is read.
     */
    private fun click(view: View, id: Int) = view.findViewById<View>(id).performClick().let { shadowOf(app).nextStartedActivity }

    /** Job 30: a placed widget's refresh reads the mood; enabled: four answers open the app on them. */
    @Test fun refreshShowsEnabledMood() {
        answer(false)
        val id = widgets.createWidget(MoodWidget::class.java, R.layout.mood_disabled_widget)
        answer(true)
        refresh()
        // Two requests: placing the widget fetched once (the disabled answer), and the refresh
        // fetched again (the enabled answer).
        assertEquals(2, server.requestCount)
        val view = widgets.getViewFor(id)
        for ((viewId, letter) in listOf(R.id.mood_very_well to 'a', R.id.mood_well to 'b', R.id.mood_neutral to 'c', R.id.mood_bad to 'd')) {
            val intent = click(view, viewId)
            assertEquals("$MALO malo://in/home?url=moods/new?answer_id=answer_$letter", "${intent.component!!.className} ${intent.getStringExtra("uri")}")
        }
    }

    /** Job 30: no placed widget, no request; an error answer is logged; disabled: mood_waiting opens the app. */
    @Test fun noWidgetErrorAndDisabledMood() {
        refresh()
        // With no widget placed, a refresh sends nothing.
        assertEquals(0, server.requestCount)
        mood = MockResponse().setResponseCode(500)
        val id = widgets.createWidget(MoodWidget::class.java, R.layout.mood_enabled_widget)
        // Placing the widget fetches at once; the 500 answer is only logged under the tag MALO.
        assertTrue(ShadowLog.getLogsForTag("MALO").any { it.msg.startsWith("An error raised when updating") })
        answer(false)
        refresh()
        val intent = click(widgets.getViewFor(id), R.id.mood_waiting)
        // A disabled mood opens MaloActivity with no uri extra, which prints as "null".
        assertEquals("$MALO null", "${intent.component!!.className} ${intent.getStringExtra("uri")}")
    }

    /** Job 31: the list shows the default URL (previews fail, logged each time); a choice resets the app onto it. */
    @Test fun settingsBaseUrlChangeResetsApplication() {
        val activity = TestApp.launch().get()
        CookieManager.getInstance().setCookie(BASE, "_session_id=s1")
        activity.nativeApp.nativeSendApiToken(API_TOKEN)
        Storage.getInstance(app).saveDefaultGoogleSignInAccount(
            googleAccount("idt").getParcelableExtra("googleSignInAccount")!!, GoogleSignInOptions.DEFAULT_SIGN_IN)
        val fragment = SettingsFragment()
        for (n in 1..4) {
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, if (n < 4) SettingsFragment() else fragment).commitNow()
            // Each opened fragment tries the preview once and logs one failure mentioning
            // app.service.example, so the count reaches n on the nth pass.
            val logged = { ShadowLog.getLogsForTag("MALO").count { "app.service.example" in it.msg } == n }
            // The previews run off the main thread; until gives up silently after about 5 s, hence
            // the assertion that follows.
            TestApp.until(logged)
            assertTrue(logged())
        }
        val list = fragment.findPreference<ListPreference>(app.getString(R.string.preference_application_base_url))!!
        val url = "https://app.service.example"
        assertEquals(listOf(url), list.entryValues.toList())
        // Runs the fragment's listener as a user's choice would, and stores the value only if the
        // listener accepts it.
        if (list.callChangeListener(url)) list.value = url
        TestApp.idle()
        assertFalse(CookieManager.getInstance().hasCookies())
        assertTrue(app.encryptedSharedPreferences().all.isEmpty())
        assertNull(GoogleSignIn.getLastSignedInAccount(app))
        assertTrue(activity.isFinishing)
        assertEquals(MALO, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(url, MaloApplication.applicationUrl(app))
    }
}

/*
 * Tests MaloActivity's nativeApp methods by calling them the way the page would, with JSON
 * strings, and checking preferences, outgoing requests, started intents, dialogs, logs and window
 * state. The routes map is handed to the mock backend in setUp, so a test can add a route before
 * making its call. Log helpers read ShadowLog for a tag at or above a minimum level. billingSetups
 * counts the billing client's setup line, which is why setUp makes that tag loggable at VERBOSE.
 * Intents are read from the activity's shadow; each read removes the intent from the queue.
 */
package com.welvolia.malo

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.net.Uri
import android.os.Vibrator
import android.provider.CalendarContract
import android.provider.Settings
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import com.welvolia.malo.main.BillingService
import com.welvolia.malo.main.MaloApplication
import com.welvolia.malo.main.MessagingService
import com.welvolia.malo.main.MoodWidget
import com.welvolia.malo.main.activities.MaloActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** Jobs 8-24: the page calls "NativeApp" (nativeBack: NavigationTest). */
@RunWith(RobolectricTestRunner::class)
class NativeAppTest {
    /**
     * Mutable so that shareWithThumbnail and enablePushNotificationsRequestsPermission can add
     * their routes after setUp.
     */
    private val routes = mutableMapOf<String, () -> MockResponse>()
    private lateinit var server: MockWebServer
    private lateinit var activity: MaloActivity
    private val app get() = TestApp.application
    private val native get() = activity.nativeApp
    private val prefs get() = app.encryptedSharedPreferences()
    /**
     * The order matters: index 0 holds a long timestamp, 1 to 3 hold strings, and 4 holds a
     * boolean. The tests index into this list on that basis.
     */
    private val tokenKeys = listOf(R.string.preference_api_expires_at_timestamp, R.string.preference_api_expires_at,
        R.string.preference_api_access_token, R.string.preference_api_refresh_token, R.string.preference_api_enabled)

    @Before fun setUp() {
        // Without VERBOSE on this tag, the billing client's setup line is not recorded and
        // billingSetups would always count zero.
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE)
        server = TestApp.backend(routes)
        activity = TestApp.launch().get()
    }

    @After fun tearDown() = server.shutdown()

    private fun key(id: Int) = app.getString(id)
    private fun logs(tag: String = "MALO", level: Int = Log.INFO) =
        ShadowLog.getLogsForTag(tag).filter { it.type >= level }.map { it.msg }
    private fun billingSetups() = logs("BillingClient", Log.VERBOSE).count { it == "Starting in-app billing setup." }
    /**
     * Counts MoodWidget.WIDGET_UPDATE broadcasts sent since launch.
     */
    private fun widgetRefreshes() = shadowOf(app).broadcastIntents.count { it.action == MoodWidget.WIDGET_UPDATE }
    /**
     * Asks for up to n+1 requests, each with a 5 s timeout, so a request that never arrives gives
     * null and is dropped. The extra slot allows for one android.json configuration fetch, which
     * is then filtered out. When no extra request comes, the last wait takes the full 5 s.
     */
    private fun requests(n: Int) = (1..n + 1).mapNotNull { server.takeRequest(5, SECONDS) }
        .filter { !it.path!!.endsWith("android.json") }.map { "${it.method} ${it.path} ${it.body.readUtf8()}" }

    // 8: token stored, consumed, device created, push permission checked, purchases queried, widget refreshed.
    @Test fun sendApiTokenStoresTokenAndRegisters() {
        // A stored push token, a "push asked" flag and disabled notifications decide the two
        // registration requests checked below.
        prefs.edit().putString(key(R.string.preference_notifications_token), "fcm").commit()
        MessagingService.storePushNotificationsAsked(app, true)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val setups = billingSetups()
        native.nativeSendApiToken("""{"expiresAt":"2030-01-02T03:04:05Z","accessToken":"a","refreshToken":"r","enabled":true}""")
        // 2030-01-02T03:04:05Z is 1893553445000 ms after the epoch, so expiresAt is also stored as
        // a parsed timestamp next to its original string.
        assertEquals(1893553445000, prefs.getLong(key(tokenKeys[0]), 0))
        assertEquals(listOf("2030-01-02T03:04:05Z", "a", "r"), tokenKeys.subList(1, 4).map { prefs.getString(key(it), null) })
        assertTrue(prefs.getBoolean(key(tokenKeys[4]), false))
        // The device POST carries the stored token. The PATCH reports false because notifications
        // were turned off in the shadow before the call.
        assertEquals(listOf("GET /v1/auth/tokens/consume ", "POST /v1/auth/devices {\"token\":\"fcm\",\"platform\":\"android\"}",
            "PATCH /v1/profile/update_notifications {\"push_notifications_enabled\":false}"), requests(3))
        // Exactly one new billing setup must start, measured from the count taken before the call.
        assertEquals(setups + 1, billingSetups())
        assertEquals(1, widgetRefreshes())
    }

    // 8: without accessToken (malformed for the store): all removed, Google signed out, widget refreshed.
    @Test fun sendApiTokenWithoutAccessTokenRemovesAllAndSignsOut() {
        // Every token key is filled in first (index 0 as a long, the rest as strings), and a
        // Google account is saved below, so both the removal and the sign-out can be observed.
        prefs.edit().putLong(key(tokenKeys[0]), 1).apply { tokenKeys.drop(1).forEach { putString(key(it), "x") } }.commit()
        Storage.getInstance(app).saveDefaultGoogleSignInAccount(GoogleSignInAccount.createDefault(), GoogleSignInOptions.DEFAULT_SIGN_IN)
        native.nativeSendApiToken("""{"expiresAt":"2030-01-02T03:04:05Z","refreshToken":"r","enabled":false}""")
        // The sign-out finishes on the main looper, so the check waits until the looper is idle.
        TestApp.idle()
        assertTrue(tokenKeys.none { prefs.contains(key(it)) })
        assertNull(GoogleSignIn.getLastSignedInAccount(app))
        assertEquals(1, widgetRefreshes())
    }

    // 9: chooser with the text and the thumbnail saved to the cache, shared through the FileProvider.
    @Test fun shareWithThumbnail() {
        // A 4x4 PNG made with ImageIO and served at /thumb.png as the thumbnail.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        routes["/thumb.png"] = { MockResponse().setBody(Buffer().write(png.toByteArray())) }
        native.nativeShare("""{"message":"Look","thumbnailUrl":"$BASE/thumb.png"}""")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT))
        val stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.welvolia.malo.fileprovider", stream.authority)
        // The URI's last path segment names a non-empty file in the activity's cache directory,
        // which is where the thumbnail was saved.
        assertTrue(File(activity.cacheDir, stream.lastPathSegment!!).length() > 0)
    }

    // 10
    @Test fun alertShowsDialogDismissedByOk() {
        native.nativeAlert("Title", "Body")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Title", shadowOf(dialog).title)
        assertEquals("Body", shadowOf(dialog).message)
        val ok = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
        assertEquals("OK", ok.text)
        // The dialog closes only after the click has been processed on an idle looper.
        ok.performClick()
        TestApp.idle()
        assertFalse(dialog.isShowing)
    }

    // 11: the Play Store answers unavailable.
    @Test fun appReviewUnavailableIsLogged() {
        native.nativeAppReview("{}")
        TestApp.idle()
        // With no Play Store the review request fails, and the error log must mention
        // ReviewException.
        assertTrue(logs(level = Log.ERROR).any { it.contains("ReviewException") })
    }

    // 13, 14 (and aliases): one bar, unknown component (logged, both bars), theme colours back.
    @Test fun systemBarColours() {
        val window = activity.window
        // A lambda, so each call reads both colours again.
        val bars = { listOf(window.statusBarColor, window.navigationBarColor) }
        val theme = listOf(activity.getColor(R.color.color_status_bar), activity.getColor(R.color.navigation_bar_color))
        native.nativeChangeSystemBarColor("""{"color":"#FF0000","component":"status"}""")
        // "status" changes only the status bar; the navigation bar keeps the theme colour.
        assertEquals(listOf(Color.RED, theme[1]), bars())
        native.nativeResetSystemBarColor("{}")
        assertEquals(theme, bars())
        native.nativeChangeColor("""{"color":"#00FF00","component":"dock"}""")
        // The unknown component DOCK logs an error and, as the assertion shows, colours both bars.
        assertEquals(listOf(Color.GREEN, Color.GREEN), bars())
        assertTrue(logs(level = Log.ERROR).any { it.startsWith("Unable to get system bar from component DOCK") })
        native.nativeResetColor("""{"component":"dock"}""")
        assertEquals(theme, bars())
    }

    // 23, 15: metadata stored, widget refresh or logged; root with dashboard_path, else the application URL.
    @Test fun metadataAndBackToRoot() {
        // "refresh" sends exactly one widget update broadcast.
        native.nativeMetadata("""{"dashboard_path":"/dashboard","widget":"refresh"}""")
        assertEquals("/dashboard", activity.metadata["dashboard_path"])
        assertEquals(1, widgetRefreshes())
        native.nativeBackToRoot("{}")
        TestApp.idle()
        // When dashboard_path is set, the root is BASE followed by that path.
        assertEquals("$BASE/dashboard", activity.location)
        // "later" sends no broadcast and only logs an error. The back-to-root below returns to
        // BASE because this call's data has no dashboard_path.
        native.nativeMetadata("""{"widget":"later"}""")
        assertEquals(1, widgetRefreshes())
        assertTrue(logs(level = Log.ERROR).contains("Unable to process later"))
        native.nativeBackToRoot("{}")
        TestApp.idle()
        assertEquals(BASE, activity.location)
    }

    // 16: BillingService holds the redirection URL and queues the purchase of the product (Play unavailable).
    @Test fun subscriptionPurchaseReachesBillingService() {
        native.nativeSubscriptionPurchase("""{"productId":"premium","redirectionUrl":"$BASE/thanks"}""")
        assertEquals("$BASE/thanks", activity.billingService.field("requestedRedirectionUrl"))
        // runnables is static on BillingService. The last queued entry is identified by a captured
        // field equal to the product id.
        val queued = (BillingService::class.java.static("runnables") as List<*>).last()!!
        assertTrue(queued.javaClass.declaredFields.any { it.isAccessible = true; it.get(queued) == "premium" })
    }

    // 17
    @Test fun trackingTracksAdjustEvent() {
        native.nativeTracking("""{"event":"ev1","priceCents":1299,"priceCurrencyCode":"EUR","productId":"p","purchaseToken":"t"}""")
        // 1299 cents is logged as revenue 12.99 in the given currency.
        assertEquals("Event ev1: revenue 12.99 EUR, product p, purchase token t", logs("Adjust").last())
    }

    // 18, 19, 21, 22
    @Test fun openMailsSettingsAndOfferCode() {
        native.nativeOpen("""{"location":"https://example.org/doc"}""")
        native.nativeOpenMails("{}")
        native.nativeOpenSettings("{}")
        native.nativeEnterOfferCode("{}")
        // generateSequence stops at the first null, so this reads every started activity.
        // Collecting them into a set means their order does not matter.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }
            .map { "${it.action} ${it.dataString} ${it.categories} ${it.getStringExtra(Settings.EXTRA_APP_PACKAGE)}" }.toSet()
        assertEquals(setOf("android.intent.action.VIEW https://example.org/doc null null",
            "android.intent.action.MAIN null {android.intent.category.APP_EMAIL} null",
            "android.settings.APP_NOTIFICATION_SETTINGS null null com.welvolia.malo",
            "android.intent.action.VIEW https://play.google.com/redeem?code= null null"), started)
    }

    // 20: handler kept, asked stored, permission requested; the grant goes on to MessagingService (PATCH, redirect).
    @Test fun enablePushNotificationsRequestsPermission() {
        routes["/v1/profile/update_notifications"] = { MockResponse() }
        native.nativeEnablePushNotifications("""{"modal":true,"redirectionUrl":"$BASE/welcome"}""")
        // The call's data is kept at index 0 of permissionsData, to be used when the permission
        // result arrives.
        assertEquals(mapOf("modal" to true, "redirectionUrl" to "$BASE/welcome"), activity.permissionsData[0])
        assertTrue(prefs.getBoolean("PERMISSION_REQUEST_PUSH_NOTIFICATIONS_ASKED", false))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Sending a grant with the same request code passes it on, which sends the PATCH with true
        // and then opens the redirection URL.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertEquals(listOf("PATCH /v1/profile/update_notifications {\"push_notifications_enabled\":true}"), requests(1))
        // The redirect happens after the request finishes, so the test polls until the location
        // ends with "welcome".
        TestApp.until { activity.location.endsWith("welcome") }
        assertEquals("$BASE/welcome", activity.location)
    }

    // 24
    @Test fun vibrateOneShot() {
        native.nativeVibrate("""{"duration":300}""")
        assertEquals(300L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    // 33: instant and date, all-day, title, description with the link, free; an unparsable start is logged and left out.
    @Test fun createCalendarEventStartsInsert() {
        native.nativeCreateCalendarEvent("""{"startDate":"2027-03-01T09:00:00Z","endDate":"2027-03-02","allDay":false,""" +
            """"title":"Retro","description":"Bring notes","url":"https://x.example/r"}""")
        val insert = shadowOf(activity).nextStartedActivity
        assertEquals("${Intent.ACTION_INSERT} ${CalendarContract.Events.CONTENT_URI}", "${insert.action} ${insert.data}")
        // 2027-03-01T09:00:00Z is 1803891600000 ms. The date-only end 2027-03-02 is expected at
        // 1803945600000, which is midnight UTC of that day.
        assertEquals(listOf(1803891600000, 1803945600000), listOf(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
            CalendarContract.EXTRA_EVENT_END_TIME).map { insert.getLongExtra(it, 0) })
        assertFalse(insert.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true))
        assertEquals("Retro", insert.getStringExtra(CalendarContract.Events.TITLE))
        // The url is added on a new line after the description, as an HTML link whose text is the
        // URL itself.
        assertEquals("Bring notes\n<a href=\"https://x.example/r\">https://x.example/r</a>",
            insert.getStringExtra(CalendarContract.Events.DESCRIPTION))
        assertEquals(CalendarContract.Events.AVAILABILITY_FREE, insert.getIntExtra(CalendarContract.Events.AVAILABILITY, -1))
        // An unparsable start date still starts an insert, just without a begin time, and logs a
        // warning.
        native.nativeCreateCalendarEvent("""{"startDate":"someday","title":"Loose"}""")
        assertFalse(shadowOf(activity).nextStartedActivity.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME))
        assertTrue(logs(level = Log.WARN).contains("Unable to parse the start date"))
    }

    // nativeChangeBaseUrl refused in production; nativeGoTo, nativeRefreshProfile, nativeClearBackStack only log.
    @Test fun logOnlyFunctions() {
        val url = MaloApplication.applicationUrl(app)
        native.nativeChangeBaseUrl("""{"location":"https://app-staging.company.example"}""")
        native.nativeGoTo("{}")
        native.nativeRefreshProfile("{}")
        native.nativeClearBackStack("{}")
        // The base URL change is refused, so applicationUrl is the same before and after the call.
        assertEquals(url, MaloApplication.applicationUrl(app))
        assertTrue(logs().containsAll(listOf("Unable to change base url in production", "NativeApp.nativeGoTo called",
            "NativeApp.nativeRefreshProfile called", "NativeApp.nativeClearBackStack is deprecated")))
    }

    // Guarded parses (9, 13, 14, 17, 33): malformed JSON is logged and nothing else happens.
    @Test fun malformedPayloadsAreLogged() {
        val colours = activity.window.statusBarColor
        // Each of the five methods gets the unfinished JSON "{".
        listOf(native::nativeShare, native::nativeChangeSystemBarColor, native::nativeResetSystemBarColor, native::nativeTracking,
            native::nativeCreateCalendarEvent).forEach { it("{") }
        TestApp.idle()
        // Exactly one parse error is logged per call.
        assertEquals(5, logs(level = Log.ERROR).count { it.startsWith("Unable to parse payload") })
        // No intent is started, the status bar keeps its colour and no tracking event is logged,
        // so nothing past the parse runs.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(colours, activity.window.statusBarColor)
        assertTrue(logs("Adjust").none { it.startsWith("Event") })
    }
}

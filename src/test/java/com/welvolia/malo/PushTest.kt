/*
 * Drives MaloActivity's push-notification handling under Robolectric against a local backend that
 * answers device registration, the notification PATCH and token consumption with empty 200
 * responses. Each test gets a new backend and launched activity, then acts through the NativeApp
 * interface, the messaging service, a faked permission result or the shadow NotificationManager,
 * and checks the recorded requests and the current location. Reading requests takes them off the
 * server's queue, so each patches() call sees only the PATCHes sent since the previous read.
 */
package com.welvolia.malo

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity.RESULT_OK
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.*
import com.welvolia.malo.main.MessagingService
import com.welvolia.malo.main.activities.MaloActivity
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Prefix of the extras that carry a permission request's names and results back to the activity.
 */
private const val EXTRA = "android.content.pm.extra.REQUEST_PERMISSIONS"

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var server: MockWebServer
    private lateinit var controller: ActivityController<MaloActivity>
    private val activity get() = controller.get()

    @Before fun setUp() {
        // Runs before launch, so the base URL preference already points at this server when the
        // activity starts.
        server = TestApp.backend(listOf("auth/devices", "profile/update_notifications", "auth/tokens/consume")
            .associate { "/v1/$it" to { MockResponse() } })
        controller = TestApp.launch()
    }

    /**
     * Frees port 3000, which the next test's backend binds again.
     */
    @After fun tearDown() = server.shutdown()

    private fun newToken(token: String) = Robolectric.buildService(MessagingService::class.java).create().get().onNewToken(token)
    /**
     * Answers the last activity started for a result, so it must follow a call that asked for the
     * permission.
     */
    private fun permission(result: Int) = shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, RESULT_OK,
        Intent().putExtra("${EXTRA}_NAMES", arrayOf(POST_NOTIFICATIONS)).putExtra("${EXTRA}_RESULTS", intArrayOf(result)))
    private fun restart() = controller.pause().stop().restart().resume().also { TestApp.idle() }
    private fun patches() = server.requests().filter { it.method == "PATCH" }.map { it.body.readUtf8() }
    private fun patch(enabled: Boolean) = listOf("""{"push_notifications_enabled":$enabled}""")
    private fun notifications(on: Boolean) = shadowOf(TestApp.application.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(on)

    /** Job 25: a new FCM token is stored, and sent as a device only once an API token is stored. */
    @Test fun newTokenCreatesDevice() {
        // No API token is stored yet, so this token is not sent as a device until the next line
        // stores one.
        newToken("t1")
        activity.nativeApp.nativeSendApiToken(API_TOKEN)
        // The first batch (the consume GET and t1's POST) is read before t2 arrives, so r holds
        // three requests in order.
        val r = server.requests().also { newToken("t2") } + server.requests()
        assertEquals(listOf("GET /v1/auth/tokens/consume") + List(2) { "POST /v1/auth/devices" }, r.map { "${it.method} ${it.path}" })
        assertEquals((1..2).map { """{"token":"t$it","platform":"android"}""" }, r.drop(1).map { it.body.readUtf8() })
    }

    /** Job 25: a permission result is PATCHed; granted strips the flag and advances, denied adds it and replaces. */
    @Test fun permissionResultUpdatesBackendAndNavigates() {
        activity.nativeApp.nativeEnablePushNotifications("""{"modal":true,"redirectionUrl":"$BASE/s?device_enable_notifications=true&tab=a"}""")
        permission(PERMISSION_GRANTED)
        assertEquals(patch(true), patches())
        assertEquals("$BASE/s?tab=a", activity.location)
        activity.nativeApp.nativeEnablePushNotifications("""{"modal":true}""")
        permission(PERMISSION_DENIED)
        assertEquals(patch(false), patches())
        // Denial appends the flag to the current URL and replaces that entry in place, which is
        // why going back below reaches BASE rather than $BASE/s?tab=a.
        assertEquals("$BASE/s?tab=a&device_enable_notifications=true", activity.location)
        activity.delegate.navigateBack()
        assertEquals(BASE, activity.location)
    }

    /** Job 25: a system setting change is reported on start only for a signed-in user who was asked. */
    @Test fun systemSettingChangeReportedOnlyWhenSignedInAndAsked() {
        notifications(false)
        activity.nativeApp.nativeSendApiToken(API_TOKEN)
        restart()
        activity.nativeApp.nativeEnablePushNotifications("{}")
        // The user was asked, but the token "{}" leaves no signed-in user, so neither restart
        // reports anything.
        activity.nativeApp.nativeSendApiToken("{}")
        restart()
        assertEquals(emptyList<String>(), patches())
        activity.nativeApp.nativeSendApiToken(API_TOKEN)
        restart()
        assertEquals(patch(false), patches())
        assertEquals("$BASE?device_enable_notifications=true", activity.location)
        // A restart with the setting unchanged reports nothing: the PATCHes read below hold only
        // the later true.
        restart()
        notifications(true)
        restart()
        assertEquals(patch(true), patches())
        assertEquals(BASE, activity.location)
    }
}

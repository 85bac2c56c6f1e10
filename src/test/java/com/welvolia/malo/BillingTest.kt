/*
 * Tests how BillingService, driven through MaloActivity, handles purchases passed to
 * onPurchasesUpdated. Each purchase is posted to a mock /ui/subscriptions/in_apps route, whose
 * status comes from answer. The requested redirection URL then opens or not, depending on that
 * status and on the activity's lifecycle. setUp resets the reconnect backoff by reflection before
 * launching. It also records the uptime just before launch, which reconnectBackoff uses as the
 * start of its retry schedule. The helpers build Purchase objects from JSON with a chosen state
 * and acknowledged flag, and pass them with a result code and the debug message "dbg".
 */
package com.welvolia.malo

import android.os.Looper.getMainLooper
import android.os.SystemClock.uptimeMillis
import com.android.billingclient.api.BillingClient.BillingResponseCode.*
import com.android.billingclient.api.*
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE
import com.welvolia.malo.main.BillingService
import com.welvolia.malo.main.activities.MaloActivity
import java.time.Duration
import okhttp3.mockwebserver.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private lateinit var server: MockWebServer
    private lateinit var controller: ActivityController<MaloActivity>
    private val activity get() = controller.get()
    private var answer = 201
    private var start = 0L

    @Before fun setUp() {
        // As on a device: a new process starts the backoff at 1 s; unbinding calls no onServiceDisconnected.
        BillingService::class.java.getDeclaredField("reconnectMilliseconds").run { isAccessible = true; setLong(null, 1000) }
        shadowOf(TestApp.application).setUnbindServiceCallsOnServiceDisconnected(false)
        server = TestApp.backend(mapOf("/ui/subscriptions/in_apps" to { MockResponse().setResponseCode(answer) }))
        // Taken just before launch, so the retry deadlines in reconnectBackoff are counted from
        // here.
        start = uptimeMillis()
        controller = TestApp.launch()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * By default the state is 0 and acknowledged is false; the first test treats this as a
     * purchase that still needs to be sent.
     */
    private fun purchase(state: Int = 0, ack: Boolean = false) = Purchase("""{"orderId":"o1","productId":"p1",""" +
        """"purchaseState":$state,"purchaseToken":"pt","acknowledged":$ack}""", "sig")
    private fun update(code: Int, vararg purchases: Purchase) = activity.billingService.onPurchasesUpdated(
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage("dbg").build(), purchases.toList())
    private fun posts() = server.requests().size

    /** Job 28: a purchased, unacknowledged purchase is posted, then the requested URL opens once. */
    @Test fun purchasePostsSubscriptionThenRedirectsOnce() {
        activity.nativeApp.nativeSubscriptionPurchase("""{"productId":"p1","redirectionUrl":"$BASE/thanks"}""")
        update(OK, purchase())
        val r = server.requests().single()
        val s = JSONObject(r.body.readUtf8()).getJSONObject("subscription")
        assertEquals("POST /ui/subscriptions/in_apps o1 p1 pt ${purchase().originalJson}",
            "${r.method} ${r.path} ${s["orderId"]} ${s["productId"]} ${s["purchaseToken"]} ${s["dataAndroid"]}")
        assertEquals("$BASE/thanks", activity.location)
        activity.delegate.navigateBack()
        // The same purchase arriving again after going back neither posts again nor opens the URL,
        // so the redirect happens once per request.
        update(OK, purchase())
        assertEquals(1, posts())
        assertEquals(BASE, activity.location)
    }

    /** Job 28: rejected: no redirect; pending, acknowledged: not sent; paused: redirect on resume. */
    @Test fun redirectRules() {
        activity.nativeApp.nativeSubscriptionPurchase("""{"productId":"p1","redirectionUrl":"$BASE/thanks"}""")
        answer = 422
        // With answer 422 only the first purchase is posted: the state-4 purchase and the
        // acknowledged one are not sent, and the rejected answer opens no redirect.
        update(OK, purchase(), purchase(state = 4), purchase(ack = true))
        assertEquals(1, posts())
        answer = 201
        // While paused, an accepted purchase leaves the page where it is; the redirect waits until
        // resume.
        controller.pause()
        update(OK, purchase())
        assertEquals(1, posts())
        assertEquals(BASE, activity.location)
        controller.resume()
        assertEquals("$BASE/thanks", activity.location)
    }

    /** Job 28: errors log their strings and refresh the page. */
    @Test fun errorsLogAndRefresh() {
        for (code in listOf(ITEM_NOT_OWNED, ITEM_ALREADY_OWNED, ERROR)) {
            // about:blank is loaded first, so each error's reload of BASE can be seen on its own.
            activity.webView.loadUrl("about:blank")
            update(code)
            TestApp.idle()
            assertEquals(BASE, shadowOf(activity.webView).lastLoadedUrl)
        }
        // The expected log lines are the two error strings plus the debug message given in update.
        val strings = listOf(R.string.billing_item_not_owned, R.string.billing_item_already_owned).map(activity::getString) + "dbg"
        assertTrue(ShadowLog.getLogsForTag("MALO").map { it.msg }.containsAll(strings))
    }

    /** Job 28: unavailable on resume, retried after 1 s doubling up to 15 min; a lost connection too. */
    @Test fun reconnectBackoff() {
        fun attempts() = shadowOf(TestApp.application).unboundServiceConnections.size
        // idleFor takes a span from now, so runTo turns an absolute uptime into the time still
        // left.
        fun runTo(time: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(time - uptimeMillis()))
        var time = start
        // The delays double from 1 s to 512 s; the next doubling, 1024 s, is capped at 900 s (15
        // min), and the cap holds for the next retry too.
        for ((i, seconds) in listOf(1L, 2, 4, 8, 16, 32, 64, 128, 256, 512, 900, 900).withIndex()) {
            time += seconds * 1000
            // One millisecond before each deadline there are still i unbinds, and at the deadline
            // there is one more, so each retry happens exactly on schedule.
            runTo(time - 1)
            assertEquals(i, attempts())
            runTo(time)
            assertEquals(i + 1, attempts())
        }
        // After the twelve scheduled retries, a lost connection causes retries again: within the
        // next 900 s the count reaches 14.
        activity.billingService.onBillingServiceDisconnected()
        runTo(time + 900_000)
        assertEquals(14, attempts())
    }

    /** Job 32: the check runs on create (Play unavailable); an offered immediate update starts the flow. */
    @Test fun appUpdate() {
        // The check run in onCreate has already failed, leaving onError(-9) in the PlayCore log.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").any { "onError(-9)" in it.msg })
        val play = FakeAppUpdateManager(activity).apply { setUpdateAvailable(2, IMMEDIATE) }
        // appUpdateManager and checkAppUpdate are private, so reflection puts in the fake, which
        // offers an immediate update, and runs the check again.
        MaloActivity::class.java.run {
            getDeclaredField("appUpdateManager").run { isAccessible = true; set(activity, play) }
            getDeclaredMethod("checkAppUpdate").run { isAccessible = true; invoke(activity) }
        }
        TestApp.idle()
        assertTrue(play.isImmediateFlowVisible)
    }
}

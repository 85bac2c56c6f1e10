/*
 * Tests what the activity's native calls send to a mock backend, and what the app stores or loads
 * afterwards. setUp starts a fresh MockWebServer with two routes and launches MaloActivity, and
 * tearDown shuts the server down after each test. The route lambdas build their responses only
 * when a request arrives, so changing validate before sign-in changes the status the app receives.
 * The sign-in tests take the launched intent from the activity's shadow and hand a result back
 * with receiveResult.
 */
package com.welvolia.malo

import android.app.Activity.*
import android.content.Intent
import android.os.Parcel
import android.webkit.CookieManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.*
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter as W
import com.welvolia.malo.core.userAgent
import com.welvolia.malo.http.session.MaloSessionClient
import com.welvolia.malo.main.activities.MaloActivity
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.*
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private lateinit var server: MockWebServer
    private lateinit var activity: MaloActivity
    /**
     * Status returned by the validate route, read on each request, so setting it to 401 makes
     * every later validation fail.
     */
    private var validate = 200
    private val proceed = "javascript:document.getElementById('proceed').click()"
    /**
     * Each read takes the next activity started for a result off the shadow's queue, so two reads
     * give different values, and a read with nothing queued gives null.
     */
    private val started get() = shadowOf(activity).nextStartedActivityForResult
    private fun signIn() = activity.nativeApp.nativeGoogleAuthentication("{}")

    @Before fun setUp() {
        server = TestApp.backend(mapOf(
            "/v1/auth/tokens/consume" to { MockResponse().addHeader("Set-Cookie", "_session_id=s1; Path=/").addHeader("Set-Cookie", "other=x") },
            "/v1/auth/google/validate" to { MockResponse().setResponseCode(validate) }))
        activity = TestApp.launch().get()
    }

    @After fun tearDown() = server.shutdown()

    /** Job 26: user agent, token, cookie sent; only _session_id cookies kept; session client under /ui/. */
    @Test fun apiClientsHeadersPathsAndCookies() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie(BASE, "a=b")
        activity.nativeApp.nativeSendApiToken(API_TOKEN)
        val r = server.requests().single()
        assertEquals(listOf("/v1/auth/tokens/consume", userAgent(), "Bearer tk", "a=b"),
            listOf(r.path, r.getHeader("User-Agent"), r.getHeader("Authorization"), r.getHeader("Cookie")))
        // The consume response sets two cookies, but only _session_id=s1 is kept next to the
        // existing a=b, and other=x is not stored.
        assertEquals("a=b; _session_id=s1", cookies.getCookie(BASE))
        runBlocking { MaloSessionClient.build(TestApp.application).downloadFile("f") }
        val s = server.takeRequest(5, SECONDS)!!
        // The session client sends whatever cookie string is stored for BASE at that moment.
        assertEquals(listOf("/ui/f", userAgent(), cookies.getCookie(BASE)), listOf(s.path, s.getHeader("User-Agent"), s.getHeader("Cookie")))
    }

    /** Job 26: queued calls run one at a time, in order. */
    @Test fun queueRunsOneAtATimeInOrder() {
        val log = Collections.synchronizedList(mutableListOf<String>())
        // Each job writes a start entry, sleeps 50 ms, then writes an end entry, so two jobs
        // running at the same time would interleave their entries.
        repeat(3) { i -> TestApp.application.postApi { log += "s$i"; Thread.sleep(50); log += "e$i" } }
        server.requests()
        assertEquals(listOf("s0", "e0", "s1", "e1", "s2", "e2"), log)
    }

    /** Job 27: sign-in launched once, the id token validated, then #proceed clicked. */
    @Test fun googleSignIn() {
        signIn()
        val intent = started.intent
        // The first sign-in is still waiting for its result, so this second call must launch
        // nothing.
        signIn()
        assertNull(started)
        shadowOf(activity).receiveResult(intent, RESULT_OK, googleAccount("idt"))
        val r = server.requests().single()
        assertEquals("""/v1/auth/google/validate {"id_token":"idt"}""", "${r.path} ${r.body.readUtf8()}")
        assertEquals(proceed, shadowOf(activity.webView).lastLoadedUrl)
    }

    /** Job 27: a failed answer, a missing token or a cancel lets sign-in be tried again (no click). */
    @Test fun googleSignInFailuresAllowRetry() {
        validate = 401
        // Three failing outcomes in one run: the server rejects the token with 401, the account
        // has no id token, or the user cancels and no data comes back.
        for ((code, data) in listOf(RESULT_OK to googleAccount("idt"), RESULT_OK to googleAccount(null), RESULT_CANCELED to null)) {
            signIn()
            shadowOf(activity).receiveResult(started.intent, code, data)
            server.requests()
        }
        // This call can launch sign-in again only if each failure above cleared the pending state.
        signIn()
        assertNotNull(started)
        assertNotEquals(proceed, shadowOf(activity.webView).lastLoadedUrl)
    }
}

package com.welvolia.malo

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter as W
import com.google.firebase.FirebaseApp
import com.google.firebase.sessions.SessionLifecycleService
import com.welvolia.malo.main.MaloApplication
import com.welvolia.malo.main.MaloSessionNavHostFragment
import com.welvolia.malo.main.WebJavascriptInterface
import com.welvolia.malo.main.activities.MaloActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app as its host starts it, with the parts tests play: the page and the backend. */
object TestApp {
    val application: MaloApplication get() = RuntimeEnvironment.getApplication() as MaloApplication

    /** Starts MaloActivity as the launcher would (or with [intent]), Firebase initialised as its provider would. */
    fun launch(intent: Intent = launcherIntent()): ActivityController<MaloActivity> {
        firebase()
        // FileProvider caches its roots statically, and Robolectric gives each test another data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val controller = Robolectric.buildActivity(MaloActivity::class.java, intent).setup()
        idle()
        return controller
    }

    /** Firebase as its init provider would start it; its sessions service, which can't run here, is not bound. */
    fun firebase() {
        shadowOf(application).declareComponentUnbindable(ComponentName(application, SessionLifecycleService::class.java))
        if (FirebaseApp.getApps(application).isEmpty()) FirebaseApp.initializeApp(application)
    }

    fun launcherIntent(): Intent =
        application.packageManager.getLaunchIntentForPackage(application.packageName)!!

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits up to 5 s for work on other threads, running what they post to the main looper. */
    fun until(condition: () -> Boolean) {
        repeat(50) { if (condition()) return; Thread.sleep(100); idle() }
    }

    /** A backend on this machine, answering each path from [routes] (404 otherwise), set as the base URL. */
    fun backend(routes: Map<String, () -> MockResponse> = emptyMap()): MockWebServer {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                routes[request.path!!.substringBefore('?')]?.invoke() ?: MockResponse().setResponseCode(404)
        }
        server.start(3000)
        PreferenceManager.getDefaultSharedPreferences(application).edit()
            .putString(application.getString(R.string.preference_application_base_url), BASE)
            .commit()
        return server
    }
}

val MaloActivity.webView: WebView
    get() = (delegate.currentSessionNavHostFragment as MaloSessionNavHostFragment).webView

val MaloActivity.nativeApp: WebJavascriptInterface
    get() = shadowOf(webView).getJavascriptInterface("NativeApp") as WebJavascriptInterface

/** Plays the page: a load of [url] that starts and finishes. */
fun MaloActivity.finishPage(url: String = shadowOf(webView).lastLoadedUrl) {
    val client = shadowOf(webView).webViewClient
    client.onPageStarted(webView, url, null)
    client.onPageFinished(webView, url)
    TestApp.idle()
}

const val BASE = "http://localhost:3000"
const val API_TOKEN = """{"accessToken":"tk","refreshToken":"r","expiresAt":"2030-01-01T00:00:00Z","enabled":true}"""

/** Requests (bar path configuration) once the API queue ran what was queued. */
fun MockWebServer.requests(): List<RecordedRequest> {
    val done = CountDownLatch(1)
    TestApp.application.postApi { done.countDown() }
    done.await(10, SECONDS)
    TestApp.idle()
    return generateSequence { takeRequest(300, MILLISECONDS) }.filter { "configurations" !in it.path!! }.toList()
}

/** Google sign-in's result for an account with [idToken]. */
fun googleAccount(idToken: String?): Intent {
    val p = Parcel.obtain()
    val h = W.beginObjectHeader(p)
    W.writeInt(p, 1, 3); W.writeString(p, 2, "id", false); W.writeString(p, 3, idToken, false)
    W.writeLong(p, 8, 4102444800L); W.writeString(p, 9, "obf", false)
    W.writeTypedList(p, 10, listOf(Scope("email")), false)
    W.finishObjectHeader(p, h)
    p.setDataPosition(0)
    return Intent().putExtra("googleSignInAccount", GoogleSignInAccount.CREATOR.createFromParcel(p))
        .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
}

val MaloActivity.location get() = delegate.currentNavDestination!!.location

/** Reads a private field, where nothing else here shows what the app holds. */
fun Any.field(name: String): Any? = generateSequence<Class<*>>(javaClass) { it.superclass }
    .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }.apply { isAccessible = true }.get(this)
fun Class<*>.static(name: String): Any? = getDeclaredField(name).apply { isAccessible = true }.get(null)

package com.welvolia.malo

import android.content.ComponentName
import android.content.Intent
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import com.google.firebase.FirebaseApp
import com.google.firebase.sessions.SessionLifecycleService
import com.welvolia.malo.main.MaloApplication
import com.welvolia.malo.main.MaloSessionNavHostFragment
import com.welvolia.malo.main.WebJavascriptInterface
import com.welvolia.malo.main.activities.MaloActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import android.os.Looper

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

    /** A backend on this machine, answering each path from [routes] (404 otherwise), set as the base URL. */
    fun backend(routes: Map<String, () -> MockResponse> = emptyMap()): MockWebServer {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                routes[request.path!!.substringBefore('?')]?.invoke() ?: MockResponse().setResponseCode(404)
        }
        server.start(3000)
        PreferenceManager.getDefaultSharedPreferences(application).edit()
            .putString(application.getString(R.string.preference_application_base_url), "http://localhost:3000")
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

// Stand-in for the web bridge library (dev.fenlario.strada), written from the app's calls.
package dev.fenlario.strada

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import org.json.JSONException
import org.json.JSONObject

/**
 * One per WebView. The page sends messages with NativeBridge.postMessage(json); they go to the
 * delegate of the destination showing the WebView. Replies reach the page's
 * window.nativeBridge.receive(message).
 */
class Bridge private constructor(webView: WebView) {
    private val webView = WeakReference(webView)
    internal var delegate: BridgeDelegate<*>? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** [json] is {"id", "component", "event", "metadata": {...}, "data": {...}}. */
    @JavascriptInterface
    fun postMessage(json: String) {
        val message = try {
            Message.fromJson(json)
        } catch (e: JSONException) {
            Log.w("Bridge", "Ignored malformed message $json: $e")
            return
        }
        val deliver = Runnable { delegate?.receive(message) }
        if (Looper.myLooper() == Looper.getMainLooper()) deliver.run() else mainHandler.post(deliver)
    }

    /** False once the WebView is gone. */
    internal fun send(message: Message): Boolean {
        val webView = webView.get() ?: return false
        webView.evaluateJavascript("window.nativeBridge.receive(${message.toJson()})", null)
        return true
    }

    companion object {
        private val bridges = WeakHashMap<WebView, Bridge>()

        fun initialize(webView: WebView) {
            val bridge = Bridge(webView)
            bridges[webView] = bridge
            webView.addJavascriptInterface(bridge, "NativeBridge")
        }

        internal fun getBridgeFor(webView: WebView): Bridge? = bridges[webView]
    }
}

/** [metadata] and [jsonData] are JSON object texts. */
data class Message(
    val id: String,
    val component: String,
    val event: String,
    val metadata: String,
    val jsonData: String
) {
    fun toJson(): String = JSONObject()
        .put("id", id)
        .put("component", component)
        .put("event", event)
        .put("metadata", JSONObject(metadata))
        .put("data", JSONObject(jsonData))
        .toString()

    companion object {
        fun fromJson(json: String): Message {
            val obj = JSONObject(json)
            return Message(
                obj.getString("id"),
                obj.getString("component"),
                obj.getString("event"),
                (obj.optJSONObject("metadata") ?: JSONObject()).toString(),
                (obj.optJSONObject("data") ?: JSONObject()).toString()
            )
        }
    }
}

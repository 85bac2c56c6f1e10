// Stand-in for the web bridge library (dev.fenlario.strada), written from the app's calls.
package dev.fenlario.strada

import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Links a destination to the bridge of the WebView it shows, and hands each message to the
 * component of that name, made once by its factory.
 */
class BridgeDelegate<D>(
    val location: String,
    val destination: D,
    private val componentFactories: List<BridgeComponentFactory<D, BridgeComponent<D>>>
) : LifecycleEventObserver {
    private var bridge: Bridge? = null
    private val components = mutableMapOf<String, BridgeComponent<D>>()

    fun onWebViewAttached(webView: WebView) {
        bridge = Bridge.getBridgeFor(webView)?.also { it.delegate = this }
    }

    fun onWebViewDetached() {
        bridge?.let { if (it.delegate === this) it.delegate = null }
        bridge = null
    }

    /** A new page: components of the previous one, and the messages they kept, are dropped. */
    fun onColdBootPageStarted() {
        components.clear()
    }

    /** The page announces its components itself by sending "connect" messages. */
    fun onColdBootPageCompleted() {}

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            onWebViewDetached()
            components.clear()
        }
    }

    internal fun receive(message: Message) {
        val factory = componentFactories.firstOrNull { it.name == message.component } ?: return
        components.getOrPut(factory.name) { factory.creator(factory.name, this) }.didReceive(message)
    }

    internal fun reply(message: Message): Boolean = bridge?.send(message) ?: false
}

class BridgeComponentFactory<D, out C : BridgeComponent<D>>(
    val name: String,
    val creator: (name: String, delegate: BridgeDelegate<D>) -> C
)

abstract class BridgeComponent<D>(val name: String, private val delegate: BridgeDelegate<D>) {
    private val lastMessages = mutableMapOf<String, Message>()

    abstract fun onReceive(message: Message)

    internal fun didReceive(message: Message) {
        lastMessages[message.event] = message
        onReceive(message)
    }

    /** Sends the last message received for [event] back to the page; false if none or no WebView. */
    fun replyTo(event: String): Boolean {
        val message = lastMessages[event] ?: return false
        return delegate.reply(message)
    }
}

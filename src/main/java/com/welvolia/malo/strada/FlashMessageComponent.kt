/*
 * Shows a snackbar when the web page sends a "connect" message carrying a title and an optional
 * duration. The component then replies to "connect" whether or not the snackbar could be shown.
 * Tapping the snackbar dismisses it.
 */
package com.welvolia.malo.strada

import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.welvolia.malo.core.utils.Logger
import com.welvolia.malo.main.MaloNavDestination
import dev.fenlario.strada.BridgeComponent
import dev.fenlario.strada.BridgeDelegate
import dev.fenlario.strada.Message
import org.json.JSONException
import org.json.JSONObject

class FlashMessageComponent(name: String, private val delegate: BridgeDelegate<MaloNavDestination>) :
  BridgeComponent<MaloNavDestination>(name, delegate) {
  override fun onReceive(message: Message) {
    when (message.event) {
      "connect" -> handleConnectEvent(message)
    }
  }

  private val fragment: Fragment
    get() = delegate.destination.fragment

  private fun handleConnectEvent(message: Message) {
    try {
      val data = JSONObject(message.jsonData)
      val title = data.getString("title")
      // With no duration the snackbar is short; "short" in any letter case is also short; any
      // other value, such as "long" or "5", gives a long snackbar.
      val duration = when {
        data.has("duration") -> {
          val duration = data.getString("duration")
          when (duration.lowercase()) {
              "short" -> Snackbar.LENGTH_SHORT
            else -> Snackbar.LENGTH_LONG
          }
        }
        else -> Snackbar.LENGTH_SHORT
      }

      // requireView throws if the fragment currently has no view.
      val snackbar = Snackbar.make(fragment.requireView(), title, duration)
      snackbar.view.setOnClickListener {
        snackbar.dismiss()
        Logger.d("Snackbar dismissed")
      }
      snackbar.show()
    } catch (_: JSONException) {
      Logger.e(fragment.context, "Unable to show the snackbar with ${message.jsonData}")
    } finally {
      // The finally block sends the reply even when parsing fails, so the page always gets an
      // answer to its connect message.
      performSubmit()
    }
  }

  private fun performSubmit(): Boolean {
    return replyTo("connect")
  }
}

/*
 * Keeps the Firebase push token and the notification permission state in encrypted preferences and
 * keeps the backend in step with them. initOnStart and onNewToken store the token and call
 * createDevice, and initOnStart only does so when the token has changed. Permission state lives in
 * two boolean flags, asked and refused. checkForPushNotificationsEnabled compares the refused flag
 * with the system setting and, on a mismatch, flips the flag and calls updatePushNotifications.
 * That method sends the new state through MaloApiClient on postApi, then on the UI thread sends
 * the current web session to a URL with the device_enable_notifications query parameter added or
 * removed.
 */
package com.welvolia.malo.main

import android.net.Uri
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.ktx.messaging
import com.welvolia.malo.R
import com.welvolia.malo.core.utils.Logger
import com.welvolia.malo.http.api.MaloApiClient
import com.welvolia.malo.http.model.UserModel
import com.welvolia.malo.main.activities.MaloActivity
import dev.fenlario.turbo.visit.TurboVisitAction
import dev.fenlario.turbo.visit.TurboVisitOptions
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.runBlocking
import java.io.IOException

class MessagingService : FirebaseMessagingService() {
  companion object {
    /**
     * Preference keys for the two permission flags, read together only in
     * checkForPushNotificationsEnabled.
     */
    private const val PERMISSION_REQUEST_PUSH_NOTIFICATIONS_ASKED = "PERMISSION_REQUEST_PUSH_NOTIFICATIONS_ASKED"
    private const val PERMISSION_REQUEST_PUSH_NOTIFICATIONS_REFUSED = "PERMISSION_REQUEST_PUSH_NOTIFICATIONS_REFUSED"

    fun initOnStart(activity: MaloActivity) {
      Firebase.messaging.isAutoInitEnabled = true

      val preferences = activity.maloApplication().encryptedSharedPreferences()
      val tokenPreferenceKey = activity.resources.getString(R.string.preference_notifications_token)

      // The listener runs later, once the token request completes, so the store and createDevice
      // happen after initOnStart returns.
      FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        if (task.isSuccessful) {
          val editor = preferences.edit()
          val currentToken = task.result

          // Only create device with the backend if the token has changed from the previous one
          if (currentToken != preferences.getString(tokenPreferenceKey, null)) {
            editor.putString(tokenPreferenceKey, currentToken)
            editor.apply()

            // send to backend
            activity.maloApplication().createDevice()
          }
        } else {
          Logger.e(activity, "FirebaseMessaging: unable to get a firebase token")
        }
      }
    }

    private fun storePushNotificationsRefused(application: MaloApplication, refused: Boolean = false) {
      val editor = application.encryptedSharedPreferences().edit()
      editor.putBoolean(PERMISSION_REQUEST_PUSH_NOTIFICATIONS_REFUSED, refused)
      editor.apply()
    }

    fun storePushNotificationsAsked(application: MaloApplication, asked: Boolean = false) {
      val editor = application.encryptedSharedPreferences().edit()
      editor.putBoolean(PERMISSION_REQUEST_PUSH_NOTIFICATIONS_ASKED, asked)
      editor.apply()
    }

    /**
     * With the defaults, the call reports notifications as disabled and never navigates, because
     * navigation needs modal or a redirection URL.
     */
    private fun updatePushNotifications(
      activity: MaloActivity,
      enabled: Boolean = false,
      modal: Boolean = false,
      redirectionUrl: String? = null
    ) {
      val application = activity.maloApplication()
      application.postApi {
        // runBlocking holds the thread postApi runs on until updateNotifications returns.
        runBlocking {
          try {
            val userModel = UserModel(enabled)

            val service = MaloApiClient.build(application)

            val response = service.updateNotifications(userModel)

            if (!response.isSuccessful) {
              Logger.e(
                activity,
                "Unable to update notifications: ${response.code()} - ${response.errorBody()}"
              )
            }

            if (response.isSuccessful) {
              activity.runOnUiThread {
                // When neither modal nor a redirection URL is given, the backend is updated but
                // the web page is left as is.
                if (modal || redirectionUrl != null) {
                  val currentSessionNavHostFragment = activity.delegate.currentSessionNavHostFragment as MaloSessionNavHostFragment
                  // The !! throws NullPointerException if the session WebView has no loaded URL
                  // yet.
                  val parsedCurrentUrl = Uri.parse(currentSessionNavHostFragment.webView.url!!)
                  val nextUrl: Uri
                  val visitOptions: TurboVisitOptions
                  if (enabled) {
                    // An empty redirectionUrl is treated like null, so the current page is used.
                    val parsed = if (redirectionUrl?.isNotEmpty() == true) {
                      Uri.parse(redirectionUrl)
                    } else {
                      parsedCurrentUrl
                    }
                    // remove the device_enable_notifications query param
                    val builder = parsed.buildUpon()
                    builder.clearQuery()
                    // The query is rebuilt without one key. For example,
                    // tab=a&device_enable_notifications=true becomes tab=a. A repeated key keeps
                    // only its first value, since getQueryParameter returns the first one.
                    for (key in parsed.queryParameterNames) {
                      if (key != "device_enable_notifications") {
                        builder.appendQueryParameter(key, parsed.getQueryParameter(key))
                      }
                    }
                    // Compares the unstripped target with the current page, so staying on the same
                    // page replaces the visit while a different redirection advances.
                    visitOptions =
                      if (parsedCurrentUrl == parsed) TurboVisitOptions(TurboVisitAction.REPLACE) else TurboVisitOptions(
                        TurboVisitAction.ADVANCE
                      )
                    nextUrl = builder.build()
                  } else {
                    // When notifications are disabled, the current page is reloaded in place with
                    // device_enable_notifications=true appended.
                    val builder = parsedCurrentUrl.buildUpon()
                    builder.appendQueryParameter("device_enable_notifications", "true")
                    visitOptions = TurboVisitOptions(TurboVisitAction.REPLACE)
                    nextUrl = builder.build()
                  }
                  activity.navigate(nextUrl, visitOptions)
                }
              }

              return@runBlocking
            } else {
              Logger.e(
                activity,
                "Unable to update notifications: ${response.code()} - ${response.errorBody()}"
              )
            }

          } catch (e: IOException) {
            Logger.e(activity, "Unable to create subscription: $e")
          }
        }
      }
    }

    /**
     * Does nothing without an API token or before the asked flag is set. Refused plus
     * system-enabled clears the flag and reports enabled. Not refused plus system-disabled sets
     * the flag and reports disabled. Both cases pass modal as true so the page is revisited.
     */
    fun checkForPushNotificationsEnabled(activity: MaloActivity) {
      if (activity.maloApplication().hasApiToken()) {
        val enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled()
        val preferences = activity.maloApplication().encryptedSharedPreferences()
        val askedForPermission = preferences.getBoolean(PERMISSION_REQUEST_PUSH_NOTIFICATIONS_ASKED, false)

        if (askedForPermission) {
          val refusedPermission = preferences.getBoolean(PERMISSION_REQUEST_PUSH_NOTIFICATIONS_REFUSED, false)

          if (refusedPermission) {
            if (enabled) {
              storePushNotificationsRefused(activity.maloApplication(), false)
              updatePushNotifications(activity, true, true, null)
            }
          } else {
            if (!enabled) {
              storePushNotificationsRefused(activity.maloApplication(), true)
              updatePushNotifications(activity, false, true, null)
            }
          }
        }
      }
    }

    /**
     * modal and redirectionUrl are cast directly, so a key that is present but holds null or a
     * value of the wrong type throws.
     */
    fun onRequestPermissionsResult(activity: MaloActivity, enabled: Boolean, permissionData: HashMap<String, Any?>?) {
      var modal = false
      var redirectionUrl: String? = null

      if (permissionData?.contains("modal") == true) {
        modal = permissionData["modal"] as Boolean
      }
      if (permissionData?.contains("redirectionUrl") == true) {
        redirectionUrl = permissionData["redirectionUrl"] as String
      }
      // The update is only queued through postApi, so the refused flag below is usually stored
      // before the request runs. createDevice is called only when permission was granted.
      updatePushNotifications(activity, enabled, modal, redirectionUrl)
      storePushNotificationsRefused(activity.maloApplication(), !enabled)
      if (enabled) {
        activity.maloApplication().createDevice()
      }
    }
  }

  /**
   * Called by Firebase when the token changes. Unlike initOnStart, it stores the token and
   * registers the device without comparing it to the stored one.
   */
  override fun onNewToken(token: String) {
    val editor = (application as MaloApplication).encryptedSharedPreferences().edit()

    editor.putString(resources.getString(R.string.preference_notifications_token), token)
    editor.apply()

    // send to backend
    (application as MaloApplication).createDevice()
  }
}

/*
 * Lets the web content of a WebView call native Android features, with each call usually taking a
 * JSON string from the page and turning it into an action on the wrapped MaloActivity. Most
 * methods log the call, parse the payload with org.json and then start an intent, show UI, store
 * data or hand off to services held by the activity. Calls arrive on a WebView background thread,
 * so work that touches views, dialogs or navigation is moved to the UI thread with runOnUiThread.
 * Intents, billing and tracking are called directly. Some methods catch and log parse failures,
 * while others let the JSONException reach the bridge. The activity is the shared state:
 * nativeMetadata replaces its metadata map, which nativeBackToRoot later reads, and
 * nativeEnablePushNotifications stores request data in its permissionsData under a request code.
 */
package com.welvolia.malo.main

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.CalendarContract
import android.provider.Settings
import android.webkit.JavascriptInterface

import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvolia.malo.R
import com.welvolia.malo.core.activities.resetApplicationData
import com.welvolia.malo.core.activities.SystemBar
import com.welvolia.malo.core.files.Files
import com.welvolia.malo.core.utils.Logger
import com.welvolia.malo.fragments.web.WebFragment
import com.welvolia.malo.main.activities.MaloActivity

import dev.fenlario.turbo.errors.HttpError

import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeParseException

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own, so every bridged call reads or changes state through the one activity
 * it was built with.
 */
class WebJavascriptInterface(private val activity: MaloActivity) {

    /**
     * Expects expiresAt as an ISO date-time with offset, accessToken, refreshToken and a boolean
     * enabled. It saves them in encrypted preferences and then either starts the signed-in work or
     * signs out.
     */
    @JavascriptInterface
    fun nativeSendApiToken(payload: String) {
        Logger.i("NativeApp.nativeSendApiToken called")

        // The preference key names come from string resources, so any code that reads these values
        // must resolve the same resources.
        val expiresAtTimestampPrefKey = activity.getString(R.string.preference_api_expires_at_timestamp)
        val expiresAtPrefKey = activity.getString(R.string.preference_api_expires_at)
        val accessTokenPrefKey = activity.getString(R.string.preference_api_access_token)
        val refreshTokenPrefKey = activity.getString(R.string.preference_api_refresh_token)
        val enabledPrefKey = activity.getString(R.string.preference_api_enabled)

        // This parse sits outside the try, so a malformed payload throws to the caller before any
        // preference is touched.
        val json = JSONObject(payload)
        val encryptedSharedPreferences = activity
            .maloApplication()
            .encryptedSharedPreferences()

        encryptedSharedPreferences.edit().apply {
            try {
                // The expiry is stored twice, as epoch milliseconds and as the raw string. Parsing
                // with OffsetDateTime folds the offset into UTC, so +02:00 and Z forms of the same
                // moment give the same number.
                putLong(
                    expiresAtTimestampPrefKey,
                    OffsetDateTime.parse(json.getString("expiresAt")).toInstant().toEpochMilli()
                )
                putString(expiresAtPrefKey, json.getString("expiresAt"))
                putString(accessTokenPrefKey, json.getString("accessToken"))
                putString(refreshTokenPrefKey, json.getString("refreshToken"))
                putBoolean(enabledPrefKey, json.getBoolean("enabled"))
            } catch (e: JSONException) {
                // Any missing or mistyped field makes a getter throw here, and the five token keys
                // are then queued for removal in the same editor.
                Logger.w("Failed to store api token metadata, removing them from shared preferences: $e")

                remove(expiresAtTimestampPrefKey)
                remove(expiresAtPrefKey)
                remove(accessTokenPrefKey)
                remove(refreshTokenPrefKey)
                remove(enabledPrefKey)
            } finally {
                // Running apply in finally commits whichever edit was built, on success or
                // failure. The disk write happens asynchronously.
                apply()
            }
        }

        // The branch depends only on whether accessToken is present, not on whether storing
        // succeeded. For example, a payload of {} queues the removals and then signs out.
        if (json.has("accessToken")) {
            activity.maloApplication().apply {
                consumeAPIToken()
                createDevice()
            }
            MessagingService.checkForPushNotificationsEnabled(activity)
            activity.billingService.queryPurchases()
        } else {
            activity.googleAuthService.signOut()
        }

        // The widget is refreshed on both branches.
        MoodWidget.refresh(activity)
    }

    @JavascriptInterface
    fun nativeShare(payload: String) {
        Logger.i("NativeApp.nativeShare called")

        try {
            val json = JSONObject(payload)
            val intentBuilder = ShareCompat
                .IntentBuilder(activity)
            // The type stays text/plain unless the image was downloaded, saved and attached. A
            // failed download or save therefore still shares the message text.
            var type = "text/plain"

            if (json.has("message"))
                intentBuilder.setText(json.getString("message"))

            if (json.has("thumbnailUrl")) {
                // The download runs on the bridge thread, not the UI thread, and a null result
                // skips the attachment.
                val imageBytes = Files.downloadImage(json.getString("thumbnailUrl"))
                if (imageBytes != null) {
                    try {
                        val file = Files.saveTempFile(activity, imageBytes)
                        intentBuilder.addStream(Files.uriFor(activity, file))
                        type = "image/*"
                    } catch (e: IOException) {
                        Logger.e(activity, e.message.toString())
                    }
                }
            }

            // startChooser is reached even when only the type is set, such as for a payload with
            // neither message nor thumbnailUrl.
            intentBuilder
                .setType(type)
                .startChooser()
        } catch (e: JSONException) {
            Logger.e(activity, "Unable to parse payload: $e")
        }
    }

    @JavascriptInterface
    fun nativeAlert(title: String, message: String) {
        Logger.i("NativeApp.nativeAlert called")

        activity.runOnUiThread {
            val alertDialogBuilder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)

            alertDialogBuilder.setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }

            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
        }
    }

    @JavascriptInterface
    fun nativeAppReview(payload: String) {
        Logger.i("NativeApp.nativeAppReview called")

        // The payload is ignored. Both requestReviewFlow and launchReviewFlow are asynchronous
        // Play tasks, and the second needs the result of the first.
        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()

        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Logger.i("In-app review request successful")

                // A successful task with no result ends the listener quietly.
                val result = task.result ?: return@addOnCompleteListener

                val flow = manager.launchReviewFlow(activity, result)

                flow.addOnCompleteListener {
                    Logger.i("In-app review flow finished")
                }
            } else {
                Logger.e(activity, task.exception.toString())
            }
        }
    }

    @JavascriptInterface
    fun nativeBack(payload: String) {
        Logger.i("NativeApp.nativeBack called")
        activity.runOnUiThread {
            // Navigation must run on the UI thread, so the call is posted there.
            activity.delegate.navigateBack()
        }
    }

    @JavascriptInterface
    @Deprecated("This method is deprecated, use nativeChangeSystemBarColor")
    fun nativeChangeColor(payload: String) {
        Logger.i("NativeApp.nativeChangeColor called")
        // Kept only as an alias, so older page scripts keep working.
        nativeChangeSystemBarColor(payload)
    }

    @JavascriptInterface
    fun nativeChangeSystemBarColor(payload: String) {
        Logger.i("NativeApp.nativeChangeSystemBarColor called")

        try {
            val json = JSONObject(payload)
            // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a small set of color
            // names.
            val color = android.graphics.Color.parseColor(json.getString("color"))
            var component = SystemBar.ALL

            // The component is optional and is upper-cased to match SystemBar names, so "all"
            // becomes ALL. An unknown name is logged and ALL is kept, so the color is still
            // applied to every bar.
            if (json.has("component")) {
                val componentStr = json.getString("component").uppercase()
                try {
                    component = SystemBar.valueOf(componentStr)
                } catch (e: IllegalArgumentException) {
                    Logger.e(activity, "Unable to get system bar from component $componentStr: $e")
                }
            }

            activity.runOnUiThread {
                activity.changeSystemBarColor(color, component)
            }
        } catch (e: JSONException) {
            Logger.e(activity, "Unable to parse payload: $e")
        }
    }

    @JavascriptInterface
    @Deprecated("This method is deprecated, use nativeResetSystemBarColor")
    fun nativeResetColor(payload: String) {
        Logger.i("NativeApp.nativeResetColor called")
        // Kept only as an alias, so older page scripts keep working.
        nativeResetSystemBarColor(payload)
    }

    @JavascriptInterface
    fun nativeResetSystemBarColor(payload: String) {
        Logger.i("NativeApp.nativeResetSystemBarColor called")

        try {
            val json = JSONObject(payload)
            var component = SystemBar.ALL

            // Same component rule as the color change: it is optional, upper-cased, and an unknown
            // name falls back to ALL after logging.
            if (json.has("component")) {
                val componentStr = json.getString("component").uppercase()
                try {
                    component = SystemBar.valueOf(componentStr)
                } catch (e: IllegalArgumentException) {
                    Logger.e(activity, "Unable to get system bar from component $componentStr: $e")
                }
            }

            activity.runOnUiThread {
                activity.resetSystemBarColor(component)
            }
        } catch (e: JSONException) {
            Logger.e(activity, "Unable to parse payload: $e")
        }
    }

    @JavascriptInterface
    fun nativeBackToRoot(payload: String) {
        Logger.i("NativeApp.nativeBackToRoot called")
        activity.runOnUiThread {
            val rootLocation = activity.applicationUrl()

            // dashboard_path comes from the metadata map set by nativeMetadata. The check fails if
            // no metadata with that key has arrived yet.
            if (activity.metadata.containsKey("dashboard_path")) {
                // buildUpon keeps the scheme, host, query and fragment of the application URL and
                // replaces its entire path with dashboard_path.
                val location = Uri.parse(rootLocation).buildUpon()
                    .path(activity.metadata.get("dashboard_path") as String)
                    .build()
                activity.navigate(location)
            } else {
                Logger.w("NativeApp.nativeBackToRoot - no dashboard_path in metadata, fallback to home url")
                activity.delegate.navigate(rootLocation)
            }
        }
    }

    @JavascriptInterface
    fun nativeSubscriptionPurchase(payload: String) {
        Logger.i("NativeApp.nativeSubscriptionPurchase called")

        // There is no try here. A missing productId or redirectionUrl throws before the billing
        // service is called.
        val json = JSONObject(payload)
        val productId = json.getString("productId")
        val redirectionUrl = json.getString("redirectionUrl")

        activity.billingService.process(productId, redirectionUrl)
    }

    @JavascriptInterface
    fun nativeTracking(payload: String) {
        Logger.i("NativeApp.nativeTracking called")

        try {
            val json = JSONObject(payload)
            val event = AdjustEvent(json.getString("event"))

            // Revenue is set only when both price fields are present. The integer cents are
            // divided by 100, so 499 with EUR is tracked as 4.99 EUR.
            if (json.has("priceCents") && json.has("priceCurrencyCode"))
                event.setRevenue(
                    json.getInt("priceCents").toDouble() / 100,
                    json.getString("priceCurrencyCode")
                )
            if (json.has("productId")) event.productId = json.getString("productId")
            if (json.has("purchaseToken")) event.purchaseToken = json.getString("purchaseToken")

            Adjust.trackEvent(event)
        } catch (e: JSONException) {
            Logger.e(activity, "Unable to parse payload: $e")
        }
    }

    @JavascriptInterface
    fun nativeGoTo(payload: String) {
        Logger.i("NativeApp.nativeGoTo called")
    }

    @JavascriptInterface
    fun nativeOpen(payload: String) {
        Logger.i("NativeApp.nativeOpen called")
        // A missing location throws to the caller. The URI is opened by whatever app handles
        // ACTION_VIEW for it.
        val json = JSONObject(payload)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(json.getString("location"))
        activity.startActivity(intent)
    }

    @JavascriptInterface
    fun nativeOpenMails(payload: String) {
        // The payload is ignored. ACTION_MAIN with CATEGORY_APP_EMAIL opens the mail app's main
        // screen rather than a compose screen, and NEW_TASK starts it in its own task.
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_EMAIL)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        activity.startActivity(intent)
    }

    @JavascriptInterface
    fun nativeEnablePushNotifications(payload: String) {
        Logger.i("NativeApp.nativeEnablePushNotifications called")

        // Gson decodes the payload into an untyped map, so any JSON numbers become Double values.
        val permissionData = Gson().fromJson(payload, HashMap::class.java) as HashMap<String, Any?>

        // The runtime POST_NOTIFICATIONS permission exists only from Android 13. On older versions
        // the grant is reported as true right away, with the same data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The data is stored under the same request code passed to requestPermissions, so it
            // can be matched to the permission result that arrives later.
            activity.permissionsData[MaloActivity.PERMISSION_REQUEST_POST_NOTIFICATIONS] = permissionData

            // The flag is stored before the system dialog is shown, so it is set even if the user
            // dismisses the dialog.
            MessagingService.storePushNotificationsAsked(activity.maloApplication(), true)
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                MaloActivity.PERMISSION_REQUEST_POST_NOTIFICATIONS
            )
        } else {
            MessagingService.onRequestPermissionsResult(activity, true, permissionData)
        }
    }

    @JavascriptInterface
    fun nativeOpenSettings(payload: String) {
        // The payload is ignored. The package-name extra makes the settings screen open on this
        // app's notification page.
        activity.startActivity(
            Intent().apply {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(
                    Settings.EXTRA_APP_PACKAGE,
                    activity.applicationContext.packageName
                )
            }
        )
    }

    @JavascriptInterface
    fun nativeRefreshProfile(payload: String) {
        Logger.i("NativeApp.nativeRefreshProfile called")
    }

    @JavascriptInterface
    fun nativeEnterOfferCode(payload: String) {
        Logger.i("NativeApp.nativeEnterOfferCode called")

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/redeem?code=")
        activity.startActivity(intent)
    }

    @JavascriptInterface
    fun nativeMetadata(payload: String) {
        Logger.i("NativeApp.nativeMetadata called")

        // Each call replaces the whole map without merging. A key left out of a later payload,
        // such as dashboard_path, is gone for nativeBackToRoot.
        activity.metadata = Gson().fromJson(
            payload,
            object : TypeToken<HashMap<String, Any>>() {}.type
        )

        // The optional widget key can be "refresh", which refreshes the widget, or absent, which
        // does nothing. Any other value is logged as an error.
        when (activity.metadata.get("widget") as String?) {
            "refresh" -> MoodWidget.refresh(activity)
            null -> return
            else -> Logger.e(activity, "Unable to process ${activity.metadata.get("widget")}")
        }
    }

    @JavascriptInterface
    fun nativeVibrate(payload: String) {
        Logger.i("NativeApp.nativeVibrate called")

        val json = JSONObject(payload)

        // duration is in milliseconds. If no Vibrator service is available, the call does nothing.
        ContextCompat.getSystemService(activity, Vibrator::class.java)?.let {
            it.vibrate(VibrationEffect.createOneShot(json.getLong("duration"), VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    @JavascriptInterface
    fun nativeGoogleAuthentication(payload: String) {
        Logger.i("NativeApp.nativeGoogleAuthentication called")

        // The payload is ignored. The sign-in is handed to the activity's Google auth service.
        activity.googleAuthService.signIn()
    }

    @Deprecated(
        "nativeClearBackStack is deprecated",
        replaceWith = ReplaceWith("configuration.json with replace_root presentation")
    )
    @JavascriptInterface
    fun nativeClearBackStack(payload: String) {
        Logger.w("NativeApp.nativeClearBackStack is deprecated")
    }

    @JavascriptInterface
    fun nativeShowError(payload: String) {
        val json = JSONObject(payload)

        if (json.has("error")) {
            // getString also turns a JSON number into text, so both "404" and 404 give 404 here.
            val error = json.getString("error").toInt()
            val httpError = HttpError.from(error)

            activity.runOnUiThread {
                val destination = activity.delegate.currentNavDestination

                // Only a WebFragment at the current destination receives the error with that
                // destination's location. Any other destination, or a payload without error, leads
                // to no action.
                destination?.fragment?.let { fragment ->
                    if (fragment !is WebFragment) {
                        return@let
                    }
                    fragment.onVisitErrorReceived(
                        activity.delegate.currentNavDestination!!.location,
                        httpError
                    )
                }
            }
        }
    }

    @JavascriptInterface
    fun nativeChangeBaseUrl(payload: String) {
        Logger.i("NativeApp.nativeChangeBaseUrl called")

        val json = JSONObject(payload)
        json.getString("location")

        Logger.i("Unable to change base url in production")
    }

    private fun resetBaseUrlApplicationData(newBaseUrl: String) {
        activity.resetApplicationData(newBaseUrl) { _ ->
            Logger.d("Changed application base url to $newBaseUrl")
        }
    }

    @JavascriptInterface
    fun nativeCreateCalendarEvent(payload: String) {
        try {
            val json = JSONObject(payload)
            // ACTION_INSERT on the events URI opens a calendar app's new-event screen. Only the
            // fields present in the payload are prefilled.
            val calendarEventIntent = Intent(Intent.ACTION_INSERT).apply {
                data = CalendarContract.Events.CONTENT_URI
            }

            if (json.has("startDate")) {
                try {
                    val startAt = json.getString("startDate")
                    // The value is first read as an ISO instant with a Z suffix. If that fails, it
                    // is read as a plain ISO date at UTC midnight. If both fail, a warning is
                    // logged and the begin time is left out.
                    val startAtTimestamp = try {
                        Instant.parse(startAt).toEpochMilli()
                    } catch (dateTime: DateTimeParseException) {
                        LocalDate.parse(startAt).atStartOfDay(ZoneOffset.UTC)
                            .toInstant().toEpochMilli()
                    }

                    calendarEventIntent.putExtra(
                        CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                        startAtTimestamp
                    )
                } catch (parse: DateTimeParseException) {
                    Logger.w("Unable to parse the start date")
                }
            }

            if (json.has("endDate")) {
                try {
                    val endAt = json.getString("endDate")
                    // Same two-step parsing as the start date. Only the begin time or end time
                    // that fails to parse is skipped, and the rest of the event is still filled.
                    val endAtTimestamp = try {
                        Instant.parse(endAt).toEpochMilli()
                    } catch (dateTime: DateTimeParseException) {
                        LocalDate.parse(endAt).atStartOfDay(ZoneOffset.UTC)
                            .toInstant().toEpochMilli()
                    }

                    calendarEventIntent.putExtra(
                        CalendarContract.EXTRA_EVENT_END_TIME,
                        endAtTimestamp
                    )
                } catch (parse: DateTimeParseException) {
                    Logger.w("Unable to parse the end date")
                }
            }

            if (json.has("allDay")) {
                val isAllDay = json.getBoolean("allDay")

                calendarEventIntent.putExtra(
                    CalendarContract.EXTRA_EVENT_ALL_DAY,
                    isAllDay
                )
            }

            if (json.has("title")) {
                calendarEventIntent.putExtra(
                    CalendarContract.Events.TITLE, json.getString("title")
                )
            }

            if (json.has("description")) {
                var description = json.getString("description")

                // The url is added to the description only when a description exists. It goes on a
                // new line as an HTML anchor whose text is the url itself, and a url without a
                // description is dropped.
                if (json.has("url")) {
                    val url = json.getString("url")
                    description += "\n" + "<a href=\"" + url + "\">" + url + "</a>"
                }

                calendarEventIntent.putExtra(
                    CalendarContract.Events.DESCRIPTION, description
                )
            }

            // The event is always marked as free time, so it does not block availability in the
            // calendar.
            calendarEventIntent.putExtra(
                CalendarContract.Events.AVAILABILITY,
                CalendarContract.Events.AVAILABILITY_FREE
            )

            activity.startActivity(calendarEventIntent)
        } catch (e: JSONException) {
            Logger.e(activity, "Unable to parse payload: $e")
        }
    }
}

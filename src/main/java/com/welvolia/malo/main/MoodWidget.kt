/*
 * Draws a home-screen widget whose layout depends on whether the Malo API reports mood answering
 * as enabled. refresh sends a WIDGET_UPDATE broadcast to this provider. onReceive catches it,
 * finds every placed instance of the widget and runs onUpdate on them. onUpdate fetches widgetMood
 * for each id and passes the enabled flag and the Location header to updateAppWidget, which builds
 * RemoteViews whose taps open MaloActivity. Failed or errored requests are only logged, and the
 * widget keeps whatever it last showed.
 */
package com.welvolia.malo.main

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import androidx.core.net.toUri
import com.welvolia.malo.R
import com.welvolia.malo.core.utils.Logger
import com.welvolia.malo.http.api.MaloApiClient
import com.welvolia.malo.main.activities.MaloActivity
import kotlinx.coroutines.runBlocking
import java.io.IOException

/**
 * Implementation of App Widget functionality.
 */
class MoodWidget : AppWidgetProvider() {
    companion object {
        const val WIDGET_UPDATE = "WIDGET_UPDATE"
        /**
         * Uses an explicit broadcast to this class, so any code holding a Context can trigger a
         * redraw.
         */
        fun refresh(context: Context) {
            val intent = Intent(context, MoodWidget::class.java)
            intent.action = WIDGET_UPDATE
            context.sendBroadcast(intent)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // runBlocking holds the calling thread until the suspend call returns. A new client is
            // built inside the loop, so each widget id makes its own request, one after another.
            runBlocking {
                try {
                    val client = MaloApiClient.build(context, MaloApplication.createEncryptedSharedPreferences(context))
                    val response = client.widgetMood()
                    if (response.isSuccessful) {
                        // A missing body counts as enabled. A null Location still draws the
                        // enabled layout, but its answer buttons get no click intents.
                        updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId, enabled = response.body()?.enabled ?: true, response.headers()["Location"])
                    } else {
                        Logger.e(context, "An error raised when updating the mood from the widget")
                    }
                } catch (e: IOException) {
                    Logger.e(context, "Unable to get the mood widget status: $e")
                }

            }
        }
    }

    override fun onEnabled(context: Context) {
    }

    override fun onDisabled(context: Context) {
    }

    override fun onReceive(context: Context?, intent: Intent) {
        // The super call keeps the standard update actions reaching onUpdate; the custom action is
        // handled after it.
        super.onReceive(context, intent)
        if (intent.action == WIDGET_UPDATE) {
            val appWidgetManager = AppWidgetManager.getInstance(context!!.applicationContext)
            val appWidgets = appWidgetManager.getAppWidgetIds(
                ComponentName(context.applicationContext, javaClass)
            )
            // When no instance of the widget is placed, nothing is fetched.
            if (appWidgets != null && appWidgets.isNotEmpty()) {
                onUpdate(context, appWidgetManager, appWidgets)
            }
        }
    }

    internal fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        enabled: Boolean = true,
        location: String?
    ) {
        // Construct the RemoteViews object
        if (enabled) {
            val views = RemoteViews(context.packageName, R.layout.mood_enabled_widget)
            // Each key is sent as the answer_id query parameter of the button bound to the
            // matching view id.
            val answerViewIds = mapOf(
                "answer_d" to R.id.mood_bad,
                "answer_c" to R.id.mood_neutral,
                "answer_b" to R.id.mood_well,
                "answer_a" to R.id.mood_very_well
            )
            answerViewIds.entries.forEach { entry ->
                location?.let {
                    val uri =
                        "malo://in/home?url=${Uri.parse(location).buildUpon().appendQueryParameter("answer_id", entry.key)
                            .build()}"
                    val intent = Intent(context, MaloActivity::class.java)
                    intent.data = intent.toUri(Intent.URI_INTENT_SCHEME).toUri()
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("uri", uri)
                    // Using the view id as the request code keeps the four PendingIntents
                    // distinct. FLAG_UPDATE_CURRENT swaps in the new uri extra on each refresh.
                    views.setOnClickPendingIntent(
                        entry.value,
                        PendingIntent.getActivity(
                            context, entry.value, intent, PendingIntent.FLAG_UPDATE_CURRENT or
                                    PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                }
            }
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } else {
            // The disabled layout has a single tap target that opens MaloActivity with no uri
            // extra, under the fixed request code 1.
            val views = RemoteViews(context.packageName, R.layout.mood_disabled_widget)
            val intent = Intent(context, MaloActivity::class.java)
            intent.data = intent.toUri(Intent.URI_INTENT_SCHEME).toUri()
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            views.setOnClickPendingIntent(
                R.id.mood_waiting,
                PendingIntent.getActivity(
                    context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or
                            PendingIntent.FLAG_IMMUTABLE
                )
            )
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}

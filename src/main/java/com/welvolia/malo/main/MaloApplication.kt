/*
 * Holds the app-wide API work queue and the encrypted preferences, both created in onCreate.
 * onCreate also starts the queue's run loop on an IO coroutine. postApi adds Runnables to that
 * queue, and createDevice, consumeAPIToken and GoogleAuthService use it to make backend calls off
 * the main thread. Each backend method first checks that an API token is stored. Inside its
 * Runnable, it then blocks on the suspending call and only logs failures, so callers get no result
 * back.
 */
package com.welvolia.malo.main

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.welvolia.malo.BuildConfig
import com.welvolia.malo.R
import com.welvolia.malo.core.utils.Logger
import com.welvolia.malo.http.ApiBlockingQueue
import com.welvolia.malo.http.api.MaloApiClient
import com.welvolia.malo.http.model.DeviceModel
import com.welvolia.malo.main.activities.MaloActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.IOException

class MaloApplication : Application() {
    /**
     * These lateinit fields are set in onCreate, and reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var apiBlockingQueue: ApiBlockingQueue
    private lateinit var encryptedSharedPreferences: SharedPreferences
    /**
     * The activity field is not set in this class, so it must be assigned elsewhere before it is
     * read.
     */
    lateinit var activity: MaloActivity

    override fun onCreate() {
        super.onCreate()
        // prepare api blocking queue
        apiBlockingQueue = ApiBlockingQueue(this)
        // prepare encrypted shared preferences
        encryptedSharedPreferences = createEncryptedSharedPreferences(this)
        // launch api run
        GlobalScope.launch(Dispatchers.IO) {
            // Running on Dispatchers.IO keeps whatever blocking the queue loop does off the main
            // thread.
            apiBlockingQueue.run()
        }
    }

    /**
     * Check if the shared preferences has a api token
     */
    fun hasApiToken(): Boolean {
        // This checks only that the key is present, so a stored empty value still counts as a
        // token.
        return encryptedSharedPreferences().contains(getString(R.string.preference_api_access_token))
    }

    /**
     * Register this device's notification token with the backend
     */
    fun createDevice() {
        if (!hasApiToken()) {
            Log.i("", "No API token stored in shared preferences")
            return
        }
        this.postApi {
            runBlocking {
                try {
                    // If no notifications token is stored, the elvis returns from runBlocking
                    // before any request is built.
                    val notificationsToken = this@MaloApplication.encryptedSharedPreferences().getString(
                        getString(R.string.preference_notifications_token),
                        null
                    ) ?: return@runBlocking

                    val data = DeviceModel(notificationsToken, "android")

                    val apiService = MaloApiClient.build(this@MaloApplication)
                    val response =
                        apiService.createDevice(data)
                    if (!response.isSuccessful) {
                        Logger.e(
                            this@MaloApplication,
                            "Unable to store device with FCM token: ${response.code()} - ${response.errorBody()}"
                        )
                    }
                } catch (e: IOException) {
                    Logger.e(this@MaloApplication, "Unable to create subscription: $e")
                }
            }
        }
    }

    /**
     * Consume the current api token
     */
    fun consumeAPIToken() {
        if (!hasApiToken()) {
            Log.i("", "No API token stored in shared preferences")
            return
        }
        this.postApi {
            runBlocking {
                try {
                    val apiService = MaloApiClient.build(this@MaloApplication)
                    val response =
                        apiService.authTokensConsume()
                    if (!response.isSuccessful) {
                        Logger.e(
                            this@MaloApplication,
                            "Unable to consume API token: ${response.code()} - ${response.errorBody()}"
                        )
                    }
                } catch (e: IOException) {
                    Logger.e(this@MaloApplication, "Unable to create subscription: $e")
                }
            }
        }
    }

    /**
     * Post api runnable
     */
    fun postApi(runnable: Runnable) {
        // This call only enqueues the Runnable. The work runs later on the loop started in
        // onCreate.
        apiBlockingQueue.add(runnable)
    }

    fun encryptedSharedPreferences(): SharedPreferences {
        return encryptedSharedPreferences
    }

    companion object {
        /**
         * Prepare and return encrypted shared preferences
         */
        fun createEncryptedSharedPreferences(context: Context): SharedPreferences {
            // The master key is kept in the Android Keystore. Preference keys are encrypted with
            // deterministic AES256_SIV so that lookups by name still work, and values use
            // AES256_GCM.
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            return EncryptedSharedPreferences.create(
                context,
                context.getString(R.string.preference_name),
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }

        /**
         * Returns the base-URL preference, or BuildConfig.BASE_URL when it is not set.
         */
        fun applicationUrl(context: Context): String {
            // The !! relies on getString returning the non-null BuildConfig.BASE_URL default when
            // the key is absent.
            return PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.preference_application_base_url),
                BuildConfig.BASE_URL
            )!!
        }
    }
}

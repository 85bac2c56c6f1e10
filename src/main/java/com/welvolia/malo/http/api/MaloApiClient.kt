/*
 * Supplies the app's API client. Every request carries the stored WebView cookie for the base URL
 * and, when one is saved, a bearer token. Session cookies from each response are written back to
 * the shared CookieManager, so later requests reuse them. The companion build functions create the
 * client and return a MaloApiService proxy backed by it.
 */
package com.welvolia.malo.http.api

import android.content.Context
import android.content.SharedPreferences
import com.welvolia.malo.R
import com.welvolia.malo.http.BaseClient
import com.welvolia.malo.main.MaloApplication
import okhttp3.Request
import okhttp3.Response

class MaloApiClient(context: Context, sharedPreferences: SharedPreferences, baseUrl: String?) : BaseClient(context, baseUrl) {
    /**
     * Read once at construction, so a token saved later is only sent by a client built afterwards.
     */
    private var token: String? = sharedPreferences.getString(context.getString(R.string.preference_api_access_token), null)

    override fun onRequestBuilder(requestBuilder: Request.Builder) {
        cookieManager.getCookie(applicationBaseUrl)?.let { cookie ->
            requestBuilder.addHeader("Cookie", cookie)
        }
        token?.let {
            requestBuilder.addHeader("Authorization", "Bearer $it")
        }
    }

    override fun onResponse(response: Response) {
        response.headers("Set-Cookie").let { cookies ->
            if (cookies.isNotEmpty()) {
                cookies.forEach {
                    // Only Set-Cookie values containing "_session_id" are stored; other cookies in
                    // the same response are ignored.
                    if (it.contains("_session_id")) {
                        cookieManager.setCookie(applicationBaseUrl, it)
                    }
                }
            }
        }
    }

    override fun buildUrl(baseUrl: String): String {
        // Uses applicationBaseUrl rather than the parameter. For base B the root is "B/v1/", so
        // "auth/devices" resolves to B/v1/auth/devices.
        return "$applicationBaseUrl/v1/"
    }

    companion object {
        fun build(maloApplication: MaloApplication): MaloApiService {
            return build(maloApplication, maloApplication.encryptedSharedPreferences(), null)
        }

        fun build(maloApplication: MaloApplication, baseUrl: String? = null): MaloApiService {
            return build(maloApplication, maloApplication.encryptedSharedPreferences(), baseUrl)
        }

        fun build(context: Context, sharedPreferences: SharedPreferences, baseUrl: String? = null): MaloApiService {
            return MaloApiClient(context, sharedPreferences, baseUrl)
                .buildRetrofit()
                .create(MaloApiService::class.java)
        }
    }

}

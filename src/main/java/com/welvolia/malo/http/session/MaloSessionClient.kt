/*
 * Builds a Retrofit MaloSessionService whose requests go to the application's "/ui/" path and
 * carry the stored cookie for applicationBaseUrl. Responses get no extra handling.
 */
package com.welvolia.malo.http.session

import android.content.Context

import com.welvolia.malo.http.BaseClient
import com.welvolia.malo.main.MaloApplication

import java.io.IOException

import okhttp3.Request
import okhttp3.Response

class MaloSessionClient(context: Context, baseUrl: String?) : BaseClient(context, baseUrl) {

    companion object {
        @Throws(IOException::class)
        fun build(maloApplication: MaloApplication): MaloSessionService {
            return build(maloApplication, null)
        }

        @Throws(IOException::class)
        fun build(context: Context, baseUrl: String? = null): MaloSessionService {
            return MaloSessionClient(context, baseUrl).buildRetrofit().create(MaloSessionService::class.java)
        }
    }

    /**
     * The passed baseUrl is not used; every service built here targets applicationBaseUrl followed
     * by "/ui/".
     */
    override fun buildUrl(baseUrl: String): String {
        return applicationBaseUrl + "/ui/"
    }

    override fun onResponse(response: Response) {}

    /**
     * When cookieManager has no cookie for applicationBaseUrl, the request is sent without a
     * Cookie header.
     */
    override fun onRequestBuilder(requestBuilder: Request.Builder) {
        cookieManager.getCookie(applicationBaseUrl)?.let{ cookie ->
            requestBuilder.addHeader("Cookie", cookie)
        }
    }
}

/*
 * Builds a Retrofit instance whose OkHttp client passes every request and response through
 * subclass hooks. The base URL comes from the constructor argument or, when that is null or empty,
 * from the application. Subclasses turn that URL into the Retrofit root with buildUrl, add headers
 * in onRequestBuilder and read responses in onResponse.
 */
package com.welvolia.malo.http

import android.content.Context
import android.webkit.CookieManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.welvolia.malo.core.userAgent
import com.welvolia.malo.core.utils.Logger
import com.welvolia.malo.main.MaloApplication
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

abstract class BaseClient(context: Context, baseUrl: String? = null) {
    protected val cookieManager: CookieManager = CookieManager.getInstance()
    protected var applicationBaseUrl: String? = null
    abstract fun buildUrl(baseUrl: String) : String
    abstract fun onRequestBuilder(requestBuilder: Request.Builder)
    abstract fun onResponse(response: Response)

    init {
        // takeIf yields null for both null and "", so either one falls back to the application
        // URL.
        applicationBaseUrl = baseUrl.takeIf { !it.isNullOrEmpty() } ?: MaloApplication.applicationUrl(context)
    }

    protected fun buildRetrofit(): Retrofit {
        val okHttpBuilder = OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)

        val gson: Gson = GsonBuilder()
            .setLenient()
            .create()

        // Runs on each call. User-Agent is set first, and header() replaces any earlier value; the
        // subclass hook may then add more headers before the request proceeds.
        okHttpBuilder.addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .apply {
                    header("User-Agent", userAgent())
                    onRequestBuilder(this)
                }
                .build()

            Logger.d("Processing API request ${request.url}")

            val response = chain.proceed(request).apply {
                onResponse(this)
            }

            return@addInterceptor response
        }

        return Retrofit.Builder()
            .baseUrl(buildUrl(applicationBaseUrl!!))
            .client(okHttpBuilder.build())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }
}

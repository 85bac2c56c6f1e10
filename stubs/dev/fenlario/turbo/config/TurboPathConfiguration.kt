// Stand-in for the Turbo navigation library (dev.fenlario.turbo), written from the app's calls.
package dev.fenlario.turbo.config

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rules mapping location paths to properties, e.g. the "uri" of the destination that shows them.
 * JSON form: {"settings": {}, "rules": [{"patterns": ["regex", ...], "properties": {...}}, ...]}.
 */
class TurboPathConfiguration(private val context: Context) {

    data class Location(val assetFilePath: String? = null, val remoteFileUrl: String? = null)

    private class Rule(val patterns: List<Regex>, val properties: Map<String, Any?>)

    private var rules: List<Rule> = emptyList()

    /**
     * Reads the asset file at once, then fetches the remote file off the main thread; the remote
     * rules replace the asset ones when they arrive and parse. Failures are only logged.
     */
    fun load(location: Location) {
        location.assetFilePath?.let { path ->
            runCatching { parse(context.assets.open(path).bufferedReader().use { it.readText() }) }
                .onSuccess { rules = it }
                .onFailure { Log.e(TAG, "Unable to read path configuration asset $path", it) }
        }
        location.remoteFileUrl?.let(::fetch)
    }

    /**
     * The properties of every rule with a pattern found in the location's path; later rules
     * override earlier ones.
     */
    fun properties(location: String): Map<String, Any?> {
        val path = Uri.parse(location).path.orEmpty()
        val properties = mutableMapOf<String, Any?>()
        rules.filter { rule -> rule.patterns.any { it.containsMatchIn(path) } }
            .forEach { properties.putAll(it.properties) }
        return properties
    }

    private fun fetch(url: String) {
        val request = runCatching { Request.Builder().url(url).build() }.getOrElse {
            Log.e(TAG, "Invalid path configuration url $url", it)
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "Unable to fetch path configuration from $url", e)
            }

            override fun onResponse(call: Call, response: Response) {
                runCatching {
                    response.use {
                        check(it.isSuccessful) { "HTTP ${it.code}" }
                        parse(it.body!!.string())
                    }
                }.onSuccess { remoteRules ->
                    Handler(Looper.getMainLooper()).post { rules = remoteRules }
                }.onFailure {
                    Log.w(TAG, "Unusable path configuration from $url", it)
                }
            }
        })
    }

    private fun parse(json: String): List<Rule> {
        val rules = JSONObject(json).getJSONArray("rules")
        return List(rules.length()) { i ->
            val rule = rules.getJSONObject(i)
            val properties = rule.optJSONObject("properties") ?: JSONObject()
            Rule(
                patterns = rule.getJSONArray("patterns").strings().map(::Regex),
                properties = properties.keys().asSequence().associateWith { properties.get(it) }
            )
        }
    }

    private fun JSONArray.strings() = List(length()) { getString(it) }

    companion object {
        private const val TAG = "TurboPathConfiguration"
        private val client = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()
    }
}

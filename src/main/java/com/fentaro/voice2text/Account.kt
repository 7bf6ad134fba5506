/*
 * Calls the summary backend over HTTP as the signed-in account. The session token and the cached
 * account JSON both live in the private "account" preferences. root picks the base URL, and a
 * voice2text.api system property overrides it, which the tests' backend helper sets. call builds
 * one request per use, adds the bearer token when one is stored, and turns the reply into a
 * JSONObject or an ApiError.
 */
package com.fentaro.voice2text

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Client of the summary backend for the signed-in account. Signing in is not part of this code:
 *  the session token and the account the backend last described are read from the preferences. */
object Account {
    /** An HTTP error from the backend: its status and the server's message. */
    class ApiError(val code: Int, message: String) : Exception(message)

    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences("account", Context.MODE_PRIVATE)

    /** The API root: API_URL less its last segment, unless the voice2text.api property names another. */
    private fun root(): String =
        System.getProperty("voice2text.api") ?: BuildConfig.API_URL.substringBeforeLast('/')

    /**
     * A missing token and a blank one both count as signed out.
     */
    fun isSignedIn(ctx: Context): Boolean = !p(ctx).getString("token", null).isNullOrBlank()

    /** The account as the backend last described it, e.g. {"quota":{"plan":"free"}}; null if none. */
    fun cachedMe(ctx: Context): JSONObject? =
        p(ctx).getString("me", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Sends [body] as JSON to root + [path] and returns the JSON reply; ApiError on a non-2xx status. */
    fun call(ctx: Context, method: String, path: String, body: JSONObject? = null, readMs: Int = 30000): JSONObject {
        // root() is read on every call, so setting the property takes effect on the next request.
        // For an API_URL ending in /api/summarize, the root ends in /api and [path] is appended to
        // it.
        val c = URL(root() + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15000
            c.readTimeout = readMs
            c.setRequestProperty("Accept", "application/json")
            // With no stored token the request goes out without an Authorization header.
            p(ctx).getString("token", null)?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status. For a 4xx or 5xx
            // reply HttpURLConnection throws from inputStream and keeps the body in errorStream,
            // hence the branch. A null errorStream reads as "".
            val code = c.responseCode
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (code !in 200..299) {
                // The message prefers the JSON "error" field, then the raw body, then "HTTP
                // <code>". A 402 with body {"error":"quota"} gives ApiError(402, "quota"). A
                // non-JSON body is used as it stands. A 500 with an empty body gives "HTTP 500".
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw ApiError(code, msg?.ifBlank { null } ?: text.ifBlank { "HTTP $code" })
            }
            // A 2xx reply that is empty or not a JSON object throws JSONException here, not
            // ApiError.
            return JSONObject(text)
        } finally {
            // Runs on both the return path and the throw path, so the connection is always
            // released.
            c.disconnect()
        }
    }
}

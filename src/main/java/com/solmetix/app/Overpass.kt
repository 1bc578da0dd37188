/*
 * Posts an Overpass query to a list of servers and returns the first valid parsed JSON reply. The
 * server that answered is remembered so later queries start there. A non-blank OVERPASS_URL
 * setting replaces the built-in list. Any failure moves on to the next server, and only after
 * every server fails does it throw, keeping the last error as the cause.
 */
package com.solmetix.app

import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Shared OpenStreetMap Overpass caller with mirror failover. Tries each server
 * in turn, starting with the last one that answered, and throws a friendly
 * error only if all fail.
 */
object Overpass {
    /**
     * This is a getter, so the setting is read again on every access, including each loop step.
     */
    private val SERVERS get() = setting("OVERPASS_URL", "").let { if (it.isNotBlank()) listOf(it) else listOf(
        "https://overpass-api.de/api/interpreter",
        "https://maps.mail.ru/osm/tools/overpass/api/interpreter",
        "https://overpass.private.coffee/api/interpreter"
    ) }
    @Volatile private var preferred = 0
    /**
     * Each query derives a copy of this client with its own read timeout.
     */
    private val base = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).build()

    fun query(q: String, readTimeoutSec: Long = 40): JSONObject {
        val http = base.newBuilder().readTimeout(readTimeoutSec, TimeUnit.SECONDS).build()
        var lastErr: Exception? = null
        val start = preferred
        for (k in SERVERS.indices) {
            // Rotates from preferred. With 3 servers and preferred 2, the order is 2, 0, 1.
            val i = (start + k) % SERVERS.size
            try {
                val req = Request.Builder().url(SERVERS[i])
                    .header("User-Agent", "SolmeTix/1.0 (truck navigation app)")
                    .post(FormBody.Builder().add("data", q).build()).build()
                http.newCall(req).execute().use { resp ->
                    val t = resp.body?.string() ?: ""
                    // A body that does not start with a brace, such as an error page, counts as a
                    // failure.
                    if (!resp.isSuccessful || !t.trimStart().startsWith("{"))
                        throw IllegalStateException("Overpass ${resp.code}")
                    val json = JSONObject(t)
                    val remark = json.optString("remark")
                    // A reply can succeed at the HTTP level yet report a runtime error in remark,
                    // so it is treated as a failure and the next server is tried.
                    if (remark.contains("runtime error", ignoreCase = true))
                        throw IllegalStateException(remark)
                    // Only a fully valid reply updates preferred.
                    preferred = i
                    return json
                }
            } catch (e: Exception) { lastErr = e }
        }
        throw IllegalStateException("OpenStreetMap place servers are busy. Try again in a minute.", lastErr)
    }
}

package com.solmetix.app

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * [RowStore] backed by the community server's HTTP API, used for both
 * writes and lookups by place or bounding box.
 */
class WorkerStore(private val baseUrl: String) : RowStore {

    /**
     * execute() blocks for up to these timeouts, so every call here must run off the main thread.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json".toMediaType()

    /**
     * On a 4xx response with an "error" message, that message is thrown so
     * the caller can show why the row was rejected; otherwise a generic
     * connection message is thrown.
     */
    override fun insert(table: String, row: JSONObject) {
        val req = Request.Builder()
            .url("$baseUrl/api/add/$table")
            .post(row.toString().toRequestBody(jsonType))
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                val detail = runCatching {
                    // An unreadable or non-JSON error body gives null here, which falls through to
                    // the generic message.
                    JSONObject(resp.body?.string().orEmpty()).optString("error")
                }.getOrNull()
                throw IllegalStateException(
                    detail?.takeIf { it.isNotBlank() && resp.code in 400..499 }
                        ?: "Couldn't send (${resp.code}). Check your connection.",
                )
            }
        }
    }

    override fun byPlaces(
        table: String,
        placeIds: Collection<String>,
        sinceMs: Long,
        select: String,
    ): List<JSONObject> = placeIds.distinct().chunked(250).flatMap { chunk ->
        val body = JSONObject().put("ids", JSONArray(chunk)).put("since", sinceMs)
        val req = Request.Builder()
            .url("$baseUrl/api/by-places/$table")
            .post(body.toString().toRequestBody(jsonType))
            .build()
        fetch(req)
    }

    override fun inBox(table: String, box: Box, sinceMs: Long): List<JSONObject> {
        val url = "$baseUrl/api/in-box/$table".toHttpUrl().newBuilder()
            .addQueryParameter("s", box.south.toString())
            .addQueryParameter("w", box.west.toString())
            .addQueryParameter("n", box.north.toString())
            .addQueryParameter("e", box.east.toString())
            .addQueryParameter("since", sinceMs.toString())
            .build()
        return fetch(Request.Builder().url(url).get().build())
    }

    // Runs the request and parses the response body as a JSON array of rows;
    // a non-2xx response is reported with its status code.
    private fun fetch(req: Request): List<JSONObject> {
        // Network failures surface as IOException from execute(), not as the status error below.
        return http.newCall(req).execute().use {
            if (!it.isSuccessful) {
                error("Community server error (${it.code})")
            }
            // An empty body is not a valid array and throws JSONException, as does any element
            // that isn't an object.
            val arr = JSONArray(it.body?.string().orEmpty())
            (0 until arr.length()).map { i -> arr.getJSONObject(i) }
        }
    }
}

/*
 * Sends rows to, and reads rows from, PostgREST-style REST endpoints under baseUrl using one
 * shared OkHttp client. insert posts one JSON row, while byPlaces and inBox turn place ids or a
 * bounding box into query filters. Both read paths end in fetch, which parses the reply as a JSON
 * array of objects. Every request gets its key headers from req, and a non-2xx status becomes an
 * IllegalStateException through error().
 */
package com.solmetix.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal Supabase (PostgREST) REST client: insert a row, and read rows scoped to
 * a set of place ids or to a bounding box. Failures throw IllegalStateException
 * with a short human message.
 */
class SupabaseStore(private val baseUrl: String, private val key: String) : RowStore {

    /**
     * A single client serves every call; a connect over 10 s or a read stall over 20 s makes
     * execute throw IOException.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * insert and fetch both build their requests here, so both send the same key headers.
     */
    private fun req(url: HttpUrl): Request.Builder {
        val b = Request.Builder().url(url).header("apikey", key)
        // A JWT-format key (eyJ…) also goes in the Bearer header; other keys are
        // sent as apikey only.
        if (key.startsWith("eyJ")) b.header("Authorization", "Bearer $key")
        return b
    }

    @Throws(IOException::class)
    override fun insert(table: String, row: JSONObject) {
        // return=minimal asks the server not to send back the inserted row; only the status code
        // is checked.
        val request = req(
            "$baseUrl/rest/v1/$table".toHttpUrl(),
        ).header("Prefer", "return=minimal")
            .post(row.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response on the success path and when error() throws.
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                error("Couldn't send (${resp.code}). Check your connection.")
            }
        }
    }

    override fun byPlaces(
        table: String,
        placeIds: Collection<String>,
        sinceMs: Long,
        select: String,
    ): List<JSONObject> {
        // Chunk the ids to keep the IN() list short.
        return placeIds.distinct().chunked(60).flatMap { chunk ->
            val inList = chunk.joinToString(",") { "\"${it.replace("\"", "")}\"" }
            val filters = buildMap {
                put("place_id", "in.($inList)")
                // A sinceMs of zero or less applies no time filter.
                if (sinceMs > 0) put("created_at", "gte.${Community.iso(sinceMs)}")
            }
            get(table, columns(table, select), filters)
        }
    }

    override fun inBox(
        table: String,
        box: Box,
        sinceMs: Long,
    ): List<JSONObject> {
        // The repeated lat and lon parameters act as inclusive ranges that must all match. The box
        // query is one request that returns at most the 500 newest rows.
        val url = "$baseUrl/rest/v1/$table".toHttpUrl().newBuilder()
            .addQueryParameter("select", columns(table, "*"))
            .addQueryParameter("lat", "gte.${box.south}")
            .addQueryParameter("lat", "lte.${box.north}")
            .addQueryParameter("lon", "gte.${box.west}")
            .addQueryParameter("lon", "lte.${box.east}")
            .let { if (sinceMs > 0) it.addQueryParameter("created_at", "gte.${Community.iso(sinceMs)}") else it }
            .addQueryParameter("order", "created_at.desc")
            .addQueryParameter("limit", "500")
            .build()
        return fetch(url)
    }

    /** Explicit column list per table for a "*" select; any other select is used as given. */
    private fun columns(table: String, select: String): String =
        if (select != "*") select else COLUMNS[table] ?: "*"

    /**
     * Each call returns at most 1000 rows, so byPlaces can return up to 1000 rows per chunk.
     */
    private fun get(table: String, select: String, filters: Map<String, String>): List<JSONObject> {
        val builder = "$baseUrl/rest/v1/$table".toHttpUrl().newBuilder()
            .addQueryParameter("select", select)
        filters.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        val url = builder
            .addQueryParameter("order", "created_at.desc")
            .addQueryParameter("limit", "1000")
            .build()
        return fetch(url)
    }

    private fun fetch(url: HttpUrl): List<JSONObject> {
        val text = http.newCall(req(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) error("Community server error (${resp.code})")
            resp.body?.string().orEmpty()
        }
        // JSONArray throws a JSONException if the body is not an array, and getJSONObject throws
        // if any element is not an object.
        val arr = JSONArray(text)
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    companion object {
        /**
         * A table missing from this map falls back to "*" in columns.
         */
        private val COLUMNS = mapOf(
            "reports" to
                "place_id,kind,value,lat,lon,created_at",
            "fuel_prices" to
                "place_id,place_name,lat,lon,diesel,def,created_at",
            "reviews" to
                "place_id,place_name,stars,comment,driver,created_at",
            "hazards" to
                "type,lat,lon,created_at",
            "places" to
                "id,name,category,lat,lon,notes,created_at",
        )
    }
}

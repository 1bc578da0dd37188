package com.solmetix.app

import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON-file RowStore. Each table is a single file in the data dir
 * ("[{row},{row},…]") rewritten under a lock. A query reads and filters the
 * whole file; an insert also drops rows older than the retention window,
 * except for the "reviews" and "places" tables.
 */
class LocalStore(private val dir: File) : RowStore {

    private val lock = Any()

    private fun file(table: String) = File(dir, "$table.json")

    private fun read(table: String): MutableList<JSONObject> {
        val f = file(table)
        if (!f.exists()) return mutableListOf()
        // An unreadable file counts as empty, so the next insert overwrites whatever it held.
        val arr = runCatching { JSONArray(f.readText()) }.getOrElse { JSONArray() }
        return MutableList(arr.length()) { arr.getJSONObject(it) }
    }

    @Throws(IOException::class, JSONException::class)
    override fun insert(table: String, row: JSONObject) = synchronized(lock) {
        dir.mkdirs()
        val now = System.currentTimeMillis()
        // Roll off rows older than 30 days, except in the reviews and places tables,
        // which are kept indefinitely.
        val durable = table == "reviews" || table == "places"
        val rows = read(table).filter {
            // 2592000000 is 30 × 86,400,000 ms. A row without at_ms reads as 0, so it is always
            // dropped here.
            durable || now - it.optLong("at_ms") < 2592000000L
        }.toMutableList()
        // The row is copied through its JSON text, so the caller's object is left unchanged. at_ms
        // and created_at replace any values the caller supplied.
        rows.add(JSONObject(row.toString()).put("at_ms", now).put("created_at", Community.iso(now)))
        file(table).writeText(JSONArray(rows).toString())
    }

    override fun byPlaces(
        table: String,
        placeIds: Collection<String>,
        sinceMs: Long,
        select: String,
    ): List<JSONObject> {
        val ids = placeIds.toHashSet()
        // Only the file read is under the lock; filtering runs outside it.
        return synchronized(lock) { read(table) }.filter {
            it.optString("place_id") in ids && it.optLong("at_ms") >= sinceMs
        }
    }

    override fun inBox(table: String, box: Box, sinceMs: Long): List<JSONObject> =
        synchronized(lock) { read(table) }.filter {
            box.contains(LatLng(it.optDouble("lat"), it.optDouble("lon"))) &&
                it.optLong("at_ms") >= sinceMs
        }
}

package com.solmetix.app

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Persistence seam for server-side rows. Rows are JSON objects; each call
 * asks only for the rows it needs.
 */
interface RowStore {
    /** Append one row to [table]. Transport failures surface as exceptions. */
    @Throws(IOException::class, JSONException::class)
    fun insert(table: String, row: JSONObject)

    /** Rows with at least one id in [placeIds], newer than [sinceMs]. */
    fun byPlaces(table: String, placeIds: Collection<String>, sinceMs: Long, select: String = "*"): List<JSONObject>

    /** Rows inside [box], newer than [sinceMs]. */
    fun inBox(table: String, box: Box, sinceMs: Long): List<JSONObject>
}

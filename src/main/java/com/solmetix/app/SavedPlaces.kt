/*
 * Keeps the saved stops as one JSON array string under the key "list" in the private
 * "saved_places" preferences. Every call re-reads the whole list through all, and save and remove
 * rewrite the whole list through write. The list is kept newest first. find and save treat two
 * places as the same stop when their ids match or when Geo.meters between their locations is under
 * 30.0.
 */
package com.solmetix.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Saved places — a small local list, persisted as JSON. */
object SavedPlaces {
    private const val PREFS = "saved_places"

    fun all(ctx: Context): List<SavedPlace> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("list", null) ?: return emptyList()
        // Unparseable stored text gives an empty list instead of throwing, and array entries that
        // are not objects are dropped.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // A missing or unknown "cat" name makes valueOf throw, so the entry falls back to
            // Category.PLACE.
            SavedPlace(
                o.optString("name"), o.optString("address"),
                LatLng(o.optDouble("lat"), o.optDouble("lon")),
                o.optString("id"),
                runCatching { Category.valueOf(o.optString("cat")) }.getOrDefault(Category.PLACE)
            )
        }
    }

    private fun write(ctx: Context, list: List<SavedPlace>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject()
                .put("name", it.name).put("address", it.address)
                .put("lat", it.location.latitude).put("lon", it.location.longitude)
                .put("id", it.placeId).put("cat", it.category.name))
        }
        // apply() updates the in-memory preferences at once, so an all() right after a write
        // already sees the new list.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("list", arr.toString()).apply()
    }

    /**
     * The first match in stored order wins, which is the most recently saved one.
     */
    fun find(ctx: Context, p: Poi): SavedPlace? =
        all(ctx).firstOrNull { it.placeId == p.id || Geo.meters(it.location, p.location) < 30.0 }

    fun save(ctx: Context, p: Poi, name: String) {
        // The old entry is dropped before the new one goes to the front, so saving again renames
        // or moves a stop instead of duplicating it. For example, a pin 10 m from a saved stop
        // replaces that stop.
        val list = all(ctx).filterNot { it.placeId == p.id || Geo.meters(it.location, p.location) < 30.0 }
        write(ctx, listOf(SavedPlace(name, p.address, p.location, p.id, p.category)) + list)
    }

    /**
     * This relies on data-class equality, so every field must match and all equal duplicates are
     * removed.
     */
    fun remove(ctx: Context, s: SavedPlace) =
        write(ctx, all(ctx).filterNot { it == s })
}

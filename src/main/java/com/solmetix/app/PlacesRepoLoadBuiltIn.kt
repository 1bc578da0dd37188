/*
 * Loads places from the gzipped JSON asset into builtIn and sets dataDate from its generated
 * field; an unreadable asset gives an empty index and date.
 */
package com.solmetix.app

import java.util.zip.GZIPInputStream

import org.json.JSONObject

fun PlacesRepo.loadBuiltIn(): PlacesRepo.PlaceIndex {
    val root = runCatching {
        ctx.assets.open("truck_places.dat").use { GZIPInputStream(it).bufferedReader().readText() }
    }.getOrNull()?.let(::JSONObject)
    dataDate = root?.optString("generated") ?: ""
    val idx = PlacesRepo.PlaceIndex(root?.let { PlacesRepo.parse(it) } ?: emptyList())
    builtIn = idx
    return idx
}

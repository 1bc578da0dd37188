/*
 * Loads road weight-limit records from a gzipped JSON asset, groups them by sign position into
 * 0.25-degree grid cells, and answers box and route queries from those cells. inBox and onRoute
 * return empty lists until load has finished. The map is published once through a volatile field,
 * and the mutex makes concurrent first callers parse the asset only once.
 */
package com.solmetix.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlin.math.abs
import kotlin.math.floor

object RoadLimits {
    private const val ASSET = "road_limits.dat"
    private const val CELL = 0.25
    /**
     * Packs the row and column cell indices into one Long. For example, lat 40.1 and lon -74.3
     * give rows 160 and -298, so the key is 16000000 - 298 = 15999702.
     */
    private fun key(lat: Double, lon: Double): Long =
        Math.floor(lat / CELL).toLong() * 100000 + Math.floor(lon / CELL).toLong()

    @Volatile
    private var cells: Map<Long, List<RoadLimit>>? = null
    var count: Int = 0
        private set

    private val lock = Mutex()

    suspend fun load(ctx: Context): Map<Long, List<RoadLimit>> {
        cells?.let { return it }
        return lock.withLock {
            cells ?: withContext(Dispatchers.Default) {
                val text = runCatching {
                    ctx.assets.open(ASSET).use { raw ->
                        GZIPInputStream(raw).bufferedReader().readText()
                    }
                }.getOrNull()
                // A missing or unreadable asset leaves text null and caches an empty map, so later
                // calls don't retry. Malformed JSON throws out of load and leaves cells null.
                val items = text?.let { parse(JSONObject(it)) } ?: emptyList()
                count = items.size
                items.groupBy { key(it.sign.latitude, it.sign.longitude) }
                    .also { cells = it }
            }
        }
    }

    fun parse(root: JSONObject): List<RoadLimit> {
        val arr = root.optJSONArray("items") ?: JSONArray()
        // Entries that aren't objects are dropped. An absent "w" leaves weightLbs and label null,
        // an absent "k" shows the sign, and absent "h" and "t" default to 0.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val line = o.optString("g").takeIf { it.isNotEmpty() }
                ?.let { Geo.decodePolyline(it, 5) } ?: emptyList()
            RoadLimit(
                sign = LatLng(o.optDouble("a"), o.optDouble("o")),
                weightLbs = if (o.has("w")) o.optInt("w") else null,
                label = o.optInt("w").takeIf { o.has("w") }?.let { tons(it) },
                seasonal = o.optString("s").takeIf { it.isNotEmpty() },
                hazmat = o.optInt("h", 0),
                name = o.optString("n"),
                line = line,
                showSign = o.optInt("k", 1) == 1,
                trucks = o.optInt("t", 0)
            )
        }
    }

    // official-sign style: 20000 lb -> "10 TONS", 12200 -> "6.1 TONS"
    fun tons(lbs: Int): String {
        // Rounds to tenths before formatting, so 19950 lb is 9.975, becomes 10.0, and prints as 10
        // TONS.
        val t = Math.round(lbs / 2000.0 * 10) / 10.0
        val whole = kotlin.math.round(t)
        val figure = if (abs(t - whole) < 0.05) "${whole.toLong()}" else "%.1f".format(Locale.US, t)
        return "$figure TONS"
    }

    fun inBox(box: Box): List<RoadLimit> {
        val c = cells ?: return emptyList()
        val out = ArrayList<RoadLimit>()
        var lat = floor(box.south / CELL) * CELL
        while (lat <= box.north) {
            var lon = floor(box.west / CELL) * CELL
            while (lon <= box.east) {
                // Looks up by the cell centre so that floor can't slip into a neighbouring cell
                // through rounding of the stepped lat and lon.
                c[key(lat + CELL / 2, lon + CELL / 2)]?.forEach {
                    if (box.contains(it.sign)) out.add(it)
                }
                lon += CELL
            }
            lat += CELL
        }
        return out
    }

    // Limits that block this truck and whose posted span lies along the route:
    // both ends of the span must be within 25 m of the route line.
    // Returns nothing while the limits aren't loaded.
    fun onRoute(route: TruckRoute, truck: TruckProfile): List<RoadLimit> {
        val c = cells ?: return emptyList()
        // Samples the route about every 2000 m plus its final point, which must exist. It collects
        // each sample's 3x3 block of cells so nearby cells are searched too, and the set keeps
        // each cell only once.
        val keys = HashSet<Long>()
        (Geo.thin(route.points, 2000.0) + route.points.last()).forEach { p ->
            for (dy in -1..1) for (dx in -1..1)
                keys.add(key(p.latitude + dy * CELL, p.longitude + dx * CELL))
        }
        return keys.flatMap { c[it] ?: emptyList() }.filter { l ->
            l.blocks(truck) && l.line.size >= 2 &&
                route.geometry.project(l.line.first()).offRouteM < 25 &&
                route.geometry.project(l.line.last()).offRouteM < 25
        }
    }
}

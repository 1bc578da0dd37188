package com.solmetix.app

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Crowd layer, dead simple on purpose: community rows live in ONE place and only
 * the data plumbing behind [RowStore] changes as it grows.
 *
 *  1. **Local file** (default) -- works now, zero setup, fully private.
 *  2. **Supabase REST** -- set [SUPABASE_URL] / [SUPABASE_KEY] (below) and every
 *     driver's status/price/review/hazard/place syncs to one shared pool.
 *  3. **Worker** -- set [WORKER_URL] and all rows go through that endpoint.
 *
 * To wire a backend: make one table / endpoint per row kind (`reports`,
 * `fuel_prices`, `reviews`, `hazards`, `places`) and flip the constants below.
 */
class Community(ctx: Context) {

    /**
     * Worker wins over Supabase, and Supabase is used only when both URL and key are set;
     * otherwise rows stay in a local file.
     */
    private val store: RowStore =
        when {
            WORKER_URL.isNotBlank()                             -> WorkerStore(WORKER_URL)
            SUPABASE_URL.isNotBlank() && SUPABASE_KEY.isNotBlank() ->
                SupabaseStore(SUPABASE_URL, SUPABASE_KEY)
            else -> LocalStore(File(ctx.filesDir, "community"))
        }

    private val prefs = ctx.getSharedPreferences("community", Context.MODE_PRIVATE)
    /**
     * The id is created once and persisted, so every row from this install carries the same device
     * value.
     */
    val deviceId: String = prefs.getString("device", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device", it).apply() }

    val shared: Boolean
        get() = store !is LocalStore

    /** Driver name shown on reviews (blank = "Driver"). */
    var driverName: String
        get() = prefs.getString("driverName", "") ?: ""
        set(v) { prefs.edit().putString("driverName", v.trim().take(30)).apply() }

    /** Report what you SEE at a place -- [kind]/[value] come from [choicesFor]. */
    suspend fun addStatus(place: Poi, kind: String, value: String): Unit = io {
        store.insert("reports", JSONObject()
            .put("place_id", place.id).put("kind", kind).put("value", value)
            .put("lat", place.location.latitude).put("lon", place.location.longitude)
            .put("device", deviceId))
    }

    /** Latest status per kind for the given places, expiring per [freshFor]
     *  so yesterday's jam stops nagging you. */
    suspend fun statuses(placeIds: Collection<String>): Map<String, List<StatusReport>> = io {
        // An empty id set returns without touching the store.
        if (placeIds.isEmpty()) return@io emptyMap<String, List<StatusReport>>()
        val since = System.currentTimeMillis() - STATUS_FRESH_MS
        // The store query uses the widest window (6h) and the filter below narrows per kind, so
        // weigh statuses drop out after 3h while the rest last 6h. Rows whose time parses to 0
        // never pass.
        store.byPlaces("reports", placeIds, since)
            .map { StatusReport(it.optString("place_id"), it.optString("kind"),
                it.optString("value"), at(it)) }
            .filter { System.currentTimeMillis() - it.atMs <= freshFor(it.kind) }
            .groupBy { it.placeId }
            .mapValues { (_, rs) -> rs.sortedByDescending { r -> r.atMs }.distinctBy { r -> r.kind } }
    }

    suspend fun addPrice(place: Poi, diesel: Double, def: Double?): Unit = io {
        val row = JSONObject().put("place_id", place.id).put("place_name", place.name)
            .put("lat", place.location.latitude).put("lon", place.location.longitude)
            .put("diesel", diesel)
        // def is left out when null, and the reader's has/isNull check then maps it back to null.
        def?.let { row.put("def", it) }
        store.insert("fuel_prices", row.put("device", deviceId))
    }

    /** Latest community price per place (most recent report wins), last week only. */
    suspend fun prices(placeIds: Collection<String>): Map<String, FuelPrice> = io {
        if (placeIds.isEmpty()) return@io emptyMap<String, FuelPrice>()
        val since = System.currentTimeMillis() - PRICE_FRESH_MS
        store.byPlaces("fuel_prices", placeIds, since)
            .map { FuelPrice(it.optString("place_id"), it.optDouble("diesel"),
                if (it.has("def") && !it.isNull("def")) it.optDouble("def") else null,
                at(it)) }
            .filter { !it.diesel.isNaN() }
            .groupBy { it.placeId }
            .mapValues { (_, rs) -> rs.maxBy { r -> r.atMs } }
    }

    // --- TRUCKER REVIEWS -------------------------------------------------------

    /** A driver review: 1-5 stars + short comment. */
    suspend fun addReview(place: Poi, stars: Int, comment: String): Unit = io {
        // Stars are clamped, so 0 is stored as 1 and 9 as 5.
        store.insert("reviews", JSONObject().put("place_id", place.id)
            .put("place_name", place.name).put("stars", stars.coerceIn(1, 5))
            .put("comment", comment.trim().take(800))
            .put("driver", driverName.ifBlank { "Driver" })
            .put("device", deviceId))
    }

    suspend fun reviews(placeId: String): List<Review> = io {
        // since 0L returns the place's full review history, newest first.
        store.byPlaces("reviews", listOf(placeId), 0L)
            .map { Review(it.optString("place_id"), it.optInt("stars"),
                it.optString("comment"), it.optString("driver", "Driver"), at(it)) }
            .sortedByDescending { it.atMs }
    }

    /** Review aggregates per place -> avg 1-5 + count, one fetch. */
    suspend fun ratings(placeIds: Collection<String>): Map<String, Rating> = io {
        if (placeIds.isEmpty()) return@io emptyMap<String, Rating>()
        // Only the two needed columns are requested, and since 0L covers every review ever
        // written.
        store.byPlaces("reviews", placeIds, 0L, "place_id,stars")
            .groupBy { it.optString("place_id") }
            .mapValues { (_, rs) -> Rating(rs.map { it.optInt("stars") }.average(), rs.size) }
    }

    // --- LIVE HAZARDS ------------------------------------------------------------

    /** One-tap road report -- [type] is a stable key. */
    suspend fun addHazard(type: String, where: LatLng): Unit = io {
        store.insert("hazards", JSONObject().put("type", type)
            .put("lat", where.latitude).put("lon", where.longitude).put("device", deviceId))
    }

    /** Fresh (<3h) hazard pins inside the viewport. */
    suspend fun hazards(box: Box): List<Hazard> = io {
        val since = System.currentTimeMillis() - HAZARD_FRESH_MS
        store.inBox("hazards", box, since)
            .map { Hazard(it.optString("type"),
                LatLng(it.optDouble("lat"), it.optDouble("lon")), at(it)) }
    }

    // --- CONTRIBUTED PINS --------------------------------------------------------

    /** A driver-added stop, private cat scale, truck yard -- stored with the other rows. */
    suspend fun addPlace(name: String, cat: Category, where: LatLng, notes: String): Unit = io {
        // The id is made on the device; addedPlaces later exposes it as "user:" plus this id.
        store.insert("places", JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("name", name.trim().take(80)).put("category", cat.name)
            .put("lat", where.latitude).put("lon", where.longitude)
            .put("notes", notes.trim().take(300)).put("device", deviceId))
    }

    /** Community-contributed pins inside the viewport, as normal [Poi]s (ids
     *  prefixed with "user:"). Rows with an unknown category are skipped. */
    suspend fun addedPlaces(box: Box): List<Poi> = io {
        store.inBox("places", box, 0L).mapNotNull { o ->
            val cat = runCatching { Category.valueOf(o.optString("category")) }.getOrNull()
                ?: return@mapNotNull null
            Poi("user:" + o.optString("id"), o.optString("name").ifBlank { cat.label },
                o.optString("notes"), LatLng(o.optDouble("lat"), o.optDouble("lon")),
                cat, addedByDriver = true)
        }
    }

    /**
     * Every store call runs on the IO dispatcher, so callers may suspend from the main thread.
     */
    private suspend fun <T> io(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { block() }

    /** Epoch millis from a store row: `at_ms` when present, else the ISO
     *  `created_at` string. */
    private fun at(row: JSONObject): Long = if (row.has("at_ms"))
        /**
         * at_ms takes priority; created_at falls back to parseIso, which gives 0 when unparseable.
         */
        row.optLong("at_ms") else parseIso(row.optString("created_at"))

    companion object {
        // 6 h = 21,600,000 ms.
        const val STATUS_FRESH_MS = 6 * 60 * 60_000L   // any status: 6h
        const val WEIGH_FRESH_MS = 3 * 60 * 60_000L    // weigh status: 3h

        /** Smart vocabulary per place type: weigh stations get weigh statuses, stops
         *  get parking statuses, everything else gets open/closed. */
        fun choicesFor(cat: Category): List<Pair<String, String>> = when (cat) {
            Category.WEIGH_STATION ->
                listOf("weigh" to "Open", "weigh" to "Closed", "weigh" to "Open - bypass working", "weigh" to "Open - all trucks in")
            Category.TRUCK_STOP, Category.REST_AREA, Category.PARKING ->
                listOf("parking" to "Lots of parking", "parking" to "Some parking", "parking" to "Parking full")
            Category.DIESEL ->
                listOf("fuel" to "Diesel available", "fuel" to "Diesel out", "fuel" to "Long line")
            Category.CAT_SCALE ->
                listOf("scale" to "Scale working", "scale" to "Scale down")
            else -> listOf("open" to "Open", "open" to "Closed")
        }

        /** Built-in per-kind freshness window. */
        fun freshFor(kind: String) =
            if (kind == "weigh") WEIGH_FRESH_MS else STATUS_FRESH_MS
        // 7 days = 604,800,000 ms.
        const val PRICE_FRESH_MS = 7 * 24 * 60 * 60_000L  // a week
        const val HAZARD_FRESH_MS = 3 * 60 * 60_000L  // road reports die in 3h
        /** One formatter per thread -- SimpleDateFormat is not thread-safe. */
        private val ISO = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue() = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
        }
        /** epoch-ms -> ISO-8601 UTC. */
        fun iso(ms: Long): String = ISO.get()!!.format(Date(ms))

        /** ISO-8601 timestamp -> epoch-ms. Accepts `T` or a space between date and
         *  time, optional fractional seconds and an optional `Z`, "+00" or "+00:00"
         *  offset; a missing zone is read as UTC. Unparseable input gives 0. */
        fun parseIso(s: String): Long {
            // find() rather than a full match, so leading or trailing text around the timestamp is
            // ignored.
            val m = Regex("""(\d{4}-\d\d-\d\d)[T ](\d\d:\d\d:\d\d)(\.\d+)?(Z|[+-]\d\d(:?\d\d)?)?""")
                .find(s) ?: return 0L
            // The date and time are re-joined with "T" and a literal "Z" so the one UTC formatter
            // parses both the "T" and space forms; the real zone is applied afterwards.
            val dt = ISO.get()!!.parse(m.groupValues[1] + "T" + m.groupValues[2] + "Z")
                ?: return 0L
            var ms = dt.time
            // Fraction digits are cut or padded to exactly three, so ".5" adds 500 ms and
            // ".123456" adds 123 ms; any further precision is dropped.
            ms += m.groupValues[3].drop(1).take(3).padEnd(3, '0').toIntOrNull() ?: 0
            val tz = m.groupValues[4]
            if (tz.isNotEmpty() && tz != "Z") {
                val sign = if (tz[0] == '-') -1 else 1
                val digits = tz.drop(1).replace(":", "")
                val offH = digits.take(2).toIntOrNull() ?: 0
                val offM = digits.drop(2).take(2).toIntOrNull() ?: 0
                // The offset is subtracted to reach UTC, e.g. "10:00:00+05:30" gives digits
                // "0530", 5 h 30 min, so the result is 04:30:00 UTC.
                ms -= sign * (offH * 3_600_000L + offM * 60_000L)
            }
            return ms
        }
    }
}

// --- publish config -------------------------------------------------------
// Only ONE backend is ever active (priority: WORKER > SUPABASE > local).
private val WORKER_URL get() = setting("SERVER_URL", BuildConfig.SERVER_URL)
private val SUPABASE_URL get() = setting("SUPABASE_URL", BuildConfig.SUPABASE_URL)  // e.g. "https://xyz.supabase.co"
private val SUPABASE_KEY get() = setting("SUPABASE_KEY", BuildConfig.SUPABASE_KEY)  // Legacy COMMUNITY key only - never service_role

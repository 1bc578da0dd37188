/*
 * Answers truck place lookups from two sources: the built-in index produced by loadBuiltIn, and
 * places pulled from Overpass for an area, kept in the live map with their own PlaceIndex. Every
 * public query first calls load(). Built-in and live results are then combined with
 * mergedWithLive, where a live entry replaces a built-in one with the same id. nearby and
 * searchByName also overlay community additions when a community source is present. Live fetches
 * go through refreshArea, which parses Overpass JSON with classify and toPoi, collapses duplicates
 * with merge, and rebuilds liveIndex under the live lock.
 */
package com.solmetix.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Truck-relevant places: built-in dataset (asset) + OSM Overpass live pull
 * for the visible area. Categories relevant to a truck only.
 */
class PlacesRepo(
    internal val ctx: Context,
    /**
     * Shared place additions (null when not available). Additions are
     * overlaid at query time in nearby()/searchByName().
     */
    internal val community: Community? = null,
) {
    /** Live-fetched places by id; also the lock guarding [liveAreas]. */
    internal val live = LinkedHashMap<String, Poi>()
    /** Centers of areas already fetched live. */
    internal val liveAreas = mutableListOf<LatLng>()

    /** Built-in PlaceIndex cache. */
    @Volatile internal var builtIn: PlaceIndex? = null
    /** Index over the live-fetched places. */
    @Volatile internal var liveIndex: PlaceIndex? = null
    /**
     * Upstream snapshot date baked into the asset, "" if the file carries none.
     */
    var dataDate = ""
        internal set
    /**
     * Stays zero until load() has finished once, since it reads the cached index rather than
     * loading it.
     */
    val builtInCount: Int get() = builtIn?.size ?: 0

    private val loadLock = Mutex()   // concurrent load() = double-parse bursts
    /**
     * Double-checked: the unlocked read returns the cached index without suspending, and the
     * second check inside the mutex lets callers queued behind the first load reuse its result
     * instead of parsing again.
     */
    suspend fun load(): PlaceIndex = builtIn ?: loadLock.withLock {
        // Parsing runs on the Default dispatcher, and builtIn is written before the lock is
        // released, so later callers take the fast path.
        builtIn ?: withContext(Dispatchers.Default) { loadBuiltIn().also { builtIn = it } }
    }

    /** Found ∪ live (live wins by id). */
    internal fun mergedWithLive(builtin: List<Poi>, refreshed: List<Poi>): List<Poi> {
        // When nothing live is given, the built-in list itself is returned, with no copy.
        if (refreshed.isEmpty()) return builtin
        val byId = LinkedHashMap<String, Poi>()
        builtin.forEach { byId[it.id] = it }
        // Putting an existing key keeps its original position, so a replaced place stays where the
        // built-in one was and only new live ids are appended. For example, built-in [a, b] with
        // live [b', c] gives [a, b', c].
        refreshed.forEach { byId[it.id] = it }   // live data wins by id
        return byId.values.toList()
    }

    /**
     * Places near a location. Fast path = built-in index; if the area has
     * zero fuel/parking and wasn't fetched nearby before, do heavier live fetch.
     * Site additions overlay last.
     */
    suspend fun nearby(center: LatLng, chip: Category): List<Poi> {
        val index = load()
        // Both indexes are queried with the same 40 km radius, so the merge only compares places
        // in this circle.
        val builtInNearby = index.near(center, NEARBY_M)
        val refreshedNearby = liveIndex?.near(center, NEARBY_M).orEmpty()
        var local = mergedWithLive(builtInNearby, refreshedNearby)
        // A live fetch is considered only when no fuel or parkable place is present; other
        // categories alone do not prevent it.
        val hasFuelOrParking = local.any { it.category.fuel || it.category.canPark }
        // An area counts as covered when any earlier fetch center lies within 20 km, so a fetch at
        // a point 15 km away suppresses a new one. The list is read under the same lock fetchArea
        // writes it under.
        val liveCovered = synchronized(live) { liveAreas.any { Geo.meters(it, center) < 20_000.0 } }
        if (!hasFuelOrParking && !liveCovered) {
            // A network or parse failure yields an empty list, so nearby still returns the
            // built-in results.
            val refreshed = runCatching { refreshArea(center) }.getOrDefault(emptyList())
            local = mergedWithLive(local, refreshed)
        }
        // Additions are appended without id merging. A failing or absent community source
        // contributes nothing.
        val added = runCatching {
            community?.addedPlaces(Box.around(center, NEARBY_M))
        }.getOrNull().orEmpty()
        val overlaid = if (added.isEmpty()) local else local + added
        // Filtering uses matches, so a PARKING chip also returns any category that can park and a
        // DIESEL chip any fuel category. Results are sorted nearest first.
        return overlaid
            .filter { poi -> matches(poi, chip) }
            .sortedBy { Geo.meters(center, it.location) }
    }

    /**
     * Name search across the built-in set + live cache + site additions.
     * Words match by prefix so partial typing finds things ("love" → Love's).
     * Additions are fetched for a 300 km box around [near], only when given.
     */
    suspend fun searchByName(
        query: String,
        near: LatLng?,
        limit: Int = 15,
    ): List<Poi> {
        // The query is normalized with the same searchWords rules applied to names, so case and
        // apostrophes do not affect matching.
        val words = searchWords(query)
        if (words.isEmpty()) return emptyList()   // punctuation-only query
        val index = load()
        // Reads the live index without the lock. fetchArea swaps the field whole, so this sees
        // either the old set or the new one.
        val refreshedAll = liveIndex?.all.orEmpty()
        // With no near point, no additions are fetched and distance plays no part in ordering.
        val added = near?.let {
            runCatching { community?.addedPlaces(Box.around(it, 300_000.0)) }.getOrNull()
        }.orEmpty()
        // Ranking scores name and brand only: 10,000 if every query word prefixes a name or brand
        // word, 5,000 if the first query word prefixes the first name word, and 1,000 for fuel or
        // parking places. Ties go to the nearer place. For "love" against a fuel place named
        // "Love's Travel Stop", the score is 16,000. A place matched only through its address
        // scores at most 1,000.
        return withContext(Dispatchers.Default) {
        (mergedWithLive(index.all, refreshedAll) + added)
            .filter { poi ->
                nameMatches(poi, words)
            }
            .sortedWith(
                compareByDescending<Poi> { poi ->
                    val nameW = searchWords(poi.name + " " + (poi.brand ?: ""))
                    (if (words.all { w -> nameW.any { it.startsWith(w) } }) 10_000 else 0) +
                        (if (nameW.firstOrNull()?.startsWith(words.first()) == true) 5_000 else 0) +
                        if (poi.category.fuel || poi.category.canPark) 1_000 else 0
                }.thenBy { poi ->
                    near?.let { Geo.meters(it, poi.location) } ?: 0.0
                }
            )
            .take(limit)
        }
    }

    /**
     * Link a place to the nearest built-in POI of the same category (any fuel
     * POI for fuel) within 300 m. No match → returned untouched.
     */
    suspend fun resolve(place: Poi): Poi {
        // Generic places are never linked, whatever lies nearby.
        if (place.category == Category.PLACE) return place
        val index = load()
        // Candidates come from the built-in index only, not the live cache; among those within 300
        // m, the closest wins.
        return index.near(place.location, 300.0)
            .filter { it.category == place.category ||
                      (it.category.fuel && place.category.fuel) }
            .minByOrNull { Geo.meters(it.location, place.location) }
            ?: place
    }

    /**
     * Live POIs around a point from Overpass. The fetched places are kept in
     * `live` and the area in `liveAreas`.
     */
    suspend fun refreshArea(center: LatLng, radiusM: Double = NEARBY_M): List<Poi> {
        // The network call and parse run on the IO dispatcher. Failures inside fetchArea give an
        // empty list rather than an exception.
        return withContext(Dispatchers.IO) { fetchArea(center, radiusM) }
    }

    /** Places along a route matching any of [chips]. */
    suspend fun alongRoute(
        route: TruckRoute,
        chips: Collection<Category>,
        fromM: Double = 0.0,
        toM: Double = route.geometry.totalM,
    ): List<Poi> {
        // A place is kept when it matches at least one chip, with the same category widening as in
        // nearby.
        return allAlongRoute(route, fromM, toM)
            .filter { p -> chips.any { matches(p, it) } }
    }

    /** All POIs within the route corridor between [fromM] and [toM]. */
    suspend fun allAlongRoute(
        route: TruckRoute,
        fromM: Double = 0.0,
        toM: Double = route.geometry.totalM,
    ): List<Poi> {
        // The index is loaded here, then passed to the four-argument overload, which does the
        // corridor work on the Default dispatcher.
        val index = load()
        // The extension (PlacesRepoAllAlongRoute.kt) sets alongM, offRouteM and routeIndex.
        return withContext(Dispatchers.Default) { allAlongRoute(route, fromM, toM, index) }
    }

    // ---- fetch + parse ------------------------------------------------------

    private fun fetchArea(center: LatLng, radiusM: Double): List<Poi> {
        // The bbox string is ordered south, west, north, east, the order Overpass expects.
        val box = Box.around(center, radiusM)
        // A failed request returns before anything is recorded, so the area is not marked as
        // fetched and a later nearby call may try it again. A parse failure, by contrast, still
        // records the area with no places.
        val json = runCatching {
            Overpass.query(query("${box.south},${box.west},${box.north},${box.east}"))
        }.getOrElse { return emptyList() }
        val pois = runCatching { parse(json) }.getOrDefault(emptyList<Poi>())
        // The live map is written and the index rebuilt from it under one lock, so an older index
        // never replaces a newer one; readers see the index swapped in whole.
        synchronized(live) {
            pois.forEach { live[it.id] = it }; liveAreas += center
            // The index is rebuilt from every live place so far, not just this fetch, so earlier
            // areas stay searchable.
            liveIndex = PlaceIndex(live.values.toList())
        }
        return pois
    }

    /** Equirectangular approximation, good enough over short distances. */
    internal fun quickMeters(a: LatLng, b: LatLng): Double {
        val dy = (a.latitude - b.latitude) * 111_320.0
        val dx = (a.longitude - b.longitude) * 111_320.0 * cos(Math.toRadians(a.latitude))
        return sqrt(dx * dx + dy * dy)
    }

    companion object {
        private const val ASSET = "truck_places.dat"
        /**
         * These are route corridor widths chosen by maxOffRoute: weigh stations must be within 350
         * m of the route, other places within 3 km.
         */
        const val MAX_OFF_ROUTE_M = 3000.0
        /**
         * Radius for nearby queries and for the default live fetch area.
         */
        const val NEARBY_M = 40000.0
        const val WEIGH_OFF_ROUTE_M = 350.0

        /**
         * Brand names accepted for plain fuel stations, used both in the Overpass brand regex and,
         * lower-cased, in classify.
         */
        private val CHAINS = listOf(
            "Pilot", "Flying J", "Love's", "TA", "TA Express", "Petro", "Petro Stopping Centers",
            "TravelCenters of America", "Sapp Bros.", "Road Ranger", "Bosselman", "AMBEST", "Roady's",
            "Buc-ee's", "Kwik Trip", "Kwik Star", "QuikTrip", "Maverik", "Casey's", "Town Pump", "Iowa 80",
        )
        private val TRUCK_STOP_WORDS = Regex(
            "travel (center|centre|plaza|stop)|truck ?stop|truck plaza|travel ?center|service plaza|auto ?truck plaza",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Brands that turn a fuel station into a TRUCK_STOP. A brand in CHAINS but not here, such
         * as Casey's, stays DIESEL unless the words match TRUCK_STOP_WORDS.
         */
        private val BIG_CHAINS = setOf(
            "pilot", "flying j", "love's", "ta", "ta express", "petro", "petro stopping centers",
            "travelcenters of america", "sapp bros.", "road ranger", "bosselman", "ambest", "roady's", "iowa 80",
        )
        /**
         * Matches "cat" only as a whole word, so a weighbridge named "Cat Scale" becomes CAT_SCALE
         * while "catering" does not match.
         */
        private val CAT_WORDS = Regex("\\bcat\\b|cat scale", RegexOption.IGNORE_CASE)
        /**
         * hgv values that count as truck-capable. Any other value, including an absent tag, does
         * not.
         */
        private val HGV_OK = setOf("yes", "designated", "only")
        private val CHAINS_LOWER = CHAINS.map { it.lowercase(Locale.US) }.toSet()

        /** Overpass QL for truck-relevant places inside [area] (a bbox). */
        fun query(area: String, timeoutSec: Int = 25): String {
            // Dots are escaped so brands such as "Sapp Bros." match literally inside the anchored
            // regex.
            val brands = CHAINS.joinToString("|") { it.replace(".", "\\.") }
            val parts = listOf(
                "[\"amenity\"=\"fuel\"][\"hgv\"]",
                "[\"amenity\"=\"fuel\"][\"fuel:HGV_diesel\"]",
                "[\"amenity\"=\"fuel\"][\"brand\"~\"^(" + brands + ")\$\"]",
                "[\"highway\"=\"services\"]",
                "[\"highway\"=\"rest_area\"]",
                "[\"highway\"=\"weigh_station\"]",
                "[\"amenity\"=\"weighbridge\"]",
                "[\"amenity\"=\"parking\"][\"hgv\"]",
                "[\"amenity\"=\"car_wash\"][\"hgv\"]",
                "[\"shop\"=\"truck_repair\"]",
            )
            // Each filter becomes its own nwr statement over the same bbox, all unioned in
            // parentheses. "out center" gives ways and relations a center point, which parse reads
            // when lat/lon are absent.
            return "[out:json][timeout:$timeoutSec];(" +
                parts.joinToString("") { "nwr($area)$it;" } +
                ");out center tags;"
        }

        /** Overpass JSON → merged POIs. Elements without tags, position or category are skipped. */
        fun parse(json: JSONObject): List<Poi> {
            val arr = json.optJSONArray("elements") ?: return emptyList()
            val out = ArrayList<Poi>(arr.length())
            for (i in 0 until arr.length()) {
                val e = arr.getJSONObject(i)
                val tags = e.optJSONObject("tags") ?: continue
                val center = e.optJSONObject("center")
                // Nodes carry lat/lon directly. Ways and relations fall back to center, and an
                // element with neither is skipped.
                val lat = if (e.has("lat")) e.optDouble("lat") else center?.optDouble("lat") ?: continue
                val lon = if (e.has("lon")) e.optDouble("lon") else center?.optDouble("lon") ?: continue
                val cat = classify(tags) ?: continue
                // The id joins the type's first letter to the number, so way 123 becomes
                // "osm:w123". This keeps a node and a way with the same number distinct and lets
                // merge rank ways.
                val id = "osm:" + e.optString("type").take(1) + e.optLong("id")
                out += toPoi(id, LatLng(lat, lon), cat, tags)
            }
            // Duplicates within this one response are collapsed before the places reach the live
            // map.
            return merge(out)
        }

        fun classify(t: JSONObject): Category? {
            val amenity = t.optString("amenity")
            val highway = t.optString("highway")
            val words = t.optString("name") + " " + t.optString("brand") + " " + t.optString("operator")
            val hgv = t.optString("hgv") in HGV_OK
            // Services, rest areas and weigh stations are classified by highway alone, so the
            // truck-capability filter below does not apply to them.
            if (highway !in setOf("services", "rest_area", "weigh_station")) {
                when (amenity) {
                    // plain fuel stations count only if truck-capable or a known chain
                    "fuel" -> if (!hgv && t.optString("fuel:HGV_diesel") != "yes" &&
                        t.optString("brand").lowercase(Locale.US) !in CHAINS_LOWER) return null
                    "parking", "car_wash" -> if (!hgv) return null
                }
            }
            // Branch order settles mixed tags: weighbridge is checked before highway, and highway
            // before amenity. An element tagged both highway=services and amenity=fuel therefore
            // becomes TRUCK_STOP.
            return when {
                amenity == "weighbridge" ->
                    if (CAT_WORDS.containsMatchIn(words)) Category.CAT_SCALE else Category.WEIGH_STATION
                highway == "weigh_station" -> Category.WEIGH_STATION
                highway == "rest_area" -> Category.REST_AREA
                highway == "services" -> Category.TRUCK_STOP
                amenity == "fuel" -> {
                    val brand = t.optString("brand").lowercase(Locale.US)
                    // A fuel station branded "Pilot" becomes TRUCK_STOP. An hgv=yes station with
                    // no big-chain brand becomes DIESEL unless its name, brand or operator
                    // contains words like "truck stop".
                    if (brand in BIG_CHAINS || TRUCK_STOP_WORDS.containsMatchIn(words)) Category.TRUCK_STOP
                    else Category.DIESEL
                }
                amenity == "parking" -> Category.PARKING
                amenity == "car_wash" -> Category.WASH
                t.optString("shop") == "truck_repair" -> Category.REPAIR
                else -> null
            }
        }

        private fun toPoi(id: String, loc: LatLng, cat: Category, t: JSONObject): Poi {
            /** First non-blank value among [keys]. */
            fun tag(vararg keys: String): String? =
                keys.firstNotNullOfOrNull { k -> t.optString(k).takeIf { it.isNotBlank() } }

            // General capacity is used only for PARKING places; elsewhere only capacity:hgv
            // counts.
            val spots = tag("capacity:hgv")?.toIntOrNull()
                ?: if (cat == Category.PARKING) tag("capacity")?.toIntOrNull() else null
            val amenities = buildList {
                if (tag("shower") == "yes") add("Showers")
                if (tag("toilets") == "yes") add("Restrooms")
                if (tag("fuel:HGV_diesel") == "yes") add("Truck diesel lanes")
                if (tag("fuel:adblue") == "yes") add("DEF")
                if (tag("internet_access") in setOf("wlan", "yes", "wifi")) add("Wi-Fi")
                if (tag("atm") == "yes") add("ATM")
                if (tag("drinking_water") == "yes") add("Water")
            }
            val street = listOfNotNull(tag("addr:housenumber"), tag("addr:street")).joinToString(" ")
            // Blank parts are dropped, so a place with only a city gets just that city, without
            // stray commas.
            val address = listOf(street, tag("addr:city") ?: "", tag("addr:state") ?: "")
                .filter { it.isNotBlank() }
                .joinToString(", ")
            val brand = tag("brand")
            // The name falls back to the brand, then to a category label, so the result is never
            // blank.
            val name = tag("name") ?: brand ?: when (cat) {
                Category.WEIGH_STATION -> "Weigh station"
                Category.REST_AREA -> "Rest area"
                Category.PARKING -> "Truck parking"
                Category.CAT_SCALE -> "CAT Scale"
                Category.REPAIR -> "Truck repair"
                Category.WASH -> "Truck wash"
                Category.DIESEL -> "Diesel"
                else -> "Truck stop"
            }
            return Poi(id, name, address, loc, cat, brand, amenities, tag("opening_hours"),
                tag("phone", "contact:phone"), tag("website", "contact:website"), spots)
        }

        /**
         * Collapses duplicates (node + way of the same stop, fuel station inside a
         * truck stop, truck parking of a stop/rest area). Better-ranked entries are
         * kept and filled in from their twins.
         */
        internal fun merge(all: List<Poi>): List<Poi> {
            // Lower rank is better. A branded truck stop mapped as a way sorts first, then other
            // branded truck stops, unbranded ones, rest areas, and everything else.
            fun rank(p: Poi): Int = when {
                p.id.startsWith("osm:w") && p.category == Category.TRUCK_STOP && p.brand != null -> 0
                p.category == Category.TRUCK_STOP && p.brand != null -> 1
                p.category == Category.TRUCK_STOP -> 2
                p.category == Category.REST_AREA -> 3
                else -> 4
            }
            fun key(cy: Long, cx: Long): Long = (cy shl 32) + cx

            // Sorting by rank then id makes the best entry of each cluster the one kept, with a
            // stable order among equal ranks.
            val sorted = all.sortedWith(compareBy({ rank(it) }, { it.id }))
            val kept = ArrayList<Poi>()
            val grid = HashMap<Long, MutableList<Int>>()
            for (p in sorted) {
                val fuelish = p.category.fuel
                // Cells are 0.005° (about 556 m north-south). The 3×3 neighbourhood searched below
                // reaches one full cell beyond p's own.
                val cy = floor(p.location.latitude / 0.005).toLong()
                val cx = floor(p.location.longitude / 0.005).toLong()
                var twinIdx = -1
                search@ for (dy in -1L..1L) {
                    for (dx in -1L..1L) {
                        for (ki in grid[key(cy + dy, cx + dx)].orEmpty()) {
                            val k = kept[ki]
                            val d = Geo.meters(k.location, p.location)
                            // Twin rules: any two fuel places within 300 m; parking within 250 m
                            // of a kept truck stop or rest area; otherwise the same category
                            // within 120 m with an equal brand or equal name. The first twin found
                            // wins.
                            val twin = when {
                                fuelish && k.category.fuel -> d < 300.0
                                p.category == Category.PARKING &&
                                    (k.category == Category.TRUCK_STOP || k.category == Category.REST_AREA) -> d < 250.0
                                p.category == k.category -> d < 120.0 && (p.brand == k.brand || p.name == k.name)
                                else -> false
                            }
                            if (twin) {
                                twinIdx = ki
                                break@search
                            }
                        }
                    }
                }
                if (twinIdx < 0) {
                    kept += p
                    // Only kept places are added to the grid, so a folded duplicate never becomes
                    // a target for later places.
                    grid.getOrPut(key(cy, cx)) { ArrayList() }.add(kept.size - 1)
                } else {
                    val k = kept[twinIdx]
                    // Two fuel twins stay TRUCK_STOP if either was one and otherwise become
                    // DIESEL. In other cases the kept category stands, so parking folded into a
                    // rest area leaves a REST_AREA.
                    val category = if (fuelish && k.category.fuel) {
                        if (k.category != Category.TRUCK_STOP && p.category != Category.TRUCK_STOP) Category.DIESEL
                        else Category.TRUCK_STOP
                    } else k.category
                    // The kept entry's values win; the twin only fills blanks and adds amenities.
                    kept[twinIdx] = k.copy(
                        address = k.address.ifBlank { p.address },
                        category = category,
                        brand = k.brand ?: p.brand,
                        amenities = (k.amenities + p.amenities).distinct(),
                        hours = k.hours ?: p.hours,
                        phone = k.phone ?: p.phone,
                        website = k.website ?: p.website,
                        truckSpots = k.truckSpots ?: p.truckSpots,
                    )
                }
            }
            return kept
        }

        /**
         * PARKING and DIESEL chips are broader than their categories and use the category flags;
         * every other chip needs an exact category.
         */
        fun matches(p: Poi, chip: Category): Boolean = when (chip) {
            Category.PARKING -> p.category.canPark
            Category.DIESEL -> p.category.fuel
            else -> p.category == chip
        }

        /** Lower-case alphanumeric words; apostrophes are dropped so "Love's" → "loves". */
        fun searchWords(text: String): List<String> =
            Regex("[^a-z0-9]+")
                .split(text.lowercase(Locale.US).replace("'", "").replace("\u2019", ""))
                .filter { it.isNotEmpty() }

        /** Every word must prefix some word of name, brand, address or category. */
        fun nameMatches(p: Poi, words: List<String>): Boolean {
            // Matching also uses address and category label, unlike the ranking in searchByName,
            // so a query can find a place by its city.
            val hay = searchWords(p.name + " " + (p.brand ?: "") + " " + p.address + " " + p.category.label).toSet()
            return words.all { w -> hay.any { it.startsWith(w) } }
        }

        fun maxOffRoute(p: Poi): Double =
            if (p.category == Category.WEIGH_STATION) WEIGH_OFF_ROUTE_M else MAX_OFF_ROUTE_M
    }

    /** Spatial index over quarter-degree cells. */
    class PlaceIndex(val all: List<Poi>) {
        /**
         * Cells are quarter-degree. A key packs floor(lat*4) into the high bits and floor(lng*4)
         * into the low bits, so (40.3, -74.1) gives row 161 and column -297.
         */
        private val cells = HashMap<Long, MutableList<Poi>>()
        val size = all.size

        init {
            for (p in all) {
                cells.getOrPut(cellOf(p.location.latitude, p.location.longitude)) { ArrayList() }.add(p)
            }
        }

        private fun cellOf(lat: Double, lng: Double): Long =
            (floor(lat * 4).toLong() shl 32) + floor(4 * lng).toLong()

        fun inBox(b: Box): List<Poi> {
            val out = ArrayList<Poi>()
            // Visits every cell the box touches, then keeps only places actually inside the box,
            // because cells extend past its edges.
            for (y in floor(b.south * 4).toLong()..floor(b.north * 4).toLong()) {
                for (x in floor(b.west * 4).toLong()..floor(b.east * 4).toLong()) {
                    cells[(y shl 32) + x]?.forEach { if (b.contains(it.location)) out += it }
                }
            }
            return out
        }

        /**
         * Narrows the square box to a circle of radiusM.
         */
        fun near(c: LatLng, radiusM: Double): List<Poi> =
            inBox(Box.around(c, radiusM)).filter { Geo.meters(c, it.location) <= radiusM }

        /** Everything in the cells touched by boxes of [radiusM] around each point of [line]. */
        fun alongLine(line: List<LatLng>, radiusM: Double): List<Poi> {
            // Each cell is read once, however many line points touch it, and places are
            // deduplicated by id. No distance filter is applied, so results can lie up to a cell
            // beyond the corridor.
            val seen = HashSet<Long>()
            val out = LinkedHashMap<String, Poi>()
            for (p in line) {
                val b = Box.around(p, radiusM)
                for (y in floor(b.south * 4).toLong()..floor(b.north * 4).toLong()) {
                    for (x in floor(b.west * 4).toLong()..floor(b.east * 4).toLong()) {
                        val k = (y shl 32) + x
                        if (seen.add(k)) cells[k]?.forEach { out[it.id] = it }
                    }
                }
            }
            return out.values.toList()
        }
    }
}

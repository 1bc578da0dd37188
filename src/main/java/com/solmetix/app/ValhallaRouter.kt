/*
 * Builds a truck-costed request for a Valhalla routing server, posts it, and turns the JSON trip
 * reply into a TruckRoute with maneuvers, via-stop indices and per-vertex ETAs. route() serializes
 * request() once, tries each URL from SERVERS in order, and passes the first successful body to
 * parse(). A structured 4xx error becomes a RouteException worded by friendlyError() and ends the
 * loop, while transport, server or parse failures move on to the next URL. parse() uses
 * actionFor() for maneuver types and signText()/texts() to flatten sign data. The object keeps no
 * mutable state.
 */
package com.solmetix.app

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Truck routing via the public OSM Valhalla server: weight / height / axle / hazmat truck
 * legality from OpenStreetMap data.
 */
object ValhallaRouter {

    /**
     * A getter rather than a stored value, so the VALHALLA_URL setting is read again on every
     * route() call and a changed setting applies to the next request.
     */
    private val SERVERS get() = listOf(
        setting("VALHALLA_URL", "https://valhalla1.openstreetmap.de/route"),
    )
    /**
     * Metres per statute mile, used by parse() whenever the trip's units are not kilometres.
     */
    private const val MILE_M = 1609.344

    /** Truck-legal route, or throws [RouteException] with a truck-specific reason. */
    fun route(
        origin: LatLng,
        dest: LatLng,
        truck: TruckProfile,
        headingDeg: Float? = null,
        stops: List<LatLng> = emptyList(),
    ): TruckRoute {
        val body = request(origin, dest, truck, headingDeg, stops).toString()
        var lastError: Exception? = null
        for (server in SERVERS) {
            try {
                val req = Request.Builder().url(server)
                    .header("User-Agent", "SolmeTix/1.0 (truck navigation app)")
                    .post(body.toRequestBody("application/json".toMediaType())).build()
                val text = Router.http.newCall(req).execute().use { resp ->
                    val s = resp.body?.string().orEmpty()
                    // On a non-2xx reply, a JSON body carrying error_code with a 4xx status throws
                    // RouteException. Anything else hits error(), whose IllegalStateException is
                    // caught below and recorded as lastError so the next server is tried.
                    if (!resp.isSuccessful) {
                        val err = runCatching { JSONObject(s) }.getOrNull()
                        if (err?.has("error_code") == true && resp.code in 400..499)
                            throw RouteException(friendlyError(err)) // a real "no route", not retryable
                        error("Route server busy (${resp.code})")
                    }
                    s
                }
                // parse() can throw RouteException, which propagates, or a JSON exception, which
                // is caught as a generic failure so the next server is tried.
                return parse(JSONObject(text))
            } catch (e: RouteException) {
                throw e // deliberate user-facing failure: don't retry another server
            } catch (e: Exception) {
                lastError = e
            }
        }
        // Reached only when every server failed without a RouteException. The last failure's
        // message is appended, and it is empty when SERVERS has no entries.
        throw RouteException("Couldn't reach the route server. Check your connection. (${lastError?.message ?: ""})")
    }

    private fun location(p: LatLng, type: String) =
        JSONObject().put("lat", p.latitude).put("lon", p.longitude).put("type", type)

    internal fun request(
        origin: LatLng,
        dest: LatLng,
        truck: TruckProfile,
        headingDeg: Float?,
        stops: List<LatLng>,
    ): JSONObject {
        val locations = JSONArray()
        // Only the origin gets a heading, with a fixed 45-degree tolerance. A fractional heading
        // is truncated by toInt(), so 271.9 is sent as 271.
        locations.put(location(origin, "break").also {
            if (headingDeg != null) it.put("heading", headingDeg.toInt()).put("heading_tolerance", 45)
        })
        // Each stop is a break location between origin and destination, so the reply has one leg
        // per segment. parse() turns the leg boundaries into stopIndices.
        stops.forEach { locations.put(location(it, "break")) }
        locations.put(location(dest, "break"))

        // Dimensions go from centimetres to metres and weight from kilograms to tonnes. For
        // example, heightCm 410 becomes 4.1 and weightKg 36000 becomes 36.0. hazmat is sent as
        // true whenever truck.hazmat is non-empty.
        val options = JSONObject()
            .put("height", truck.heightCm / 100.0)
            .put("width", truck.widthCm / 100.0)
            .put("length", truck.lengthCm / 100.0)
            .put("weight", truck.weightKg / 1000.0)
            .put("axle_count", truck.axles)
            .put("hazmat", truck.hazmat.isNotEmpty())
            // Weighting preferences (0 = avoid, 1 = prefer, 0.5 = neutral).
            .put("use_tolls", if (truck.avoidTolls) 0.0 else 0.5)
            .put("use_ferry", if (truck.avoidFerries) 0.0 else 0.5)
            .put("exclude_unpaved", truck.avoidDirtRoads)

        // Units are asked for in miles, but parse() still reads the trip's own units field before
        // converting distances.
        return JSONObject()
            .put("locations", locations)
            .put("costing", "truck")
            .put("costing_options", JSONObject().put("truck", options))
            .put("units", "miles")
            .put("language", "en-US")
            .put("directions_options", JSONObject().put("units", "miles").put("language", "en-US"))
    }

    /**
     * Listed codes get fixed advice. Any other code falls back to the server's "error" text, or to
     * a generic message when that field is absent.
     */
    private fun friendlyError(err: JSONObject): String = when (err.optInt("error_code")) {
        154 -> "That trip is too long for the free route server. Add a stop part way."
        170, 171 -> "That spot is too far from a road a truck can use. Drop the pin on the road."
        442, 443 -> "No truck-legal route found to that spot. Try a point on a bigger road."
        else -> err.optString("error", "No route found.")
    }

    /** Maps Valhalla maneuver types to our action/direction vocabulary. */
    internal fun actionFor(type: Int): Pair<String, String> = when (type) {
        // Several Valhalla types share a result. Unlisted types become "continue", and an empty
        // direction string means the action has no side.
        10, 11 -> "turn" to "right"
        14, 15 -> "turn" to "left"
        16 -> "keep" to "left"
        9, 23 -> "keep" to "right"
        24 -> "keep" to "left"
        22 -> "keep" to "middle"
        37 -> "keep" to "right"
        38 -> "keep" to "left"
        12, 13 -> "uTurn" to ""
        17 -> "ramp" to ""
        18 -> "ramp" to "right"
        19 -> "ramp" to "left"
        20 -> "exit" to "right"
        21 -> "exit" to "left"
        26 -> "roundaboutEnter" to ""
        27 -> "roundaboutExit" to ""
        4, 5, 6 -> "arrive" to ""
        1, 2, 3 -> "depart" to ""
        else -> "continue" to ""
    }

    internal fun parse(json: JSONObject): TruckRoute {
        // Span of one maneuver in the combined point list plus its duration in seconds, used
        // afterwards to spread time across vertices.
        class Piece(val from: Int, val to: Int, val sec: Double)

        val trip = json.optJSONObject("trip")
            ?: throw RouteException("No truck-legal route found to that spot.")
        val legs = trip.optJSONArray("legs")
        if (legs == null || legs.length() == 0)
            throw RouteException("No truck-legal route found to that spot.")
        val units = trip.optString("units", "miles")
        // Units starting with "k" are treated as kilometres and anything else as miles. For
        // example, a length of 12.5 in miles becomes 20116.8 m.
        val toM = if (units.startsWith("k")) 1000.0 else MILE_M

        val points = ArrayList<LatLng>()
        val maneuvers = ArrayList<Maneuver>()
        val stopIndices = ArrayList<Int>()
        val pieces = ArrayList<Piece>()

        for (l in 0 until legs.length()) {
            val leg = legs.getJSONObject(l)
            // Offsets this leg's shape indices into the concatenated point list.
            val base = points.size
            points.addAll(Geo.decodePolyline(leg.getString("shape"), 6))
            val ms = leg.optJSONArray("maneuvers") ?: JSONArray()
            for (i in 0 until ms.length()) {
                val m = ms.getJSONObject(i)
                val type = m.optInt("type")
                val from = base + m.optInt("begin_shape_index")
                val to = base + m.optInt("end_shape_index")
                // The piece is recorded before the depart skip below, so skipped maneuvers still
                // add their time to the ETA profile.
                pieces.add(Piece(from, to, m.optDouble("time", 0.0)))
                val (action0, direction) = actionFor(type)
                if (action0 == "depart" && l > 0) continue // internal start of a via leg
                // earlier legs' end points are stops we arrive *at*, so they present as drop
                // steps regardless of the maneuver type Valhalla put on them
                val action = if (action0 == "arrive" && l < legs.length() - 1) "stop" else action0
                val sign = m.optJSONObject("sign")
                maneuvers.add(Maneuver(
                    pointIndex = from,
                    instruction = m.optString("instruction"),
                    action = action,
                    direction = direction,
                    exitNumber = sign?.optJSONArray("exit_number_elements")
                        ?.let { texts(it) }?.firstOrNull(),
                    signText = sign?.let { signText(it) },
                    verbal = m.optString("verbal_pre_transition_instruction").ifBlank { null },
                ))
            }
            // The last point of every leg except the final one is a via stop. For example, legs of
            // 50 and 40 points give stopIndices [49], and the second leg occupies indices 50 to
            // 89.
            if (l < legs.length() - 1) stopIndices.add(points.size - 1) // via point ends this leg
        }
        if (points.size < 2) throw RouteException("Route came back empty.")

        // Per-vertex ETA interpolated by distance within each maneuver piece.
        val geo = RouteGeometry(points)
        val timeAt = DoubleArray(points.size)
        var t = 0.0
        var filledTo = 0
        for (p in pieces) {
            // Clamping keeps out-of-range shape indices inside the array and makes sure to is
            // never below from.
            val from = p.from.coerceIn(0, points.size - 1)
            val to = p.to.coerceIn(from, points.size - 1)
            val len = geo.cumulative[to] - geo.cumulative[from]
            for (i in from..to) {
                // Time grows linearly with distance along the piece. For example, a 60 s piece
                // over 300 m places a vertex 100 m in at t + 20. A zero-length piece gives every
                // vertex time t.
                val frac = if (len > 0) (geo.cumulative[i] - geo.cumulative[from]) / len else 0.0
                timeAt[i] = t + p.sec * frac
            }
            t += p.sec
            filledTo = maxOf(filledTo, to)
        }
        // Vertices past the last piece's end get the total accumulated time.
        for (i in filledTo + 1 until points.size) timeAt[i] = t

        val summary = trip.optJSONObject("summary")
        // The server's summary time is preferred, and the sum of piece times is the fallback.
        val durationSec = summary?.optDouble("time", t) ?: t
        // A missing summary length gives 0 here, so the geometry's own total length is used in the
        // result instead.
        val distM = (summary?.optDouble("length", 0.0) ?: 0.0) * toM

        val warnings = mutableListOf<String>()
        if (summary?.optBoolean("has_toll") == true) warnings.add("Route uses toll roads")
        if (summary?.optBoolean("has_ferry") == true) warnings.add("Route uses a ferry")
        if (summary?.optBoolean("has_time_restrictions") == true)
            warnings.add("⚠ Part of this route has time-of-day truck restrictions - check signs")

        // Base and current durations start out equal. Speed limits are a zero-filled array because
        // the reply is not read for them.
        return TruckRoute(
            points = points,
            maneuvers = maneuvers,
            lengthMeters = distM.takeIf { it > 0 } ?: geo.totalM,
            durationSec = durationSec,
            baseDurationSec = durationSec,
            warnings = warnings,
            speedLimitMps = FloatArray(points.size),
            timeAtSec = timeAt,
            stopIndices = stopIndices,
            source = "OpenStreetMap truck routing (no live traffic)",
            false,
        )
    }

    /** Joins the branch (road number) and toward (destination) sign groups into one line */
    private fun signText(sign: JSONObject): String? {
        val parts = mutableListOf<String>()
        // Up to two branch texts and the first toward text are kept. A name text is used only when
        // neither of those produced anything. Duplicates are dropped before joining, so branch ["I
        // 80", "US 6"] with toward ["Chicago"] gives "I 80 / US 6 / Chicago", and an empty result
        // becomes null.
        sign.optJSONArray("exit_branch_elements")?.let { parts.addAll(texts(it).take(2)) }
        sign.optJSONArray("exit_toward_elements")?.let { texts(it).firstOrNull()?.let(parts::add) }
        sign.optJSONArray("exit_name_elements")?.let { texts(it).firstOrNull()?.let { t -> if (parts.isEmpty()) parts.add(t) } }
        return parts.distinct().joinToString(" / ").ifBlank { null }
    }

    /**
     * Entries that are not objects, or whose text is blank or missing, are skipped, so the
     * returned list can be shorter than the array.
     */
    private fun texts(array: JSONArray): List<String> = (0 until array.length())
        .mapNotNull { array.optJSONObject(it)?.optString("text")?.takeIf(String::isNotBlank) }
}

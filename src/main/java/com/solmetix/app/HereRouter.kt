/*
 * Builds a HERE truck-routing request from an origin, a destination, an optional heading, via
 * stops and a truck profile, sends it with a blocking OkHttp call, and turns the JSON reply into a
 * TruckRoute. route composes the URL and maps HTTP failures to exceptions, then hands the body to
 * parse. parse joins every section of the first route into one point list, shifting each section's
 * action and span offsets by the number of points already gathered. It then walks the sorted span
 * starts to give every point a speed limit and an estimated time from the start.
 */
package com.solmetix.app

import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object HereRouter {
    /**
     * Locale.US keeps the decimal separator a dot on any device, so 41.5 becomes "41.500000" and
     * never "41,500000".
     */
    private fun ll(p: LatLng) = "%.6f,%.6f".format(Locale.US, p.latitude, p.longitude)

    fun route(
        origin: LatLng,
        dest: LatLng,
        truck: TruckProfile,
        headingDeg: Float? = null,
        stops: List<LatLng> = emptyList(),
    ): TruckRoute {
        val key = setting("HERE_API_KEY", BuildConfig.HERE_API_KEY)
        val originParam = buildString {
            append(ll(origin))
            // Pass the current heading as the origin's course so the route
            // starts in the direction of travel.
            if (headingDeg != null) append(";course=${headingDeg.toInt()}")
        }
        val url = setting("HERE_URL", "https://router.hereapi.com/v8/routes").toHttpUrl().newBuilder()
            .addQueryParameter("transportMode", "truck")
            .addQueryParameter("origin", originParam)
            .addQueryParameter("destination", ll(dest))
        // Intermediate stops as via-points, driven in order.
        for (stop in stops) url.addQueryParameter("via", ll(stop))
        url.addQueryParameter("return", "polyline,summary,actions,instructions,turnByTurnActions")
            // per-span speed limits and durations
            .addQueryParameter("spans", "maxSpeed,duration")
            .addQueryParameter("units", "imperial")
            .addQueryParameter("lang", "en-US")
            // truck dimensions, weight and hazmat for restriction-aware routing,
            // plus avoid features from the profile
            .addQueryParameter("vehicle[grossWeight]", truck.weightKg.toString())
            .addQueryParameter("vehicle[height]", truck.heightCm.toString())
            .addQueryParameter("vehicle[width]", truck.widthCm.toString())
            .addQueryParameter("vehicle[length]", truck.lengthCm.toString())
            .addQueryParameter("vehicle[axleCount]", truck.axles.toString())
            .addQueryParameter("vehicle[trailerCount]", truck.trailers.toString())
        // The hazardous-goods parameter is left out entirely when the list is empty; otherwise the
        // codes are sent comma-joined.
        if (truck.hazmat.isNotEmpty())
            url.addQueryParameter("vehicle[shippedHazardousGoods]", truck.hazmat.joinToString(","))
        // For example, avoidTolls and avoidFerries both set gives "tollRoad,ferry"; with no flags
        // set, no avoid parameter is sent.
        val avoid = buildList {
            if (truck.avoidTolls) add("tollRoad")
            if (truck.avoidFerries) add("ferry")
            if (truck.avoidDirtRoads) add("dirtRoad")
        }
        if (avoid.isNotEmpty()) url.addQueryParameter("avoid[features]", avoid.joinToString(","))
        url.addQueryParameter("apiKey", key)

        // execute() blocks the calling thread until the reply arrives, and use closes the response
        // even when a branch below throws.
        val body = Router.http.newCall(
            Request.Builder().url(url.build()).build()
        ).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            when {
                // Auth failures and server errors raise IllegalStateException instead of
                // RouteException, so a caller can tell a service outage apart from a route the
                // service rejected.
                resp.code == 401 || resp.code == 403 || resp.code >= 500 ->
                    throw IllegalStateException("HERE unavailable (${resp.code})")
                !resp.isSuccessful -> {
                    // The error title is read from the body if it parses as JSON; otherwise it is
                    // null. trim removes the trailing space, so a 400 with no title gives "Routing
                    // failed (400)".
                    val title = runCatching { JSONObject(raw).optString("title") }.getOrNull()
                    throw RouteException("Routing failed (${resp.code}) ${title.orEmpty()}".trim())
                }
                else -> raw
            }
        }
        // Only a 2xx body reaches here; JSONObject throws if that body is not valid JSON.
        return parse(JSONObject(body))
    }

    internal fun parse(json: JSONObject): TruckRoute {
        val routes = json.optJSONArray("routes")
        if (routes == null || routes.length() == 0) {
            // The first notice's title explains the failure; the fallback text is used when there
            // is no first notice or it has no title.
            val notice = json.optJSONArray("notices")?.optJSONObject(0)?.optString("title")?.ifBlank { null }
            throw RouteException(notice ?: "No truck-legal route found to that spot.")
        }
        // Only the first route is used, even if several are returned.
        val sections = routes.getJSONObject(0).getJSONArray("sections")
        val points = ArrayList<LatLng>()
        val maneuvers = ArrayList<Maneuver>()
        val warnings = LinkedHashSet<String>()
        val spanStarts = ArrayList<SpanStart>()
        val stopIndices = ArrayList<Int>()
        // Distance and both durations are summed over all sections. baseDuration falls back to the
        // section's duration when the summary has none.
        var distance = 0.0
        var duration = 0.0
        var baseDuration = 0.0

        for (s in 0 until sections.length()) {
            val sec = sections.getJSONObject(s)
            val isLast = s == sections.length() - 1
            // Offsets in a section count from that section's first point. With 120 points already
            // gathered, an action at offset 5 maps to point 125.
            val offsetBase = points.size
            points.addAll(FlexiblePolyline.decode(sec.getString("polyline")))

            var sectionDuration = 0.0
            sec.optJSONObject("summary")?.let {
                distance += it.optDouble("length", 0.0)
                sectionDuration = it.optDouble("duration", 0.0)
                duration += sectionDuration
                baseDuration += it.optDouble("baseDuration", sectionDuration)
            }

            // Turn-by-turn details indexed by the action's offset within the
            // section, used for exit numbers and sign text.
            val tbtByOffset = HashMap<Int, JSONObject>()
            val tbt = sec.optJSONArray("turnByTurnActions")
            if (tbt != null) for (t in 0 until tbt.length()) {
                val o = tbt.getJSONObject(t)
                // If two turn-by-turn entries share an offset, the later one wins.
                tbtByOffset[o.optInt("offset")] = o
            }
            val actions = sec.optJSONArray("actions")
            if (actions != null) for (a in 0 until actions.length()) {
                val action = actions.getJSONObject(a)
                val type = action.optString("action")
                // Each later section opens with a depart at the stop that ended the previous
                // section. Skipping it leaves a single depart for the whole trip.
                if (type == "depart" && s > 0) continue // join between sections
                // Only the final section's arrive stays an arrive; earlier ones become "stop"
                // maneuvers at the via points.
                val mappedType = if (type == "arrive" && !isLast) "stop" else type
                val offset = action.optInt("offset", 0)
                val detail = tbtByOffset[offset]
                maneuvers += Maneuver(
                    pointIndex = offsetBase + offset,
                    action = mappedType,
                    direction = action.optString("direction"),
                    instruction = action.optString("instruction"),
                    exitNumber = detail?.optJSONObject("exitSign")
                        ?.optJSONArray("number")?.firstValue(),
                    signText = detail?.signText(),
                )
            }

            // The end of every section except the last is an intermediate stop.
            if (!isLast) stopIndices += points.size - 1

            // speed limit spans; fall back to one span covering the section
            val localSpans = sec.optJSONArray("spans")
            if (localSpans != null && localSpans.length() > 0) {
                for (i in 0 until localSpans.length()) {
                    val sp = localSpans.getJSONObject(i)
                    // A missing or non-numeric maxSpeed becomes a limit of 0f.
                    val limit = sp.opt("maxSpeed").let {
                        if (it is Number) it.toFloat() else 0f
                    }
                    spanStarts += SpanStart(offsetBase + sp.optInt("offset"), limit, sp.optDouble("duration", 0.0))
                }
            } else {
                // Without spans, one span starts at the section's first point, with limit 0f and
                // the whole section duration.
                spanStarts += SpanStart(offsetBase, 0f, sectionDuration)
            }

            val notices = sec.optJSONArray("notices")
            if (notices != null) for (n in 0 until notices.length()) {
                val code = notices.getJSONObject(n).optString("code")
                // warnings is a LinkedHashSet, so a notice repeated across sections appears once,
                // in the order it was first seen.
                warnings += when (code) {
                    "violatedAvoidTollRoad" ->
                        "Route uses a toll road (no toll-free option)"
                    "violatedAvoidFerry" -> "Route uses a ferry"
                    "violatedAvoidDirtRoad" -> "Route uses a dirt road"
                    "violatedVehicleRestriction" ->
                        "\u26a0 Route breaks a truck restriction (height/weight/hazmat) - check signs"
                    else -> notices.getJSONObject(n).optString("title", code)
                }
            }
        }
        if (points.size < 2) throw RouteException("Route came back empty.")

        // per-point speed limit + traffic-aware time-to-point
        val limits = FloatArray(points.size)
        val timeAt = DoubleArray(points.size)
        val geo = RouteGeometry(points)
        // Each span covers the points from its own start index through the next span's start.
        spanStarts.sortBy { it.index }
        var t = 0.0
        for (i in spanStarts.indices) {
            // Out-of-range indices are clamped into the point list. end is never below start, so
            // the loop always covers at least one point.
            val start = spanStarts[i].index.coerceIn(0, points.size - 1)
            val end = (spanStarts.getOrNull(i + 1)?.index ?: points.size - 1)
                .coerceIn(start, points.size - 1)
            val span = geo.cumulative[end] - geo.cumulative[start]
            // Boundary points are written twice, and the next span overwrites them. Span A (start
            // 0, 60 s) sets point 10 to 60 s; span B (start 10) then sets it to 60 + 0 = 60 s,
            // which is the same time.
            for (p in start..end) {
                limits[p] = spanStarts[i].limit
                // Time within a span is spread by distance along it. A point halfway along a 60 s
                // span gets t + 30. A zero-length span gives frac 0.
                val frac = if (span > 0) (geo.cumulative[p] - geo.cumulative[start]) / span else 0.0
                timeAt[p] = t + spanStarts[i].durationSec * frac
            }
            // t adds up span durations, so timeAt holds seconds from the route start.
            t += spanStarts[i].durationSec
        }

        return TruckRoute(
            points, maneuvers, distance, duration, baseDuration,
            warnings.toList(), limits, timeAt, stopIndices,
            source = "HERE truck routing with live traffic",
            hasTraffic = true,
        )
    }

    /** Sign text at this junction: signpost route numbers or names, else the
     *  next road's number and direction. */
    private fun JSONObject.signText(): String? {
        // Labels prefer a route number over a name and skip duplicates. Labels "I-80", "I-80",
        // "Chicago" give "I-80 / Chicago", and at most three parts are joined.
        val parts = ArrayList<String>()
        val signpost = optJSONObject("signpost")
        signpost?.optJSONArray("labels")?.let { labels ->
            for (i in 0 until labels.length()) {
                val l = labels.getJSONObject(i)
                val route = l.optJSONObject("routeNumber")?.optString("value")
                    ?.takeIf { it.isNotBlank() }
                    ?: l.optJSONObject("name")?.optString("value")?.takeIf { it.isNotBlank() }
                if (route != null && route !in parts) parts += route
            }
        }
        // The next road's number and "toward" value are used only when the signpost yields
        // nothing.
        if (parts.isEmpty()) {
            optJSONObject("nextRoad")?.let { road ->
                road.optJSONArray("number")?.firstValue()?.let { parts += it }
                road.optJSONArray("toward")?.firstValue()?.let { parts += it }
            }
        }
        // When no parts were found, the joined text is empty, so null is returned.
        return parts.take(3).joinToString(" / ").ifBlank { null }
    }

    /**
     * Reads only the first element's "value"; an empty array or a blank value gives null.
     */
    private fun JSONArray.firstValue(): String? =
        optJSONObject(0)?.optString("value")?.takeIf { it.isNotBlank() }

    /**
     * index is a position in the combined point list, so it already includes the section's
     * offsetBase.
     */
    private class SpanStart(val index: Int, val limit: Float, val durationSec: Double)
}

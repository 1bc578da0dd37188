/*
 * Turns a text query into Poi results. Text that parses as an in-range "lat, lon" pair becomes a
 * single pin result without any network call. Other text goes as a blocking request to the
 * geocoder at the PHOTON_URL setting, optionally biased toward a given location. parse then maps
 * the returned GeoJSON features to Poi objects with a name, an address, a category guessed from
 * OSM tags, and a stable id, and removes duplicates.
 */
package com.solmetix.app

import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Place search backed by Photon.
 *
 * Coordinate entry ("32.78, -96.80") works too, for when you have a pin.
 *
 * Results are Poi objects carrying real lat/lon. Category is best-effort
 * from OSM tags.
 */
object Search {
    /**
     * One shared client is used, so a stalled connect fails after 10 s and a stalled read after 15
     * s.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Accepts 1–2 integer digits for latitude and 1–3 for longitude, separated by a comma or a
     * space. For example, "32.78, -96.80" captures "32.78" and "-96.80".
     */
    private val COORDS = Regex("""^\s*(-?\d{1,2}(?:\.\d+)?)\s*[, ]\s*(-?\d{1,3}(?:\.\d+)?)\s*$""")

    fun search(text: String, near: LatLng?): List<Poi> {
        COORDS.find(text)?.let { m ->
            val lat = m.groupValues[1].toDouble()
            val lon = m.groupValues[2].toDouble()
            // Text that matches the pattern but is out of range, such as "95, 10", falls through
            // to a normal text search.
            if (lat in -90.0..90.0 && lon in -180.0..180.0) {
                // The id uses Double.toString, so "32.78, -96.80" becomes "pin:32.78,-96.8".
                return listOf(Poi(
                    id = "pin:$lat,$lon",
                    name = "Coordinates",
                    address = String.format(Locale.US, "%.5f, %.5f", lat, lon),
                    location = LatLng(lat, lon),
                    category = Category.PLACE
                ))
            }
        }

        val url = setting("PHOTON_URL", "https://photon.komoot.io/api/").toHttpUrl().newBuilder()
            .addQueryParameter("q", text)
            .addQueryParameter("limit", "15")
            .addQueryParameter("lang", "en")
        // Locale.US keeps a dot as the decimal separator whatever the device locale is, and the
        // bias coordinates are rounded to 4 decimals.
        near?.let { url.addQueryParameter("lat", "%.4f".format(Locale.US, it.latitude))
            .addQueryParameter("lon", "%.4f".format(Locale.US, it.longitude))
            .addQueryParameter("location_bias_scale", "0.3") }
        val req = Request.Builder().url(url.build())
            .header("User-Agent", "SolmeTix/1.0 (truck navigation app)").build()
        // execute() blocks the calling thread. A non-2xx status throws IllegalStateException, and
        // an empty body becomes "", which makes JSONObject throw.
        val body = http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("Search isn't answering (${resp.code}). Try again.")
            resp.body?.string().orEmpty()
        }
        return parse(JSONObject(body))
    }

    @Throws(JSONException::class)
    internal fun parse(json: JSONObject): List<Poi> {
        val features = json.optJSONArray("features") ?: return emptyList()
        val out = mutableListOf<Poi>()
        for (i in 0 until features.length()) {
            // getJSONObject throws if an element is not an object, which aborts the whole parse.
            val f = features.getJSONObject(i)
            val coords = f.optJSONObject("geometry")?.optJSONArray("coordinates") ?: continue
            val p = f.optJSONObject("properties") ?: continue
            // For example, housenumber "12" and street "Main St" give "12 Main St". If neither is
            // present, the result is "".
            val street = listOfNotNull(p.optText("housenumber"), p.optText("street")).joinToString(" ")
            // The name comes from the name, then the street line, then the city. A feature with
            // none of these is skipped.
            val name = p.optText("name")
                ?: street.takeIf { it.isNotBlank() }
                ?: p.optText("city") ?: continue
            // The street is left out when it already served as the name. For example, city
            // "Dallas", state "Texas" and postcode "75201" give "Dallas, Texas 75201".
            val address = listOf(
                if (street != name) street else "",
                p.optText("city") ?: p.optText("county") ?: "",
                listOfNotNull(p.optText("state"), p.optText("postcode")).joinToString(" ")
            ).filter { it.isNotBlank() }.joinToString(", ")
            // A fuel feature whose name matches the truck-stop pattern becomes TRUCK_STOP. Any
            // other fuel feature becomes DIESEL.
            val cat = when (p.optText("osm_value")) {
                "fuel" ->
                    if (Regex("pilot|flying j|love's|petro|travel|truck", RegexOption.IGNORE_CASE)
                            .containsMatchIn(name)) Category.TRUCK_STOP else Category.DIESEL
                "services" -> Category.TRUCK_STOP
                "rest_area" -> Category.REST_AREA
                "weighbridge" -> Category.WEIGH_STATION
                else -> Category.PLACE
            }
            // Real OSM ids when present; otherwise a synthetic search id.
            val oid = p.optLong("osm_id", 0L)
            // Keeps the first letter of osm_type in lowercase, so "W" with osm_id 42 gives
            // "osm:w42". PLACE results always get a "search:" id instead.
            val otype = p.optText("osm_type")?.lowercase(Locale.US)?.take(1)
            val id = if (otype != null && oid != 0L && cat != Category.PLACE) "osm:$otype$oid"
                     else "search:${p.optText("osm_key")}:$oid"
            // GeoJSON coordinates are ordered [lon, lat], so index 1 is the latitude.
            out += Poi(id, name, address, LatLng(coords.getDouble(1), coords.getDouble(0)), cat)
        }
        // Results whose name and address join to the same text collapse to the first one.
        return out.distinctBy { "${it.name}${it.address}" }
    }

    /**
     * Missing and blank values are both treated as null.
     */
    private fun JSONObject.optText(k: String): String? = optString(k).ifBlank { null }
}

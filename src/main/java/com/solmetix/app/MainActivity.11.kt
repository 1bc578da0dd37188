package com.solmetix.app

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString

class MainActivity : AppCompatActivity() {
    private val tripStops = mutableListOf<TripStop>()
    private var tripDest: TripStop? = null

    private var route: TruckRoute? = null
    private var hosPlan: HosPlan? = null
    private var drawnRoute: TruckRoute? = null

    private var hazards: List<Hazard> = emptyList()
    private var shownTruckPlaces: List<Poi>? = null   // drawn truck places, by collection index
    private var truckPlacesBox: Box? = null           // area the truck places were loaded for
    private var truckPlacesAll = false                // show-all mode used for that load
    private var shownPois: List<Poi>? = null          // drawn search results, by collection index
    private var navigating = false
    private var map: MapLibreMap? = null
    private var style: Style? = null

    lateinit var places: PlacesRepo

    var statuses: Map<String, List<StatusReport>> = emptyMap()
        private set
    var prices: Map<String, FuelPrice> = emptyMap()
        private set
    // Map labels: price when we have one, most relevant thing otherwise.
    private fun mapLabel(p: Poi): String {
        // Locale.US keeps the decimal point on every device; a diesel price of 3.459 shows as
        // "$3.46".
        prices[p.id]?.let { return "$" + String.format(Locale.US, "%.2f", it.diesel) }
        // Only the first report counts; no report or an unlisted value gives an empty label.
        val s = statuses[p.id]?.firstOrNull()?.value ?: return ""
        return when (s) {
            "Open", "Open - all trucks in" -> "OPEN"
            "Open - bypass working" -> "BYPASS"
            "Closed" -> "CLOSED"
            "Some parking" -> "SOME"
            "Lots of parking" -> "OPEN SPOTS"
            "Parking full" -> "FULL"
            else -> ""
        }
    }

    private fun drawTruckPlaces(force: Boolean) {
        val map = map ?: return
        val zoom = map.cameraPosition.zoom
        // Below zoom 8 nothing is fetched and the current truck-place features stay as they are.
        if (zoom < 8.0) return
        val showAll = zoom >= 11.5
        val b = map.projection.visibleRegion.latLngBounds
        val current = Box(b.latitudeSouth, b.longitudeWest, b.latitudeNorth, b.longitudeEast)
        val loaded = truckPlacesBox
        // Skip only when zoom mode is unchanged and we are still inside the
        // fetched area.
        val covered = loaded != null &&
            loaded.contains(LatLng(current.south, current.west)) &&
            loaded.contains(LatLng(current.north, current.east))
        // force, or a switch between show-all and filtered mode, reloads even inside the fetched
        // area.
        if (!force && showAll == truckPlacesAll && covered) return
        lifecycleScope.launch {
            val idx = places.load()
            // Fetch an area bigger than the viewport so panning comes free,
            // then filter in memory.
            val padLat = (current.north - current.south) * 0.5
            val padLon = (current.east - current.west) * 0.5
            val fetch = Box(
                current.south - padLat, current.west - padLon,
                current.north + padLat, current.east + padLon,
            )
            // Recorded before the search finishes, so a call inside this area during the load is
            // skipped by the coverage check.
            truckPlacesBox = fetch
            truckPlacesAll = showAll
            val cats = setOf(
                Category.TRUCK_STOP, Category.WEIGH_STATION,
                Category.REST_AREA, Category.PARKING,
            )
            val shown = withContext(Dispatchers.Default) {
                findTruckPlaces(idx, fetch, showAll, cats)
            }
            // Kept as the exact list mapped below, so each feature's idx points back into it.
            shownTruckPlaces = shown
            setSource("truck-places", FeatureCollection.fromFeatures(shown.mapIndexed { i, p ->
                Feature.fromGeometry(point(p.location)).apply {
                    addStringProperty("icon", MapIcons.forCategory(p.category))
                    val label = mapLabel(p)
                    // With no price or status label, up to 24 characters of the name are shown.
                    addStringProperty("label", label.ifEmpty { p.name.take(24) })
                    addNumberProperty("idx", i)
                    addNumberProperty("rank", when (p.category) {
                        Category.TRUCK_STOP -> 0; Category.WEIGH_STATION -> 1
                        Category.PARKING, Category.REST_AREA -> 2; else -> 3
                    })
                }
            }))
        }
    }

    private fun drawRoute(r: TruckRoute) {
        // Returning before drawnRoute is set lets a later call draw this route once the style
        // exists.
        if (style == null) return
        // Identity check: the same route object is never redrawn, while an equal but new route
        // instance is.
        if (drawnRoute === r) return
        drawnRoute = r
        val line = LineString.fromLngLats(Geo.thin(r.points, 8.0).map { point(it) })
        setSource("route", FeatureCollection.fromFeature(Feature.fromGeometry(line)))
    }

    private fun drawTripMarkers() {
        val features = mutableListOf<Feature>()
        // nav mode uses the session's stops; trip mode uses the planned ones
        val dest = tripDest ?: NavSession.destination
        val stops = if (navigating) NavSession.stops else tripStops
        for (s in stops) {
            features.add(Feature.fromGeometry(point(s.location)).apply { addStringProperty("icon", "pin-stop") })
        }
        if (dest != null) features.add(Feature.fromGeometry(point(dest.location)).apply { addStringProperty("icon", "pin-dest") })
        // HOS event pins only in trip planning.
        if (!navigating) {
            val r = route
            if (r != null) {
                for (e in hosPlan?.events ?: emptyList()) {
                    val icon = if (e.type == HosEvent.Type.BREAK) "pin-break" else "pin-reset"
                    // routeIndex is read against the current route's points, so the plan must
                    // belong to that route.
                    features.add(Feature.fromGeometry(point(r.points[e.routeIndex])).apply {
                        addStringProperty("icon", icon)
                    })
                }
            }
        }
        setSource("trip", FeatureCollection.fromFeatures(features))
    }

    private fun drawPois(pois: List<Poi>) {
        shownPois = pois
        setSource("pois", FeatureCollection.fromFeatures(pois.mapIndexed { i, p ->
            Feature.fromGeometry(point(p.location)).apply {
                // Plain "place" results get a neutral pin.
                val icon = if (p.category == Category.PLACE) "pin-place" else MapIcons.forCategory(p.category)
                addStringProperty("icon", icon)
                addStringProperty("label", mapLabel(p))
                addNumberProperty("idx", i)
            }
        }))
    }

    private fun drawHazards() {
        setSource("hazards", FeatureCollection.fromFeatures(hazards.mapIndexed { i, h ->
            Feature.fromGeometry(point(h.location)).apply { addNumberProperty("idx", i) }
        }))
    }

}

package com.solmetix.app

import android.graphics.RectF
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString

class MainActivity : AppCompatActivity() {

    companion object

    internal var map: MapLibreMap? = null
    private var style: Style? = null
    internal lateinit var ui: SheetUi
    internal lateinit var community: Community

    private var route: TruckRoute? = null
    internal var results: List<Poi> = emptyList()
    private var hazards: List<Hazard> = emptyList()
    private var hazardsBox: Box? = null
    private var hazardsLoadedAt: Long = 0L

    private var limitsBox: Box? = null
    private var shownPois: List<Poi> = emptyList()
    private var shownTruckPlaces: List<Poi> = emptyList()
    private var shownLimits: List<RoadLimit> = emptyList()

    /** Draws the road limits around the view: tinted lines plus their posted signs. Does nothing
     *  when zoomed out, or when the last loaded area still covers the view unless [force]. */
    private fun drawLimits(force: Boolean) {
        val m = map ?: return
        val s = style ?: return
        if (m.cameraPosition.zoom < 10.5) return
        val bb = m.projection.visibleRegion.latLngBounds
        val view = Box(bb.latitudeSouth, bb.longitudeWest,
            bb.latitudeNorth, bb.longitudeEast)
        val b = limitsBox
        // Reload only when a corner of the view falls outside the last loaded box; both corners
        // inside means the whole view is covered.
        if (!force && b != null &&
            b.contains(LatLng(view.south, view.west)) &&
            b.contains(LatLng(view.north, view.east))) return
        lifecycleScope.launch {
            RoadLimits.load(this@MainActivity)
            // Pad the view by 0.05° of latitude and 0.07° of longitude, so pans smaller than that
            // stay inside limitsBox and skip reloading.
            val wide = Box(view.south - 0.05, view.west - 0.07,
                view.north + 0.05, view.east + 0.07)
            limitsBox = wide
            val truck = TruckProfile.load(this@MainActivity)
            val list = RoadLimits.inBox(wide)
            // This is set before the sources below, so each "idx" refers to a position in the list
            // that onMapTap looks up.
            shownLimits = list
            val lines = mutableListOf<Feature>()
            val signs = mutableListOf<Feature>()
            list.forEachIndexed { i, rl ->
                // Whether this truck can't use the road; such signs rank first.
                val blocks = rl.blocks(truck)

                // A LineString needs at least two points; shorter geometry gets no line but can
                // still get signs.
                if (rl.line.size >= 2) {
                    lines += Feature.fromGeometry(
                        LineString.fromLngLats(rl.line.map { point(it) })
                    ).apply {
                        // Red for a weight limit (darker when it stops this truck), orange for
                        // hazmat, purple for truck bans.
                        addStringProperty("color",
                            when {
                                // The blocking case must come before the plain weight case, or
                                // every weight limit would get the lighter red.
                                rl.weightLbs != null && rl.weightBlocks(truck) -> "#D32F2F"
                                rl.weightLbs != null       -> "#E57373"
                                rl.hazmat != 0             -> "#EF6C00"
                                else                       -> "#8E24AA"
                            })
                    }
                }

                // Signs only where one is posted.
                if (!rl.showSign) return@forEachIndexed

                rl.weightLbs?.let { lbs ->
                    val lbl = rl.label ?: return@let
                    // The icon image has to exist in the style before a feature names it, and the
                    // same three values give the same id below.
                    MapIcons.ensureWeightSign(s, this@MainActivity, lbl,
                        rl.seasonal != null, rl.weightBlocks(truck))
                    signs += Feature.fromGeometry(point(rl.sign)).apply {
                        addStringProperty("icon",
                            MapIcons.weightSignId(lbl, rl.seasonal != null, rl.weightBlocks(truck)))
                        addNumberProperty("idx", i)
                        addNumberProperty("rank", if (blocks) 0 else 1)
                    }
                }
                if (rl.hazmat != 0) {
                    signs += Feature.fromGeometry(point(rl.hazmatSign)).apply {
                        // 1 bans hazmat outright; any other value allows local traffic.
                        addStringProperty("icon", if (rl.hazmat == 1) "sign-no-hazmat"
                            else "sign-no-hazmat-local")
                        addNumberProperty("idx", i)
                        addNumberProperty("rank", if (blocks) 0 else 1)
                    }
                }
                if (rl.trucks != 0) {
                    signs += Feature.fromGeometry(point(rl.trucksSign)).apply {
                        addStringProperty("icon", if (rl.trucks == 1) "sign-no-trucks"
                            else "sign-no-trucks-local")
                        addNumberProperty("idx", i)
                        addNumberProperty("rank", if (blocks) 0 else 1)
                    }
                }
            }
            setSource("limit-lines", FeatureCollection.fromFeatures(lines))
            setSource("limit-signs", FeatureCollection.fromFeatures(signs))
        }
    }

    /** Community reports. Along the whole route when there is one; otherwise around the view
     *  when zoomed in far enough. Refetches once the area isn't covered or after two minutes,
     *  or always when [force]d. */
    private fun maybeLoadHazards(force: Boolean = false) {
        val m = map ?: return
        val r = route
        val b = if (r != null) {
            // With a route, the box comes from a thinned copy of its points plus a 1,000 margin,
            // and it gets no extra padding.
            Box.of(Geo.thin(r.points, 5_000.0), 1_000.0)
        } else {
            if (m.cameraPosition.zoom < 7.0) return
            val bb = m.projection.visibleRegion.latLngBounds
            Box(bb.latitudeSouth, bb.longitudeWest, bb.latitudeNorth, bb.longitudeEast)
        }
        val cached = hazardsBox
        // Reuse only when the box is covered and the fetch is under two minutes (120,000 ms) old.
        if (!force && cached != null && cached.contains(LatLng(b.south, b.west)) &&
            cached.contains(LatLng(b.north, b.east)) &&
            System.currentTimeMillis() - hazardsLoadedAt < 2 * 60_000L) return
        // Unrouted, pad the box so small pans don't refetch.
        val wide = if (r != null) b else Box(
            b.south - 0.2, b.west - 0.2, b.north + 0.2, b.east + 0.2
        )
        // The box and time are stored before the fetch, so a failed fetch still holds off
        // refetching for two minutes, and the old hazards stay shown.
        hazardsBox = wide
        hazardsLoadedAt = System.currentTimeMillis()
        lifecycleScope.launch {
            runCatching { community.hazards(wide) }.onSuccess {
                hazards = it
                drawHazards()
            }
        }
    }

    /** Opens whatever was tapped: a POI, a truck place, a road limit or a hazard. Returns whether
     *  a feature was hit. */
    private fun onMapTap(p: org.maplibre.android.geometry.LatLng): Boolean {
        val m = map ?: return false
        val pt = m.projection.toScreenLocation(p)
        // The hit area is a 36 dp square centred on the tap.
        val pad = ui.dp(18)
        val box = RectF(pt.x - pad, pt.y - pad, pt.x + pad, pt.y + pad)

        // Back goes to the results list if there is one, else home.
        m.queryRenderedFeatures(box, "pois-layer").firstOrNull()?.let { f ->
            val poi = shownPois.getOrNull(f.getNumberProperty("idx")?.toInt() ?: -1)
                ?: return false
            val back: () -> Unit = if (results.isNotEmpty()) { { showResults() } }
                else { { showCurrentHome() } }
            showPlace(poi, back)
            return true
        }

        // Truck places always go back home.
        m.queryRenderedFeatures(box, "truck-places-layer").firstOrNull()?.let { f ->
            val poi = shownTruckPlaces.getOrNull(f.getNumberProperty("idx")?.toInt() ?: -1)
                ?: return false
            showPlace(poi) { showCurrentHome() }
            return true
        }

        // The limit itself, spelled out: what the sign says and what it means for you.
        m.queryRenderedFeatures(box, "limit-signs-layer").firstOrNull()?.let { f ->
            val rl = shownLimits.getOrNull(f.getNumberProperty("idx")?.toInt() ?: -1)
                ?: return false
            // For example, a weight limit that also bans hazmat gets the title "Weight limit • No
            // hazmat".
            val what = listOfNotNull(
                rl.weightLbs?.let { if (rl.seasonal != null) "Seasonal weight limit" else "Weight limit" },
                when (rl.hazmat) { 1 -> "No hazmat"; 2 -> "Hazmat: local only"; else -> null },
                when (rl.trucks) { 1 -> "No trucks"; 2 -> "Trucks: local delivery only"; else -> null },
            ).joinToString(" • ")
            AlertDialog.Builder(this)
                .setTitle(what)
                .setMessage(rl.describe(TruckProfile.load(this)) +
                    "\n\nFrom OpenStreetMap. Always go by the posted signs.")
                .setPositiveButton("OK", null)
                .show()
            return true
        }

        // Hazard, else nothing.
        m.queryRenderedFeatures(box, "hazards-layer").firstOrNull()?.let { f ->
            val hz = hazards.getOrNull(f.getNumberProperty("idx")?.toInt() ?: -1)
                ?: return false
            AlertDialog.Builder(this)
                .setTitle("${hz.glyph} ${Hazards.label(hz.type)}")
                .setMessage("Reported by a driver ${Fmt.ago(hz.atMs)}.")
                // Confirming sends a fresh report of the same hazard.
                .setPositiveButton("Still there") { _, _ -> sendHazard(hz.type, hz.location) }
                .setNegativeButton("OK", null)
                .show()
            return true
        }
        return false
    }
}

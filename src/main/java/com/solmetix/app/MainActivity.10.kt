package com.solmetix.app

import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

class MainActivity : AppCompatActivity() {
    companion object {}

    enum class Page { HOME, RESULTS, PLACE, TRIP, SEARCH }

    internal lateinit var ui: SheetUi
    internal var page = Page.HOME

    internal var currentPlace: Poi? = null
    internal var results: List<Poi> = emptyList()

    private var route: TruckRoute? = null
    private var tripDest: TripStop? = null
    private var drawnRoute: TruckRoute? = null
    private var hosPlan: HosPlan? = null

    internal var map: MapLibreMap? = null
    private lateinit var mapView: MapView
    private var style: Style? = null

    private var navigating = false
    private var following = true

    private lateinit var navTop: View
    private lateinit var navBottom: View
    private lateinit var navArrow: TextView
    private lateinit var navDistance: TextView
    private lateinit var navInstruction: TextView
    private lateinit var navExit: TextView
    private lateinit var navSign: TextView
    private lateinit var navEta: TextView
    private lateinit var navRemaining: TextView
    private lateinit var navHos: TextView
    private lateinit var navSpeed: TextView
    private lateinit var limitSign: View
    private lateinit var limitValue: TextView
    private lateinit var laneRow: LinearLayout
    private lateinit var alertCard: View
    private lateinit var alertTitle: TextView
    private lateinit var alertDetail: TextView
    private lateinit var alertDistance: TextView

    internal fun render(s: NavState?) {
        // A null state leaves navigation mode if it was on; otherwise nothing changes.
        if (s == null) {
            if (navigating) exitNavUi()
            return
        }
        if (!navigating) {
            enterNavUi()
            // Restore the trip destination from the nav session.
            if (tripDest == null) tripDest = NavSession.destination
        }
        val state = s

        // Identity, not equality: a new route object always redraws and drops the rest-stop plan,
        // even if its geometry matches the old one.
        if (route !== state.route) {
            route = state.route
            hosPlan = null     // recompute rest stops against the new route
            drawRoute(state.route)
            drawTripMarkers()
        }

        val loc = state.location
        val u = state.update

        // While rerouting, only the instruction changes; the distance, ETA and limit fields keep
        // their last values.
        if (state.rerouting) {
            navInstruction.text = "Recalculating\u2026"
        } else if (u != null) {
            // With no next step, the banner keeps the previous step's arrow, distance and signs.
            u.next?.let { step ->
                navArrow.text = step.arrow
                navDistance.text = Fmt.distance(u.distToNextM)
                navInstruction.text = step.shortInstruction
                navExit.text = step.exitNumber?.let { "EXIT $it" } ?: ""
                navExit.visibility = if (step.exitNumber != null) View.VISIBLE else View.GONE
                navSign.text = step.signText ?: ""
                navSign.visibility = if (step.signText != null) View.VISIBLE else View.GONE
            }

            navEta.text = Fmt.arrivalClock(u.remainingSec)
            navRemaining.text =
                Fmt.distance(u.remainingM) + "  •  " + Fmt.duration(u.remainingSec)

            // A limit of zero or less is treated as unknown, and the sign is hidden.
            if (u.speedLimitMps > 0) {
                limitSign.visibility = View.VISIBLE
                limitValue.text = "${Fmt.mph(u.speedLimitMps)}"
            } else {
                limitSign.visibility = View.GONE
            }
        }

        // The HOS line. Its text turns red when the next stop is under
        // 30 minutes away.
        state.hos?.let { h ->
            navHos.visibility = View.VISIBLE
            navHos.text =
                "HOS  Drive ${Fmt.hhmm(h.driveLeftSec)} • " +
                        "Shift ${Fmt.hhmm(h.shiftLeftSec)} • " +
                        "Break ${Fmt.hhmm(h.breakDueSec)}"
            // 30 * 60 = 1800 seconds.
            val low = h.untilNextStopSec < 30 * 60
            navHos.setTextColor(ui.color(if (low) R.color.danger else R.color.text_main))
        } ?: run {
            navHos.visibility = View.GONE
        }

        // Lane guidance. Hidden when there are no lanes.
        renderLanes(state.lanes)

        // Hazard alert ahead.
        state.alert?.let { a ->
            alertCard.visibility = View.VISIBLE
            alertTitle.text = a.title
            alertDetail.text = a.detail
            alertDistance.text = Fmt.distance(a.distanceM)
        } ?: run {
            alertCard.visibility = View.GONE
        }

        if (loc != null) {
            navSpeed.text = "${Fmt.mph(loc.speed)}"

            // Speeds are in m/s. A 29.06 m/s (65 mph) limit turns the speed red only above 31.26
            // m/s, about 70 mph.
            val over = u != null && u.speedLimitMps > 0 &&
                    loc.speed > u.speedLimitMps + 2.2f   // ≈5 mph slop

            navSpeed.setTextColor(ui.color(if (over) R.color.danger else R.color.text_main))

            // Any failure while pushing the fix to the location component is discarded, so camera
            // following still runs below.
            runCatching {
                map?.locationComponent
                    ?.takeIf { it.isLocationComponentActivated }
                    ?.forceLocationUpdate(loc)
            }
            if (following) followCamera(loc)
        }

    }

    private var shownLanes: List<Lane>? = null
    private fun renderLanes(lanes: List<Lane>?) {
        // When both are null, this returns without touching the row, so the row keeps whatever
        // visibility it had.
        if (lanes == shownLanes) return
        shownLanes = lanes
        laneRow.removeAllViews()
        if (lanes.isNullOrEmpty()) {
            laneRow.visibility = View.GONE
            return
        }
        val pad = ui.dp(6)
        for (lane in lanes) {
            val cell = TextView(this).apply {
                text = lane.arrows
                gravity = android.view.Gravity.CENTER
                textSize = 24f
                minWidth = ui.dp(42)
                setPadding(pad, pad / 2, pad, pad / 2)
                setBackgroundResource(R.drawable.lane_bg)
                setTextColor(
                    if (lane.recommended) ui.color(R.color.accent) else 0x55FFFFFF
                )
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = ui.dp(3); marginEnd = ui.dp(3) }
            laneRow.addView(cell, lp)
        }
        laneRow.visibility = View.VISIBLE
    }

    private fun followCamera(loc: Location) {
        val m = map ?: return
        val truckUp = AppSettings.truckUp(this)

        val bearing = when {
            !truckUp -> 0.0                          // north up, fixed
            // GPS bearing is trusted only above 2 m/s (about 4.5 mph), since it is unreliable when
            // nearly stopped.
            loc.hasBearing() && loc.speed > 2f -> loc.bearing.toDouble()
            else -> m.cameraPosition.bearing         // hold last heading when slow
        }

        // While navigating, pad the camera so the truck sits below the guidance
        // banner and above the bottom panel. Heading-up pads the top by 45% of
        // the map, north-up by 20%; neither pads less than the banner height.
        val topPad = if (!navigating) 0.0 else {
            // Example: with a 1000 px map and a 260 px banner, truck-up pads 450 px at the top,
            // and north-up pads 260 px because 200 px is less than the banner.
            val lowHud = (0.2 * mapView.height).coerceAtLeast(navTop.height.toDouble())
            if (truckUp) (0.45 * mapView.height).coerceAtLeast(navTop.height.toDouble())
            else lowHud
        }
        val bottomPad = if (navigating) navBottom.height.toDouble() else 0.0

        // The camera moves over 900 ms.
        m.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(org.maplibre.android.geometry.LatLng(loc.latitude, loc.longitude))
                    .zoom(
                        when {
                            !navigating -> 14.5
                            // Above 25 m/s (about 56 mph), the camera zooms out a step to show
                            // more road ahead.
                            loc.speed > 25f -> 15.0
                            else -> 16.5
                        }
                    )
                    // Tilt only in truck-up. North-up stays flat.
                    .tilt(
                        when {
                            !truckUp -> 0.0
                            // A truck-up camera outside navigation still tilts, but less.
                            navigating -> 55.0
                            else -> 40.0
                        }
                    )
                    .bearing(bearing)
                    .padding(0.0, topPad, 0.0, bottomPad)
                    .build()
            ),
            900
        )
    }

    /**
     * GeoJSON points take longitude first, so the order is swapped here.
     */
    private fun point(p: LatLng): Point = Point.fromLngLat(p.longitude, p.latitude)

    private fun setSource(id: String, fc: FeatureCollection) {
        style?.getSourceAs<GeoJsonSource>(id)?.setGeoJson(fc)
    }

    // Redraws the route, the trip markers, the POIs, the hazards, the limits
    // and the truck places against the current style.
    private fun drawEverything() {
        route?.let {
            drawnRoute = null          // force the route source to repopulate
            drawRoute(it)
        } ?: setSource("route", FeatureCollection.fromFeatures(emptyList()))
        drawTripMarkers()
        // On the results page, all results are drawn; on other pages, only the current place, or
        // nothing when there is none.
        drawPois(if (page == Page.RESULTS) results else listOfNotNull(currentPlace))
        drawHazards()
        drawLimits(force = true)
        drawTruckPlaces(force = true)
    }

}

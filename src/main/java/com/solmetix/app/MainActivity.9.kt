package com.solmetix.app

import android.location.Location
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap

// Parking search, the route-building pipeline, trip clearing, and switching the screen
// between navigation and trip-planning layouts. Members used here that are declared in
// other parts of this class:
//   private fun enablePuck()
//   private fun here(): LatLng?
//   private fun showHome()
//   fun showResults()
//   fun loadCommunityFor(list: List<Poi>, then: () -> Unit)
//   private fun showTrip()
//   private fun hideKeyboard()
//   private fun searchCategory(cat: Category)
//   private fun drawEverything()
//   private fun drawRoute(r: TruckRoute)
//   private fun drawTripMarkers()
//   private fun drawPois(pois: List<Poi>)
//   private fun maybeLoadHazards(force: Boolean)
//   fun fitTo(points: List<LatLng>)
//   private fun planHos(r: TruckRoute): HosPlan
//   private fun busy(message: String, block: suspend () -> Unit)
//   fun toast(t: String)
class MainActivity : AppCompatActivity() {

    companion object

    private lateinit var places: PlacesRepo
    private var map: MapLibreMap? = null
    private var lastLocation: Location? = null
    private var route: TruckRoute? = null
    private var drawnRoute: TruckRoute? = null
    private var hosPlan: HosPlan? = null
    private var navigating = false
    private var following = true

    // ---- UI ----
    private lateinit var topBar: View
    private lateinit var alertCard: View
    private lateinit var navTop: View
    private lateinit var navBottom: View
    private lateinit var navInstruction: TextView
    private lateinit var navDistance: TextView
    private lateinit var sheetBehavior: BottomSheetBehavior<View>
    private var busy = false                           // a network/compute op is running

    // Final destination of the trip being planned or driven.
    private var tripDest: TripStop? = null
    private val tripStops = mutableListOf<TripStop>()   // waypoints; sorted along-route
    private var routeLimits: List<RoadLimit> = emptyList() // posted limits for the route
    // What the single results/trip sheet is showing right now.
    private enum class Page { HOME, RESULTS, PLACE, TRIP, SEARCH }
    private var page = Page.HOME
    private var results: List<Poi> = emptyList()
    private var resultsTitle = ""
    private var resultsSub = ""

    // Set when "Cheapest diesel" is picked, so results are ordered by price.
    private var sortByPrice = false

    private fun findParkingFor(e: HosEvent) {
        val r = route ?: return
        // Search the stretch covering the last 90 minutes of driving before the event is due.
        val startIdx = HosPlanner.indexAtTime(r, (e.driveSec - 5400).coerceAtLeast(0.0))
        // The search window starts 5400 s of driving before the event, or at the route start when
        // the event is due sooner. For example, an event at driveSec 3000 gives time 0, so the
        // search covers the start of the route up to the event's index.
        val fromM = r.geometry.cumulative[startIdx]
        val toM = r.geometry.cumulative[e.routeIndex]
        busy("Finding parking…") {
            val found = places.alongRoute(r, listOf(Category.PARKING), fromM, toM)
            results = HosPlanner.suggestions(r, e, found)
            resultsChip = Category.PARKING
            resultsTitle = "Parking for your ${e.type.label}"
            resultsSub = "Due ${Fmt.clock(e.etaEpochMs)} • latest spots first"
            showResults()
            // Community data arrives later; results are redrawn only if the sheet is still on the
            // results page.
            loadCommunityFor(results) { if (page == Page.RESULTS) showResults() }
        }
    }

    private fun pickAhead() {
        val labels = listOf("💲 Cheapest diesel") + Category.chips.map { it.label }
        AlertDialog.Builder(this).setTitle("What's ahead?")
            .setItems(labels.toTypedArray()) { _, i ->
                sortByPrice = i == 0
                // Index 0 is the prepended diesel entry, so the chip indices are shifted by one.
                searchCategory(if (i == 0) Category.DIESEL else Category.chips[i - 1])
            }
            .show()
    }

    private fun goTo(p: Poi) {
        // Chose a destination from the picker → preview the truck-safe route for it.
        tripStops.clear()
        tripDest = TripStop(p.name, p.location)
        computeRoute()
    }

    private fun addStop(p: Poi) {
        val r = route
        val stop = TripStop(p.name, p.location)
        // With no route, goTo clears tripStops, so this stop becomes the destination and not a
        // waypoint.
        if (r == null) { goTo(p); return } // no route yet: make this the destination
        // Add as a waypoint: re-order the stop list along the route, then re-route.
        tripStops.add(stop)
        // Stops are ordered by their progress along the old route, before it is recomputed through
        // the new stop.
        tripStops.sortBy { com.solmetix.app.trip.AlongRoute.progressAt(r, it.location, 1) }
        computeRoute()
    }

    // Build (or rebuild) the preview route from the current position to tripDest,
    // through tripStops in along-route order. Optional onDone for mid-trip re-routes.
    private fun computeRoute(onDone: ((TruckRoute) -> Unit)? = null) {
        val dest = tripDest ?: return
        // Start from the nav session's position if there is one, else the last GPS fix.
        val loc = NavSession.state.value?.location ?: lastLocation ?: run { toast("Waiting for GPS…"); return }
        // A bearing is passed only when the fix has one and the speed is over 3 m/s; otherwise it
        // is null.
        val bearing = if (loc.hasBearing() && loc.speed > 3f) loc.bearing else null
        val profile = TruckProfile.load(this)
        busy("Finding a truck-safe route…") {
            val r = withContext(Dispatchers.IO) {
                RoutePlanner.buildRoute(loc.latLng, dest.location, profile, bearing, this@MainActivity)
            }
            // Posted limits along the new route.
            RoadLimits.load(this@MainActivity)
            routeLimits = withContext(Dispatchers.Default) { limitsFor(r, profile) }
            route = r
            hosPlan = planHos(r)
            results = emptyList()
            drawPois(emptyList())
            drawRoute(r)
            drawTripMarkers()
            // A mid-trip re-route hands the route to onDone and does not open the trip sheet or
            // refit the camera.
            if (onDone != null) onDone(r) else { showTrip(); fitTo(r.points) }
            maybeLoadHazards(force = true)
        }
    }

    private fun clearTrip() {
        // A trip being driven is never torn down from here; exitNavUi clears the flag first and
        // then calls this.
        if (navigating) return
        tripDest = null; tripStops.clear(); route = null; drawnRoute = null
        hosPlan = null; results = emptyList(); routeLimits = emptyList()
        drawEverything()
        showHome()
    }

    // Start turn-by-turn for the current route: hand it to [NavService]
    // and flip the screen into the navigation layout.
    private fun startNavigation() {
        val r = route ?: return
        NavSession.route = r
        NavSession.destination = tripDest
        // toList gives the session its own copy, so later changes to tripStops do not reach it
        // until it is reassigned.
        NavSession.stops = tripStops.toList()
        following = true
        NavService.start(this)
        enterNavUi()
        val first = r.maneuvers.firstOrNull()
        navInstruction.text = first?.shortInstruction ?: "Head to the route"
        navDistance.text = ""
    }

    // Add a stop while navigating, re-route, and keep navigating.
    private fun addStopWhileDriving(p: Poi) {
        // The new stop goes ahead of the stops still left on the trip.
        tripStops.clear(); tripStops.add(TripStop(p.name, p.location)); tripStops.addAll(NavSession.stops)
        // The session's destination is kept, and tripDest is the fallback when the session has
        // none.
        tripDest = NavSession.destination ?: tripDest
        computeRoute { r ->
            NavSession.route = r
            NavSession.destination = tripDest
            NavSession.stops = tripStops.toList()
            // The service is started again so it picks up the new route, destination and stops.
            NavService.start(this)
            sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            toast("Stop added: ${p.name}")
        }
    }

    // Switch to the turn-by-turn layout: keep the screen on, show only the maneuver card,
    // tuck the search bar, and hide Report.
    private fun enterNavUi() {
        navigating = true
        // Keep the display awake while navigating.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        topBar.visibility = View.GONE       // whole-route search isn't wanted turn-by-turn
        navTop.visibility = View.VISIBLE
        navBottom.visibility = View.VISIBLE
        findViewById<View>(R.id.btnReport).visibility = View.GONE // no reports while driving
        // The sheet must be hideable for STATE_HIDDEN to be accepted; exitNavUi sets it back to
        // false.
        sheetBehavior.isHideable = true
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        hideKeyboard()
        drawPois(emptyList())               // clear any leftover search pins
        enablePuck()                        // the current position stays visible until the trip ends
    }

    private fun exitNavUi() {
        // navigating must be false before clearTrip runs below, because clearTrip returns without
        // doing anything while a trip is being driven.
        navigating = false
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        navTop.visibility = View.GONE
        alertCard.visibility = View.GONE  // drop any alert still showing
        navBottom.visibility = View.GONE
        topBar.visibility = View.VISIBLE
        findViewById<View>(R.id.btnReport).visibility = View.VISIBLE
        sheetBehavior.isHideable = false
        clearTrip()                         // tear down route/destination/trip pins
        enablePuck()                        // restore current-location for the next search
        // Snap the camera back to a plain 2D top-down view of the current location,
        // undoing the driving zoom + tilt.
        here()?.let { loc ->
            map?.animateCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder().target(org.maplibre.android.geometry.LatLng(loc.latitude, loc.longitude))
                    .zoom(13.0).tilt(0.0).bearing(0.0).padding(0.0, 0.0, 0.0, 0.0).build()
            ))
        }
    }

    /**
     * This is set to PARKING by findParkingFor alongside the results it fills in.
     */
    private var resultsChip: Category? = null
}

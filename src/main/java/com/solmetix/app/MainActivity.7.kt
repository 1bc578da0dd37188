package com.solmetix.app

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap

class MainActivity : AppCompatActivity() {

    companion object

    /** Which bottom-sheet screen is showing. */
    private enum class Page { HOME, RESULTS, PLACE, TRIP, SEARCH }

    private var map: MapLibreMap? = null
    private lateinit var ui: SheetUi

    private lateinit var searchBar: EditText
    private lateinit var btnClearSearch: View
    private var searchJob: Job? = null

    private var page: Page = Page.HOME
    private var currentPlace: Poi? = null
    private val tripStops = mutableListOf<TripStop>()    // waypoints, in order, between where you are and the destination
    private var tripDest: TripStop? = null               // when set, the sheet is in trip-planning mode
    private var route: TruckRoute? = null
    private var hosPlan: HosPlan? = null
    private var routeLimits: List<RoadLimit> = emptyList()
    private var sortByPrice = false   // set by the "cheapest diesel" chip

    /** Sends the chosen status report for the place, then shows the place again. */
    private fun showPlaceChoice(p: Poi, choices: List<Pair<String, String>>, back: () -> Unit, i: Int) {
        sendStatus(p, choices[i].first, choices[i].second) { showPlace(p, back) }
    }

    // ---- trip planning --------------------------------------------------------

    private fun showTrip() {
        // Without a route or a destination there is no trip to show, so the home sheet is shown
        // instead.
        val r = route ?: return showHome()
        val dest = tripDest ?: return showHome()
        page = Page.TRIP
        // The trip sheet shows no single place, so the selected place is dropped.
        currentPlace = null
        ui.clear()
        ui.title("Trip to ${dest.name}") { clearTrip() }

        ui.card { c ->
            ui.text(Fmt.duration(r.durationSec) + "  •  " + Fmt.distance(r.lengthMeters), 22f, color = R.color.primary, bold = true, parent = c)
            if (r.hasTraffic) {
                // Whole minutes, rounded down: a 90 s delay shows as 1 min, and anything under 60
                // s reads as clear.
                val delay = (r.trafficDelaySec / 60).toInt()
                ui.text(if (delay >= 1) "Traffic adds $delay min" else "Traffic is clear",
                    color = when { delay >= 10 -> R.color.danger; delay >= 1 -> R.color.warn; else -> R.color.text_dim },
                    parent = c)
            }
            // arrival time or HOS summary
            val hp = hosPlan
            if (hp != null && hp.events.isNotEmpty()) {
                val days = hp.days
                // Only counts above one get the plural, so a single day reads "1 day".
                ui.text("Arrive ${Fmt.clock(hp.arrivalEpochMs)} with HOS stops (${days} day${if (days > 1) "s" else ""})", bold = true, parent = c)
            } else {
                ui.text("Arrive ${Fmt.arrivalClock(r.durationSec)}", bold = true, parent = c)
            }
            ui.text(TruckProfile.load(this@MainActivity).summary(), 13f, R.color.text_dim, parent = c)
            ui.text(r.source, 12f, R.color.text_dim, parent = c)
            r.warnings.forEach { ui.text(it, 13f, R.color.warn, parent = c) }
            // road restrictions on the path
            val truck = TruckProfile.load(this@MainActivity)
            // At most five restrictions are listed, in the order routeLimits holds them.
            routeLimits.take(5).forEach { lim ->
                val kind = when {
                    // Weight is checked before hazmat, and any limit that blocks on neither is
                    // shown as a plain truck ban.
                    lim.weightBlocks(truck) -> "${lim.label} weight limit"
                    lim.hazmatBlocks(truck) -> "No hazmat"
                    else -> "No trucks"
                }
                val road = lim.name.ifBlank { "unnamed road" }
                ui.text("⚠ Route uses a road marked $kind: $road. Check the signs.", 13f, R.color.danger, parent = c)
                    .setOnClickListener {
                        map?.animateCamera(CameraUpdateFactory
                            .newLatLngZoom(org.maplibre.android.geometry.LatLng(lim.sign.latitude, lim.sign.longitude), 15.0))
                    }
            }
        }

        // the stop list: you → each stop → destination
        ui.card { c ->
            ui.text("Stops", bold = true, parent = c)
            ui.row("Your location", glyph = "●", parent = c)
            tripStops.forEachIndexed { i, s ->
                ui.row(s.name, sub = "Stop ${i + 1} • tap to remove", glyph = "${i + 1}", parent = c) {
                    // Removes by the position captured when the row was built, then routes again
                    // from the shorter list.
                    tripStops.removeAt(i)
                    computeRoute()
                }
            }
            ui.row(dest.name, sub = "Destination", glyph = "⚑", parent = c)
        }

        // HOS HUD
        if (AppSettings.hosOn(this)) {
            ui.card { c ->
                val clock = HosClock.load(this@MainActivity)
                ui.text("Hours of service plan", bold = true, parent = c)
                val hp = hosPlan
                if (hp != null && hp.events.isNotEmpty()) {
                    for (e in hp.events) {
                        val glyph = if (e.type == HosEvent.Type.BREAK) "☕" else "\uD83D\uDECF"
                        // The unit is stripped because the row text already says "mile".
                        // e.routeIndex must be a valid index into cumulative.
                        val mi = Fmt.miles(r.geometry.cumulative[e.routeIndex]).removeSuffix(" mi")
                        ui.row("$glyph  ${e.type.label} by ${Fmt.clock(e.etaEpochMs)}",
                            sub = "Around mile $mi • tap to find parking", parent = c) { findParkingFor(e) }
                    }
                } else {
                    // With no HOS stops, the whole route time counts as driving. For example, 6 h
                    // left minus a 4 h route leaves 2 h.
                    val usedAfter = r.durationSec
                    ui.text("No breaks needed on this trip. You'll have ${Fmt.hhmm(clock.driveLeftSec - usedAfter)} drive time left.",
                        color = R.color.text_dim, parent = c)
                }
                ui.text("Clocks: drive ${Fmt.hhmm(clock.driveLeftSec)} • shift ${Fmt.hhmm(clock.shiftLeftSec)} • break in ${Fmt.hhmm(clock.breakDueSec)}",
                    12f, R.color.text_dim, parent = c)
            }
        }

        // search along the route
        ui.text("Along your route", bold = true, topDp = 14)
        // The price chip is prepended, so chip i > 0 maps to Category.chips[i - 1]. For example, i
        // = 3 selects chips[2].
        val allChips = listOf("💲 Cheapest diesel") + Category.chips.map { "${it.glyph} ${it.label}" }
        ui.chips(allChips) { i ->
            sortByPrice = (i == 0)
            // The price chip searches diesel with price sorting on. Every other chip clears
            // sortByPrice.
            searchCategory(if (i == 0) Category.DIESEL else Category.chips[i - 1])
        }

        ui.buttons(
            SheetUi.Btn("Clear") { clearTrip() },
            SheetUi.Btn("Start", primary = true, colorRes = R.color.go) { startNavigation() },
        )
        showSheet(expand = false)
    }


    // ---- search-as-you-type ----------------------------------------------------

    private fun setupSearch() {
        searchBar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val q = (s?.toString() ?: "").trim()
                btnClearSearch.visibility = if (q.isEmpty()) View.GONE else View.VISIBLE
                // Cancel before the length check, so shortening the query below three characters
                // also stops a search already running.
                searchJob?.cancel()
                // Typing needs three characters, but pressing the search key runs any non-empty
                // query.
                if (q.length < 3) return      // too short to search
                searchJob = lifecycleScope.launch { runSearch(q) }
            }
        })

        searchBar.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchJob?.cancel()
                val q = searchBar.text.toString().trim()
                if (q.isNotEmpty()) searchJob = lifecycleScope.launch { runSearch(q) }
                hideKeyboard()
                true
            } else false
        }

        btnClearSearch.setOnClickListener {
            searchBar.setText("")
            hideKeyboard()
            // Only the search page falls back to home. Clearing the bar on any other page leaves
            // that sheet showing.
            if (page == Page.SEARCH) showCurrentHome()
        }
    }
}

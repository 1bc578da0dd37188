package com.solmetix.app

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private var currentPlace: Poi? = null
    private var resultsChip: Category? = null
    private var route: TruckRoute? = null
    private var sortByPrice = false
    private lateinit var ui: SheetUi
    private var page = Page.HOME
    private var results: List<Poi> = emptyList()
    private var resultsTitle = ""
    private var resultsSub = ""
    private var statuses: Map<String, List<StatusReport>> = emptyMap()
    private var prices: Map<String, FuelPrice> = emptyMap()
    private var ratings: Map<String, Rating> = emptyMap()

    /** Which view the bottom sheet is showing. */
    enum class Page { HOME, RESULTS, PLACE, TRIP, SEARCH }

    /** The grey line under a result: distance, ETA, rating, latest report, parking, origin. */
    private fun resultSubline(p: Poi): String {
        val parts = ArrayList<String>()
        val navAlong = NavSession.state.value?.update?.alongM
        if (p.alongM != null) {
            // For example, a place 12000 m along with navigation at 4000 m shows 8000 m ahead.
            val ahead = p.alongM - (navAlong ?: 0.0)
            parts += if (navAlong != null) {
                "${Fmt.distance(ahead)} ahead"
            } else {
                "Mile ${Fmt.miles(p.alongM).removeSuffix(" mi")}"
            }
            // Only mention the detour when the place is more than 400 m off the route.
            p.offRouteM?.let { if (it > 400.0) parts += "${Fmt.distance(it)} off route" }
            route?.let { r ->
                p.routeIndex?.let { i ->
                    val t = r.timeAtSec[i] -
                        (NavSession.state.value?.update?.let { u -> r.timeAtSec[u.pointIndex] } ?: 0.0)
                    // A place already passed gives t ≤ 0, so no ETA is shown.
                    if (t > 0.0) parts += "~" + Fmt.clock(System.currentTimeMillis() + (1000 * t).toLong())
                }
            }
        } else {
            here()?.let { parts += "${Fmt.distance(Geo.meters(it, p.location))} away" }
        }
        ratings[p.id]?.let {
            parts += String.format(Locale.US, "\u2605 %.1f (%d)", it.average, it.count)
        }
        statuses[p.id]?.firstOrNull()?.let {
            parts += "${it.value} \u2022 ${Fmt.ago(it.atMs)}"
        }
        if (p.truckSpots != null && p.category.canPark) parts += "${p.truckSpots} spots"
        if (p.addedByDriver) parts += "Added by a driver"
        return parts.joinToString(" \u2022 ")
    }

    /** Results as found, or with priced stations first, cheapest diesel leading. */
    private fun sortedResults(): List<Poi> {
        if (!sortByPrice) return results
        val (priced, rest) = results.partition { prices[it.id] != null }
        // The partition guarantees every priced entry has a price. Unpriced places keep their
        // found order after them.
        return priced.sortedBy { prices[it.id]!!.diesel } + rest
    }

    fun showResults() {
        page = Page.RESULTS
        currentPlace = null
        ui.clear()
        ui.title(resultsTitle, resultsSub) { showCurrentHome() }
        if (resultsChip?.fuel == true) {
            ui.chips(listOf(if (sortByPrice) "\u2713 Cheapest diesel first" else "Sort by diesel price")) {
                sortByPrice = !sortByPrice
                // The page is rebuilt so the chip label and the row order reflect the toggle.
                showResults()
            }
        }
        if (results.isEmpty()) {
            ui.text("Nothing found here.", color = R.color.text_dim, padTop = 8)
        }
        for (p in sortedResults()) {
            val price = prices[p.id]?.let { String.format(Locale.US, "\$%.3f", it.diesel) }
            ui.row(p.name, resultSubline(p), price, glyph = p.category.glyph) {
                showPlace(p) { showResults() }
            }
            ui.divider()
        }
        if (route == null && resultsChip != null) {
            ui.text("Missing something? Check OpenStreetMap for newer places here", 13f, R.color.primary, padTop = 10)
                .setOnClickListener { refreshHere() }
        }
        drawPois(results)
        showSheet(results.isNotEmpty())
    }

    /** Fetches reports, prices and ratings for the given places, then runs [then]. */
    fun loadCommunityFor(list: List<Poi>, then: () -> Unit) {
        // An empty list returns before launching, so then is never called and the caller's
        // continuation does not run.
        if (list.isEmpty()) return
        val ids = list.map { it.id }
        lifecycleScope.launch {
            // The three fetches run one after another, and then runs only after all finish. Each
            // map is replaced whole, so places outside ids lose their reports, prices and ratings.
            statuses = Community.statuses(ids)
            prices = Community.prices(ids)
            ratings = Community.ratings(ids)
            then()
        }
    }
}

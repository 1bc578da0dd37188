/*
 * Runs one category search and publishes it to the activity. It picks a window ahead on the route,
 * the whole route, or a search near the centre. It then writes the results, title, subtitle and
 * chip onto the activity and shows the results page. Community data loads afterwards and redraws
 * only if the results page is still open.
 */
package com.solmetix.app

/**
 * The category search of [MainActivity.searchCategory] as a coroutine step.
 * Searches along the route when there is one, otherwise near [center].
 */

class SearchCategoryJob(
    private val route: TruckRoute?,
    private val activity: MainActivity,
    private val navAlong: Double?,
    private val cat: Category,
    private val center: LatLng,
) {
    suspend fun run() {
        val places = activity.places
        activity.results = if (route != null) {
            if (navAlong != null) {
                // The window starts at navAlong and ends 480,000 further along, capped at the
                // route's totalM. For example, navAlong 100,000 on a 300,000 route gives an end of
                // 300,000.
                places.alongRoute(route, listOf(cat), navAlong, minOf(navAlong + 480_000.0, route.geometry.totalM))
            } else {
                places.alongRoute(route, listOf(cat))
            }
        } else {
            places.nearby(center, cat)
        }
        activity.resultsTitle = if (route != null) {
            if (activity.sortByPrice) "Cheapest diesel" else cat.label
        } else {
            cat.label
        }
        activity.resultsSub = if (route != null) {
            (if (navAlong != null) "Ahead on your route • " else "Along your route • ") + activity.results.size
        } else {
            "Near this area • " + activity.results.size
        }
        activity.resultsChip = cat
        activity.showResults()
        // Fitting applies only to the nearby search. It uses at most 25 results plus the centre,
        // so the searched area stays in view.
        if (route == null && activity.results.isNotEmpty()) {
            activity.fitTo(activity.results.take(25).map { it.location } + center)
        }
        activity.loadCommunityFor(activity.results) {
            if (activity.page == MainActivity.Page.RESULTS) {
                activity.showResults()
            }
        }
    }
}

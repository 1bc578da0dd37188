/*
 * Re-fetches community statuses, prices and ratings for one place, merges differing results into
 * the activity's caches, and redraws the place page if anything changed.
 */
package com.solmetix.app

internal suspend fun refreshPlace(
    activity: MainActivity,
    poi: Poi,
    back: () -> Unit,
) {
    // A failed lookup yields null and leaves that part of the cached data untouched.
    val latestStatuses = runCatching { activity.community.statuses(listOf(poi.id)) }.getOrNull()
    val latestPrices = runCatching { activity.community.prices(listOf(poi.id)) }.getOrNull()
    val latestRatings = runCatching { activity.community.ratings(listOf(poi.id)) }.getOrNull()

    var changed = false
    // Only this place's entry is compared; removing its key first drops a stale entry when the
    // fetched rows lack it.
    latestStatuses?.takeIf { it[poi.id] != activity.statuses[poi.id] }?.let { rows ->
        activity.statuses = activity.statuses - poi.id + rows
        changed = true
    }
    latestPrices?.takeIf { it[poi.id] != activity.prices[poi.id] }?.let { rows ->
        activity.prices = activity.prices - poi.id + rows
        changed = true
    }
    latestRatings?.takeIf { it[poi.id] != activity.ratings[poi.id] }?.let { rows ->
        activity.ratings = activity.ratings - poi.id + rows
        changed = true
    }

    // The fetches suspend, so the user may have left this place meanwhile.
    if (changed && activity.currentPlace?.id == poi.id && activity.page == MainActivity.Page.PLACE) {
        activity.showPlace(poi, back)
    }
}

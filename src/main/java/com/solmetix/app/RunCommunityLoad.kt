package com.solmetix.app

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Load community statuses, prices and ratings in parallel, merge each into the cached maps
 *  (statuses, then prices, then ratings), then run [then]. A failed status load is skipped. */
suspend fun MainActivity.runCommunityLoad(ids: List<String>, then: () -> Unit) = coroutineScope {
    // Only this load is guarded. A failed price or rating load cancels the scope, and then [then]
    // never runs.
    val statusesJob = async { runCatching { community.statuses(ids) }.getOrNull() }
    val pricesJob = async { loadPrices(ids) }
    val ratingsJob = async { loadRatings(ids) }
    statusesJob.await()?.let { statuses = statuses + it }
    // Loaded entries replace cached ones that have the same id.
    pricesJob.await()?.let { prices = prices + it }
    ratingsJob.await()?.let { ratings = ratings + it }
    then()
}

/*
 * Fetches ratings keyed by id from the community, and returns null instead of throwing if the call
 * fails.
 */
package com.solmetix.app

suspend fun MainActivity.loadRatings(ids: List<String>): Map<String, Rating>? =
    runCatching { community.ratings(ids) }.getOrNull()

/*
 * Fetches fuel prices keyed by id from the community, and returns null instead of throwing if the
 * call fails.
 */
package com.solmetix.app

suspend fun MainActivity.loadPrices(ids: List<String>): Map<String, FuelPrice>? =
    runCatching { community.prices(ids) }.getOrNull()

/*
 * Sends a price to the community service, caches it locally and re-shows the place if it is still
 * open; any exception ends in a toast.
 */
package com.solmetix.app

suspend fun MainActivity.submitPrice(p: Poi, price: Double, priceOther: Double?) {
    try {
        // blank/invalid secondary price is dropped rather than blocking the main price
        val other = priceOther?.takeIf { it in 0.5..20.0 }
        community.addPrice(p, price, other)
        val at = System.currentTimeMillis()
        // Reached only after addPrice returns, so a failed send leaves the cached prices
        // unchanged.
        prices = prices + (p.id to FuelPrice(p.id, price, other, at))
        toast("Price saved - thanks")
        if (currentPlace?.id == p.id) showPlace(p, placeBack ?: { showCurrentHome() })
    } catch (e: Exception) {
        toast(e.message ?: "Couldn't send")
    }
}

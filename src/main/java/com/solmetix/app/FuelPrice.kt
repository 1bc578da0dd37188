package com.solmetix.app

/** A diesel price (and optional DEF price) at a place, with when it was recorded. */
data class FuelPrice(val placeId: String, val diesel: Double, val def: Double?, val atMs: Long)

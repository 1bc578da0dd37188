package com.solmetix.app

/**
 * days counts one starting day plus one per 10-hr reset.
 */
data class HosPlan(
    val events: List<HosEvent>,
    val arrivalEpochMs: Long,  // ETA including all stops
    val days: Int,
)

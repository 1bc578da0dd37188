package com.solmetix.app

/**
 * A computed truck route: its points, maneuvers, timing and per-point speed data.
 */
data class TruckRoute(
    val points: List<LatLng>,
    val maneuvers: List<Maneuver>,
    val lengthMeters: Double,
    val durationSec: Double,       // with current traffic
    val baseDurationSec: Double,   // without traffic
    val warnings: List<String>,
    val speedLimitMps: FloatArray,
    val timeAtSec: DoubleArray,
    val stopIndices: List<Int> = emptyList(),
    val source: String = "",
    val hasTraffic: Boolean = false
) {
    /**
     * Built once on first access and cached; being outside the constructor it is left out of
     * equals, hashCode and copy.
     */
    val geometry: RouteGeometry by lazy { RouteGeometry(points) }

    /** Extra seconds caused by traffic vs. the same route in free flow; never negative. */
    val trafficDelaySec: Double get() = (durationSec - baseDurationSec).coerceAtLeast(0.0)
}

/*
 * Finds places near the route between fromM and toM. It samples route points about every 1500 m
 * and pools built-in, live and community places. It then projects each nearby place onto the route
 * and returns them ordered by distance along it.
 */
package com.solmetix.app

suspend fun PlacesRepo.allAlongRoute(route: TruckRoute, fromM: Double, toM: Double, idx: PlacesRepo.PlaceIndex): List<Poi> {
    val geo = route.geometry
    val f = geo.indexAt(fromM)
    val t = geo.indexAt(toM).coerceAtLeast(f)
    val step = 1500.0
    // Sample route indices roughly every `step` meters
    val samples = ArrayList<Int>()
    samples.add(f)
    for (i in f + 1 until t) {
        // Gaps count from the last kept sample, so cumulative 0, 900, 1600 keeps indices 0 and 2.
        if (geo.cumulative[i] - geo.cumulative[samples.last()] >= step) {
            samples.add(i)
        }
    }
    if (t > f) {
        samples.add(t)
    }
    val pts = samples.map { route.points[it] }
    val builtIn = idx.alongLine(pts, 4_000.0)
    val live = liveIndex?.alongLine(pts, 4_000.0) ?: emptyList()
    val found = mergedWithLive(builtIn, live)
    val added = runCatching {
        community?.addedPlaces(Box.of(pts, 3_000.0))
    }.getOrNull() ?: emptyList()
    val seen = (found + added).distinctBy { it.id }
    return seen.mapNotNull { p ->
        var best = -1
        var bestD = Double.MAX_VALUE
        for (i in pts.indices) {
            val d = quickMeters(pts[i], p.location)
            if (d < bestD) {
                bestD = d
                best = i
            }
        }
        // Adding step allows for the spacing between samples; the exact distance check comes after
        // projection.
        if (best < 0 || bestD > PlacesRepo.maxOffRoute(p) + step) return@mapNotNull null
        val lo = samples[(best - 1).coerceAtLeast(0)]
        val hi = samples[(best + 1).coerceAtMost(samples.size - 1)]
        // Projection is limited to the samples on either side of the nearest one, and the span is
        // at least one index wide.
        val prj = geo.project(p.location, lo, hi.coerceAtLeast(lo + 1))
        p.copy(alongM = prj.alongM, offRouteM = prj.offRouteM, routeIndex = prj.index)
    }.filter {
        (it.offRouteM ?: 0.0) <= PlacesRepo.maxOffRoute(it) && (it.alongM ?: 0.0) in fromM..toM
    }.sortedBy { it.alongM }
}

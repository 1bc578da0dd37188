/*
 * Passes the route and truck profile to RoadLimits.onRoute and returns its list of road limits
 * unchanged.
 */
package com.solmetix.app

suspend fun computeRoadLimits(r: TruckRoute, profile: TruckProfile): List<RoadLimit> = RoadLimits.onRoute(r, profile)

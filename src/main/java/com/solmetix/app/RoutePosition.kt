/*
 * Result of RouteGeometry.project: segment index, along-route metres, off-route metres.
 */
package com.solmetix.app

data class RoutePosition(val index: Int, val alongM: Double, val offRouteM: Double)

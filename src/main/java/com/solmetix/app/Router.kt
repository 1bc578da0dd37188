/*
 * Chooses the routing backend for a truck trip and holds a shared HTTP client with its connect and
 * read timeouts.
 */
package com.solmetix.app

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object Router {
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun route(
        origin: LatLng,
        dest: LatLng,
        truck: TruckProfile,
        headingDeg: Float? = null,
        stops: List<LatLng> = emptyList()
    ): TruckRoute {
        // HERE first when enabled; Valhalla if HERE fails with anything but a RouteException
        return if (usesHere) {
            try {
                HereRouter.route(origin, dest, truck, headingDeg, stops)
            } catch (e: RouteException) {
                // A RouteException is rethrown so that a routing error from HERE isn't hidden by a
                // Valhalla answer.
                throw e
            } catch (e: Exception) {
                // Any other exception falls back to Valhalla with the same arguments, and
                // Valhalla's own failures propagate.
                ValhallaRouter.route(origin, dest, truck, headingDeg, stops)
            }
        } else {
            ValhallaRouter.route(origin, dest, truck, headingDeg, stops)
        }
    }

    // true when a HERE key is set
    val usesHere: Boolean get() = setting("HERE_API_KEY", BuildConfig.HERE_API_KEY).isNotBlank()
}

/*
 * Lazily builds one shared Community and PlacesRepo from the application context, and places()
 * creates community first.
 */
package com.solmetix.app

import android.content.Context

/** App-wide singletons for the community store and the place repository. */
object Repos {
    @Volatile private var community: Community? = null
    @Volatile private var places: PlacesRepo? = null

    /**
     * Double-checked locking over the volatile fields means concurrent first calls create only one
     * instance.
     */
    fun community(ctx: Context): Community =
        community ?: synchronized(this) { community ?: Community(ctx.applicationContext).also { community = it } }

    fun places(ctx: Context): PlacesRepo =
        places ?: synchronized(this) {
            places ?: PlacesRepo(ctx.applicationContext, community(ctx)).also { places = it }
        }
}

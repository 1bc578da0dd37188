/*
 * Immutable review record linking a star count and comment to a place id and driver.
 */
package com.solmetix.app

data class Review(val placeId: String, val stars: Int, val comment: String, val driver: String, val atMs: Long)

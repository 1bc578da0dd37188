/*
 * Pairs an average score with the count of ratings behind it.
 */
package com.solmetix.app

data class Rating(val average: Double, val count: Int)

/*
 * Holds one lane's arrow glyphs and whether it fits the maneuver.
 */
package com.solmetix.app

data class Lane(val arrows: String, val recommended: Boolean)

package com.solmetix.app

/** Something worth flagging on the route ahead. */
data class AheadAlert(val key: String, val title: String, val detail: String, val distanceM: Double, val place: Poi? = null)

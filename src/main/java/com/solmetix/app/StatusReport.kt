package com.solmetix.app

/** A driver report about a place's current state (e.g. `closed`, `open`). */
data class StatusReport(
    val placeId: String,
    val kind: String,
    val value: String,
    val atMs: Long,
)

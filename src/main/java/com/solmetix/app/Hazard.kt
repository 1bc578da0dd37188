package com.solmetix.app

// A single reported on-the-road hazard.
// type is a short code (police, crash, construction, ...); atMs is the report time.
data class Hazard(val type: String, val location: LatLng, val atMs: Long) {
    /**
     * Unknown types fall back to the generic ⚠ glyph.
     */
    val glyph: String get() = Hazards.glyph(type)
}

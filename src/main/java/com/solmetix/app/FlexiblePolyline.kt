/*
 * Turns an encoded route string into LatLng points. A table maps each character to a 6-bit value,
 * and runs of these values form variable-length integers. The first integer is a version and the
 * second a header holding the precision and whether a third dimension is present. Every later
 * integer is a zigzag delta that is summed into latitude and longitude, then divided by
 * 10^precision.
 */
package com.solmetix.app

import kotlin.math.pow

/** Decodes HERE "flexible polyline" route geometry into lat/lng points. */
object FlexiblePolyline {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
    private val DECODE = IntArray(128) { -1 }.also { table ->
        ALPHABET.forEachIndexed { i, c -> table[c.code] = i }
    }

    fun decode(encoded: String): List<LatLng> {
        var pos = 0

        fun nextUnsigned(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                val v = DECODE[encoded[pos++].code].toLong()
                require(v >= 0) { "Bad polyline character" }
                result = result or ((v and 31) shl shift)
                // Bit 5 means more chunks follow, and each low 5-bit chunk lands at a higher
                // shift, least significant first.
                if (v and 32L == 0L) break
                shift += 5
            }
            return result
        }

        // Zigzag decoding turns 3 into -2 and 4 into 2.
        fun toSigned(v: Long): Long = if (v and 1L != 0L) (v shr 1).inv() else v shr 1

        val version = nextUnsigned()
        require(version == 1L) { "Unsupported polyline version $version" }
        val header = nextUnsigned()
        val precision = (header and 0xF).toInt()
        val thirdDim = ((header shr 4) and 0x7).toInt() // 0 = absent (2D)

        val factor = 10.0.pow(precision)
        var lat = 0L
        var lng = 0L
        val out = ArrayList<LatLng>()
        while (pos < encoded.length) {
            lat += toSigned(nextUnsigned())
            lng += toSigned(nextUnsigned())
            if (thirdDim != 0) nextUnsigned() // skip the optional third-dimension delta
            out.add(LatLng(lat / factor, lng / factor))
        }
        return out
    }
}

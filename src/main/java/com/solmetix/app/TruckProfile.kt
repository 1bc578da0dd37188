/*
 * Holds a truck's dimensions, weight, axle and trailer counts, hazmat types and road-avoidance
 * flags in imperial units, derives rounded metric values, builds a one-line summary, and stores or
 * restores all fields in a private SharedPreferences file. save and load use the same key strings,
 * so a field added to one must be added to the other. load falls back to the constructor defaults
 * for any key not yet stored.
 */
package com.solmetix.app

import android.content.Context
import java.text.NumberFormat
import kotlin.math.roundToInt

/** Truck-specific routing profile with imperial inputs and metric conversions.
 *  Persisted in SharedPreferences. */
data class TruckProfile(
    val heightInches: Int = 13 * 12 + 6,        // 13'6"
    val weightLbs: Int = 80_000,                 // 80,000 lb
    val lengthFeet: Int = 72,
    val widthInches: Int = 102,                  // 8'6"
    val axles: Int = 5,
    val trailers: Int = 1,
    val hazmat: Set<String> = emptySet(),
    val avoidTolls: Boolean = false,
    val avoidFerries: Boolean = true,
    val avoidDirtRoads: Boolean = true
) {
    // Metric values
    val heightCm: Int get() = (heightInches * 2.54).roundToInt()
    /**
     * Recomputed on each read and never persisted; for example, 80,000 lb × 0.45359237 =
     * 36,287.39, which rounds to 36,287 kg.
     */
    val weightKg: Int get() = (weightLbs * 0.45359237).roundToInt()
    /**
     * Default 72 ft × 30.48 = 2,194.56, which rounds to 2,195 cm.
     */
    val lengthCm: Int get() = (lengthFeet * 30.48).roundToInt()
    /**
     * Default 102 in × 2.54 = 259.08, which rounds to 259 cm.
     */
    val widthCm: Int get() = (widthInches * 2.54).roundToInt()

    fun summary(): String {
        // Uses the device's default locale, so digit grouping follows it, for example "80,000" in
        // US English.
        val f = NumberFormat.getIntegerInstance()
        // Integer division and remainder split total inches, so 162 becomes 13'6".
        val h = "${heightInches / 12}'${heightInches % 12}\""
        // Only flags that some hazmat type is set, without naming which.
        val hz = if (hazmat.isEmpty()) "" else " • HAZMAT"
        return "Routed for $h • ${f.format(weightLbs)} lb • ${lengthFeet} ft • ${axles} axles$hz"
    }

    fun save(ctx: Context) {
        // apply() writes to disk asynchronously and reports no failure.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("heightInches", heightInches)
            .putInt("weightLbs", weightLbs)
            .putInt("lengthFeet", lengthFeet)
            .putInt("widthInches", widthInches)
            .putInt("axles", axles)
            .putInt("trailers", trailers)
            .putStringSet("hazmat", hazmat)
            .putBoolean("avoidTolls", avoidTolls)
            .putBoolean("avoidFerries", avoidFerries)
            .putBoolean("avoidDirtRoads", avoidDirtRoads)
            .apply()
    }

    /**
     * HAZMAT_TYPES uses linkedMapOf, so iteration keeps the listed title order.
     */
    companion object {
        private const val PREFS = "truck_profile"

        // Display title → hazmat type identifier
        val HAZMAT_TYPES = linkedMapOf(
            "Explosives" to "explosive",
            "Gas" to "gas",
            "Flammable" to "flammable",
            "Combustible" to "combustible",
            "Organic" to "organic",
            "Poison" to "poison",
            "Radioactive" to "radioActive",
            "Corrosive" to "corrosive",
            "Poisonous inhalation" to "poisonousInhalation",
            "Harmful to water" to "harmfulToWater",
            "Other hazmat" to "other"
        )

        fun load(ctx: Context): TruckProfile {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val d = TruckProfile()
            // The hazmat set returned by getStringSet is copied with toSet(), and a null result
            // falls back to the empty default.
            return TruckProfile(
                heightInches = p.getInt("heightInches", d.heightInches),
                weightLbs = p.getInt("weightLbs", d.weightLbs),
                lengthFeet = p.getInt("lengthFeet", d.lengthFeet),
                widthInches = p.getInt("widthInches", d.widthInches),
                axles = p.getInt("axles", d.axles),
                trailers = p.getInt("trailers", d.trailers),
                hazmat = p.getStringSet("hazmat", d.hazmat)?.toSet() ?: d.hazmat,
                avoidTolls = p.getBoolean("avoidTolls", d.avoidTolls),
                avoidFerries = p.getBoolean("avoidFerries", d.avoidFerries),
                avoidDirtRoads = p.getBoolean("avoidDirtRoads", d.avoidDirtRoads)
            )
        }
    }
}

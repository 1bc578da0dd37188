package com.solmetix.app

import android.content.Context
import android.content.SharedPreferences

/** Lightweight preferences (device-local). */
object AppSettings {
    private const val PREFS = "options"
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Both flags default to on until first set; each setter writes asynchronously through apply().
     */
    fun hosOn(ctx: Context): Boolean = prefs(ctx).getBoolean("hos", true)
    fun setHosOn(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("hos", on).apply()

    fun truckUp(ctx: Context): Boolean = prefs(ctx).getBoolean("truckUp", true)
    fun setTruckUp(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("truckUp", on).apply()
}

/** A run setting: the system property "solmetix.[name]" when set, else [default]; read at each use. */
fun setting(name: String, default: String): String = System.getProperty("solmetix.$name") ?: default

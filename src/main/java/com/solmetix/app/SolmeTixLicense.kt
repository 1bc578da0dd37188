package com.solmetix.app

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.max

// The app's local trial + license state. Starts the 30-day clock on first run and
// remembers an owner key once one is entered.
object SolmeTixLicense {
    private const val PREFS = "license"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun trialStart(ctx: Context): Int {
        val today = HeirloomKey.todayDays()
        val p = prefs(ctx)
        var start = p.getInt("trialStart", 0)
        // A missing start (0) or a start later than today is replaced by today and saved.
        if (start <= 0 || start > today) {
            start = today
            p.edit().putInt("trialStart", start).apply()
        }
        return start
    }

    fun daysLeft(ctx: Context): Int =
        max(0, 30 - (HeirloomKey.todayDays() - trialStart(ctx)))

    fun license(ctx: Context): HeirloomKey.License? =
        prefs(ctx).getString("key", null)?.let { HeirloomKey.read(it) }

    fun licensed(ctx: Context): Boolean = license(ctx)?.ok == true

    fun allowed(ctx: Context): Boolean = licensed(ctx) || daysLeft(ctx) > 0

    // Validate + save an owner key. Returns the result so the UI can show a message.
    fun enter(ctx: Context, text: String): HeirloomKey.License {
        val res = HeirloomKey.read(text)
        // Only a valid key is stored, so a rejected entry keeps any earlier key.
        if (res.ok) prefs(ctx).edit().putString("key", res.key).apply()
        return res
    }
}

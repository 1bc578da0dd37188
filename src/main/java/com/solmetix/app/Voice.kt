package com.solmetix.app

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import java.util.Locale
import kotlin.math.abs

/**
 * Turn-by-turn voice settings: en-US locale, with an adjustable speed
 * and style, stored in shared preferences.
 */
object Voice {
    private const val PREFS = "voice"
    /**
     * Insertion order is kept, so presets list as Slow, Normal, Fast, and ties in speedLabel go to
     * the earlier entry.
     */
    val SPEEDS = linkedMapOf("Slow" to 0.75f, "Normal" to 0.9f, "Fast" to 1.1f)
    /** "Standard" is the on-device engine voice as-is; "Deep" runs it slower
     * at a lower pitch after trying to select a male US voice from the
     * engine's own list (matching by name is best-effort -- if no male voice
     * is found it just uses the lower pitch/slower pace). */
    val STYLES = listOf("Standard", "Deep")

    /** Known male en-US Android TTS voice name prefixes, tried in order. */
    private val MALE_VOICES = listOf(
        "en-us-x-iom", "en-us-x-tpd", "en-us-x-iol",
        "en-us-x-tpd-local", "en-us-x-iom-local", "en-us-x-iol-local"
    )

    fun rate(ctx: Context): Float =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat("rate", SPEEDS.getValue("Normal"))

    fun setRate(ctx: Context, rate: Float) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putFloat("rate", rate).apply()

    fun muted(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("muted", false)

    fun setMuted(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("muted", on).apply()

    /** Label for whichever preset is nearest the stored rate. */
    fun speedLabel(ctx: Context): String {
        val r = rate(ctx)
        // A stored rate of 0.8 is 0.05 from Slow and 0.1 from Normal, so it reads as Slow. The
        // fallback applies only if SPEEDS is empty.
        return SPEEDS.entries.minByOrNull { abs(it.value - r) }?.key ?: "Normal"
    }

    fun style(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("style", "Standard") ?: "Standard"

    fun setStyle(ctx: Context, s: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("style", s).apply()

    /**
     * Applies the current style/rate to a TTS engine instance. "Deep"
     * tries to select a male offline English voice, then lowers the pitch
     * and slows the rate; "Standard" uses normal pitch and the stored rate.
     */
    fun configure(tts: TextToSpeech, ctx: Context) {
        tts.language = Locale.US
        if (style(ctx) == "Deep") {
            // Voice selection is best-effort; any failure here is ignored
            // and only the pitch/rate change below applies.
            runCatching {
                val voices = tts.voices.orEmpty()
                // The prefix list decides priority: the first prefix matching any offline English
                // voice wins, whatever order the engine lists its voices in.
                val male = MALE_VOICES.firstNotNullOfOrNull { wanted ->
                    voices.firstOrNull {
                        it.locale.language == "en" && !it.isNetworkConnectionRequired &&
                            it.name.startsWith(wanted)
                    }
                } ?: voices.firstOrNull {
                    it.locale.language == "en" && !it.isNetworkConnectionRequired &&
                        it.name.lowercase(Locale.US).contains("male") &&
                        !it.name.lowercase(Locale.US).contains("female")
                }
                if (male != null) tts.voice = male
            }
            tts.setPitch(0.7f)
            // Deep runs 10% slower than the stored rate, e.g. Normal 0.9 becomes 0.81.
            tts.setSpeechRate(rate(ctx) * 0.9f)
        } else {
            tts.language = Locale.US
            tts.setPitch(1.0f)
            tts.setSpeechRate(rate(ctx))
        }
    }

    /** Speech parameters routing the TTS output to the music stream. */
    fun params(): Bundle = Bundle().apply {
        putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
    }
}

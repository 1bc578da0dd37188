/*
 * Builds a scrolling form in code for editing the stored truck profile, then saves it back.
 * onCreate loads the saved TruckProfile and fills each numeric field into an EditText. It also
 * adds one CheckBox per hazmat code and three avoid switches, keeping references in fields. SAVE
 * calls saveAndClose, which parses the fields with fallback defaults and rejects an implausible
 * height or weight with a toast. Otherwise it stores the profile, reports RESULT_OK and finishes.
 * The small view builders share the lazily read colors and the dp conversion.
 */
package com.solmetix.app

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton

class TruckProfileActivity : AppCompatActivity() {

    private lateinit var heightFt: EditText
    private lateinit var heightIn: EditText
    private lateinit var weight: EditText
    private lateinit var length: EditText
    private lateinit var width: EditText
    private lateinit var axles: EditText
    private lateinit var trailers: EditText
    private lateinit var avoidTolls: SwitchCompat
    private lateinit var avoidFerries: SwitchCompat
    private lateinit var avoidDirt: SwitchCompat
    /**
     * Keyed by hazmat code rather than label, so saveAndClose can take the checked codes directly
     * from the map's keys.
     */
    private val hazmatBoxes = mutableMapOf<String, CheckBox>()
    /**
     * Lazy so the color lookup runs on first use while views are built in onCreate, not during
     * construction.
     */
    private val textColor by lazy { ContextCompat.getColor(this, R.color.text_main) }
    private val dimColor by lazy { ContextCompat.getColor(this, R.color.text_dim) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The loaded profile only seeds the widgets; saving builds a fresh profile from the
        // widgets alone.
        val p = TruckProfile.load(this)
        val scroll = ScrollView(this).apply { setBackgroundColor(ContextCompat.getColor(this@TruckProfileActivity, R.color.panel_solid)) }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(40))
        }
        scroll.addView(col)

        col.addView(header("Truck Profile", 26f))
        col.addView(note("Routes avoid low bridges, weight limits and truck-restricted roads for these numbers."))

        col.addView(header("Height", 18f))
        val hRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Height is stored as total inches and split for display, so 162 inches shows as 13 ft and
        // 6 in.
        heightFt = number(p.heightInches / 12, "ft")
        heightIn = number(p.heightInches % 12, "in")
        hRow.addView(heightFt, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        hRow.addView(heightIn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        col.addView(hRow)

        col.addView(header("Gross weight (lbs)", 18f))
        weight = number(p.weightLbs, "lbs"); col.addView(weight)

        col.addView(header("Total length (ft)", 18f))
        length = number(p.lengthFeet, "ft"); col.addView(length)

        col.addView(header("Width (in)", 18f))
        width = number(p.widthInches, "in"); col.addView(width)

        col.addView(header("Axles", 18f))
        axles = number(p.axles, "axles"); col.addView(axles)

        col.addView(header("Trailers", 18f))
        trailers = number(p.trailers, "trailers"); col.addView(trailers)

        col.addView(header("Hazmat cargo", 18f))
        // Each pair gives the visible label and the stored code; a box starts checked when its
        // code is in the saved hazmat set.
        for ((label, code) in TruckProfile.HAZMAT_TYPES) {
            val cb = CheckBox(this).apply {
                text = label; setTextColor(textColor); textSize = 17f
                isChecked = code in p.hazmat
            }
            hazmatBoxes[code] = cb
            col.addView(cb)
        }

        col.addView(header("Avoid", 18f))
        avoidTolls = switch("Toll roads", p.avoidTolls); col.addView(avoidTolls)
        avoidFerries = switch("Ferries", p.avoidFerries); col.addView(avoidFerries)
        avoidDirt = switch("Dirt roads", p.avoidDirtRoads); col.addView(avoidDirt)

        val save = MaterialButton(this).apply {
            text = "SAVE"; textSize = 18f
            setBackgroundColor(ContextCompat.getColor(this@TruckProfileActivity, R.color.accent))
            setTextColor(0xFF000000.toInt())
            setOnClickListener { saveAndClose() }
        }
        col.addView(save, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60)).apply { topMargin = dp(24) })

        setContentView(scroll)
    }

    /**
     * Blank, non-numeric or out-of-Int-range text falls back to def, so an emptied field saves the
     * default, and " 12 " parses as 12.
     */
    private fun intOrDefault(e: EditText, def: Int): Int = e.text.toString().trim().toIntOrNull() ?: def

    private fun saveAndClose() {
        // Only inches are clamped, so 13 ft and 15 in becomes 13 * 12 + 11 = 167 total inches;
        // feet are taken as typed.
        val ft = intOrDefault(heightFt, 13); val inch = intOrDefault(heightIn, 6).coerceIn(0, 11)  // clamp inches 0-11
        // The hazmat set holds the codes of boxes checked at the moment SAVE is pressed.
        val profile = TruckProfile(
            heightInches = ft * 12 + inch,
            weightLbs = intOrDefault(weight, 80000),
            lengthFeet = intOrDefault(length, 72),
            widthInches = intOrDefault(width, 102),
            axles = intOrDefault(axles, 5),
            trailers = intOrDefault(trailers, 1),
            hazmat = hazmatBoxes.filterValues { it.isChecked }.keys,
            avoidTolls = avoidTolls.isChecked,
            avoidFerries = avoidFerries.isChecked,
            avoidDirtRoads = avoidDirt.isChecked
        )
        // Sanity-check real-world values before saving
        if (profile.heightInches !in 60..216 || profile.weightLbs !in 1000..200000) {
            // Only height (60 to 216 inches) and weight (1000 to 200000 lbs) are range-checked,
            // while the other fields keep any parsed integer. The activity stays open so the
            // values can be corrected.
            Toast.makeText(this, "Check height and weight - those numbers look off", Toast.LENGTH_LONG).show()
            return
        }
        // The profile is stored before the result is reported and the activity closes.
        profile.save(this)
        setResult(RESULT_OK)
        finish()
    }

    private fun header(t: String, size: Float) = TextView(this).apply {
        text = t; textSize = size; setTypeface(typeface, Typeface.BOLD)
        setTextColor(textColor); setPadding(0, dp(16), 0, dp(4))
    }
    private fun note(t: String) = TextView(this).apply { text = t; textSize = 14f; setTextColor(dimColor) }
    /**
     * Shows the current value as text, with the hint only visible once the field is cleared; the
     * number input type brings up a numeric keyboard.
     */
    private fun number(v: Int, hintTxt: String) = EditText(this).apply {
        setText(v.toString()); hint = hintTxt; inputType = InputType.TYPE_CLASS_NUMBER
        textSize = 22f; setTextColor(textColor); setHintTextColor(dimColor)
    }
    private fun switch(label: String, on: Boolean) = SwitchCompat(this).apply {
        text = label; textSize = 17f; setTextColor(textColor); isChecked = on
        setPadding(0, dp(8), 0, dp(8))
    }
    /**
     * Converts density-independent units to pixels, truncating the fraction, so dp(20) is 40 px at
     * density 2.0.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}

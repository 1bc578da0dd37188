/*
 * Draws the marker and road-sign bitmaps that a MapLibre Style shows on the map, registering each
 * one under a string id that map layers can refer to. addTo adds one round badge per Category plus
 * the fixed route pins, and addSigns adds the four no-entry discs; both convert every dp size to
 * pixels with the screen density. Weight-limit plates are made on demand: ensureWeightSign builds
 * an id from the label and flags and draws only when the style lacks that id, so repeated calls
 * reuse one bitmap.
 */
package com.solmetix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import org.maplibre.android.maps.Style

/** Map icon bitmaps; category pins use the category's colour and glyph. */
object MapIcons {

    const val DEST = "pin-dest"
    const val STOP = "pin-stop"
    const val BREAK = "pin-break"
    const val RESET = "pin-reset"
    const val HAZARD = "pin-hazard"
    const val PLACE = "pin-place"
    const val NO_HAZMAT = "sign-no-hazmat"
    const val NO_HAZMAT_LOCAL = "sign-no-hazmat-local"
    const val NO_TRUCKS = "sign-no-trucks"
    const val NO_TRUCKS_LOCAL = "sign-no-trucks-local"

    /**
     * Uses the enum name, so each Category gets its own id, and the id matches what addTo
     * registered.
     */
    fun forCategory(c: Category) = "cat-${c.name}"

    fun addTo(style: Style, ctx: Context) {
        // Density turns dp into pixels; at density 2.0 the default 28dp badge is 56px square.
        val d = ctx.resources.displayMetrics.density
        Category.entries.forEach { c ->
            style.addImage(forCategory(c), badge(c.color, c.glyph, d))
        }
        style.addImage(DEST, badge(0xFFD32F2F.toInt(), "⚑", d, size = 36))
        style.addImage(STOP, badge(0xFFEF6C00.toInt(), "●", d, size = 30))
        style.addImage(BREAK, badge(0xFFF9A825.toInt(), "☕", d, size = 30))
        style.addImage(RESET, badge(0xFF5E35B1.toInt(), "🛏", d, size = 30))
        style.addImage(HAZARD, badge(0xFFFFB300.toInt(), "⚠", d, size = 30, glyphColor = 0xFF000000.toInt()))
        style.addImage(PLACE, badge(0xFFD32F2F.toInt(), "•", d, size = 30))
    }

    /**
     * Encodes all three inputs, so each label and flag combination has its own image; "10 t"
     * seasonal and not blocking gives "wl:10 t:1:0".
     */
    fun weightSignId(label: String, seasonal: Boolean, blocks: Boolean) =
        "wl:$label:${if (seasonal) 1 else 0}:${if (blocks) 1 else 0}"

    fun ensureWeightSign(style: Style, ctx: Context, label: String, seasonal: Boolean, blocks: Boolean) {
        val id = weightSignId(label, seasonal, blocks)
        // Drawing happens only on a miss, so calling this for every feature on each refresh costs
        // one lookup after the first time.
        if (style.getImage(id) == null) {
            style.addImage(id, weightSign(label, seasonal, blocks, ctx.resources.displayMetrics.density))
        }
    }

    fun addSigns(style: Style, ctx: Context) {
        val d = ctx.resources.displayMetrics.density
        style.addImage(NO_HAZMAT, noHazmatSign(d, local = false))
        style.addImage(NO_HAZMAT_LOCAL, noHazmatSign(d, local = true))
        style.addImage(NO_TRUCKS, noTrucksSign(d, local = false))
        style.addImage(NO_TRUCKS_LOCAL, noTrucksSign(d, local = true))
    }

    /** Posted weight-limit plate: black border with a red rim when the limit
     *  blocks the route, and a yellow face for seasonal limits. */
    private fun weightSign(label: String, seasonal: Boolean, blocks: Boolean, density: Float): Bitmap {
        // The plate is stacked from three nested rounded rectangles: an outer rim, a black border
        // inset by m, and a face inset a further 1.5dp.
        val w = (54 * density).toInt()
        val h = (62 * density).toInt()
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val r = 5 * density
        p.color = if (blocks) 0xFFD32F2F.toInt() else Color.WHITE
        c.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), r, r, p)
        // A blocking limit gets a thicker rim so the red shows. At density 2, m is 7px and inner
        // is 10px; otherwise m is 3px and inner is 6px.
        val m = (if (blocks) 3.5f else 1.5f) * density
        p.color = Color.BLACK
        c.drawRoundRect(m, m, w - m, h - m, r, r, p)
        val inner = m + 1.5f * density
        p.color = if (seasonal) 0xFFFFD600.toInt() else Color.WHITE
        c.drawRoundRect(inner, inner, w - inner, h - inner, r * 0.7f, r * 0.7f, p)
        val tp = Paint(Paint.ANTI_ALIAS_FLAG)
        tp.color = Color.BLACK
        tp.textAlign = Paint.Align.CENTER
        tp.typeface = Typeface.DEFAULT_BOLD
        val cx = w / 2f
        tp.textSize = 9f * density
        c.drawText(if (seasonal) "SEASONAL" else "WEIGHT", cx, inner + 10.5f * density, tp)
        c.drawText("LIMIT", cx, inner + 20f * density, tp)
        // Splits at the first space: "10 t" gives number "10" and unit "t". With no space the
        // whole label is the number, unit is empty, and the unit line is skipped.
        val num = label.substringBefore(' ')
        val unit = label.substringAfter(' ', "")
        tp.textSize = 17f * density
        // Shrink the number until it fits inside the face
        while (tp.measureText(num) > w - 2 * inner - 4 * density && tp.textSize > 8f * density) {
            // Steps down one dp at a time and stops at 8dp even if the text is still too wide. At
            // density 1 and not blocking, the usable width is 54 - 6 - 4 = 44px.
            tp.textSize -= density
        }
        c.drawText(num, cx, inner + 37f * density, tp)
        if (unit.isNotEmpty()) {
            tp.textSize = 9f * density
            c.drawText(unit, cx, inner + 48f * density, tp)
        }
        return b
    }

    /** Shared shell for the two truck-restriction signs: white disc, red ring,
     *  diagonal slash, and an optional "LOCAL" tab under the emblem. */
    private fun noEntryEmblem(
        density: Float,
        local: Boolean,
        symbol: (Canvas, cx: Float, px: Float) -> Unit,
    ): Bitmap {
        // The symbol is drawn over the white disc but before the ring and slash, so the slash
        // crosses the emblem.
        val px = (44 * density).toInt()
        val b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val cx = px / 2f
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.WHITE
        c.drawCircle(cx, cx, cx, p) // white backer disc
        symbol(c, cx, px.toFloat())
        p.style = Paint.Style.STROKE
        p.color = 0xFFD32F2F.toInt()
        p.strokeWidth = 4.5f * density
        // Pulls the ring in by half the stroke plus 0.5dp so the stroke is not clipped at the
        // bitmap edge; at density 1 the radius is 22 - 2.25 - 0.5 = 19.25.
        val r = cx - p.strokeWidth / 2 - 0.5f * density
        c.drawCircle(cx, cx, r, p)
        // 0.7071 is about 1/√2, so the slash runs from top-left to bottom-right with both ends on
        // the ring at 45°.
        val s = r * 0.7071f
        c.drawLine(cx - s, cx - s, cx + s, cx + s, p)
        if (local) {
            p.style = Paint.Style.FILL
            p.color = Color.BLACK
            // The tab is 26dp wide and sits 1dp above the bottom edge, covering the lower part of
            // the ring.
            c.drawRoundRect(cx - 13 * density, px - 11 * density, cx + 13 * density, px - 1 * density,
                2 * density, 2 * density, p)
            val tp = Paint(Paint.ANTI_ALIAS_FLAG)
            tp.color = Color.WHITE
            tp.textAlign = Paint.Align.CENTER
            tp.typeface = Typeface.DEFAULT_BOLD
            tp.textSize = 7.5f * density
            c.drawText("LOCAL", cx, px - 3.5f * density, tp)
        }
        return b
    }

    private fun noHazmatSign(density: Float, local: Boolean): Bitmap =
        noEntryEmblem(density, local) { c, cx, px ->
            val tp = Paint(Paint.ANTI_ALIAS_FLAG)
            tp.color = Color.BLACK
            tp.textAlign = Paint.Align.CENTER
            tp.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            tp.textSize = px * 0.36f
            c.drawText("HM", cx, cx - (tp.descent() + tp.ascent()) / 2f, tp)
        }

    private fun noTrucksSign(density: Float, local: Boolean): Bitmap =
        noEntryEmblem(density, local) { c, cx, px ->
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            p.color = Color.BLACK
            val s = px / 44f // metrics below are tuned to the 44dp plate
            // The truck's top sits 7 units above the centre and its wheels 13 units below that
            // line, so the drawing stays inside the ring.
            val gy = cx - 7 * s
            c.drawRect(cx - 14 * s, gy, cx + 4 * s, gy + 11 * s, p)       // cargo body
            c.drawRect(cx + 5 * s, gy + 3 * s, cx + 13 * s, gy + 11 * s, p) // cab
            p.color = Color.WHITE
            c.drawRect(cx + 8.5f * s, gy + 4.5f * s, cx + 11.5f * s, gy + 7.5f * s, p) // window
            p.color = Color.BLACK
            val wy = gy + 13 * s
            for (wx in listOf(-11f, -7f, 1f, 10f)) c.drawCircle(cx + wx * s, wy, 2.3f * s, p)
        }

    /**
     * A white disc with a coloured disc inset 2.5dp inside it leaves a thin white outline; the
     * glyph is drawn at half the badge size.
     */
    private fun badge(color: Int, glyph: String, density: Float, size: Int = 28, glyphColor: Int = Color.WHITE): Bitmap {
        val px = (size * density).toInt()
        val b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val cx = px / 2f
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.WHITE
        c.drawCircle(cx, cx, cx, p)
        p.color = color
        c.drawCircle(cx, cx, cx - 2.5f * density, p)
        val tp = Paint(Paint.ANTI_ALIAS_FLAG)
        tp.color = glyphColor
        tp.textAlign = Paint.Align.CENTER
        tp.textSize = px * 0.5f
        tp.typeface = Typeface.DEFAULT_BOLD
        // Moving the baseline by minus half of ascent plus descent centres the text's vertical
        // extent on cx, whatever the font metrics are.
        val y = cx - (tp.descent() + tp.ascent()) / 2f
        c.drawText(glyph, cx, y, tp)
        return b
    }
}

/*
 * Draws a white rounded square outline, centred over its parent and sized to fill it, as a guide
 * for scanning.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/** The frame drawn over the camera preview where the barcode should be held. */
class BarcodeBox(context: Context) : View(context) {

    private val paint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        // 4 dp converted to pixels, so the line looks the same on every screen density.
        strokeWidth = 4 * resources.displayMetrics.density
    }

    init {
        layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A square of 70% of the shorter side. For example, 1080×1920 gives a 756 px square at
        // left 162 and top 582.
        val side = minOf(width, height) * 0.7f
        val left = (width - side) / 2
        val top = (height - side) / 2
        canvas.drawRoundRect(RectF(left, top, left + side, top + side), 16f, 16f, paint)
    }
}

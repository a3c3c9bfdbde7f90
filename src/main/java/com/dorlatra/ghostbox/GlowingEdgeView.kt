/*
 * Draws a cyan rectangle outline around the view's bounds while its glowing flag is set.
 * startGlowing and stopGlowing flip the flag and invalidate, so onDraw runs again with the new
 * state.
 */
package com.dorlatra.ghostbox

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Lies over the whole screen and, while glowing, draws a bright band along its edges. It takes no
 * touches, so the controls beneath it work as before.
 */
class GlowingEdgeView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var glowing = false
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.rgb(0, 229, 255)
        // Twelve density-independent pixels, so 24 px at density 2.
        strokeWidth = 12 * resources.displayMetrics.density
    }

    fun startGlowing() {
        glowing = true
        invalidate()
    }

    fun stopGlowing() {
        glowing = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (glowing) {
            // A stroke is centred on its path, so insetting by half its width keeps the whole band
            // inside the view; a 24 px stroke gives a rectangle from 12 to width − 12.
            val inset = edgePaint.strokeWidth / 2
            canvas.drawRect(inset, inset, width - inset, height - inset, edgePaint)
        }
    }
}

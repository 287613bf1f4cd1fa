/*
 * Draws a ring track with a progress arc over it, treating progress as a percentage where 100 is a
 * full circle; setProgress animates linearly from the current value to the target, redrawing on
 * every frame.
 */
package com.solmetro.fit.measure

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min

class ProgressCircleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val backgroundPaint = Paint().apply {
        color = 0xFFE5E7F3.toInt()
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = context.dpToPx(12f)
        isAntiAlias = true
    }

    private val progressPaint = Paint().apply {
        color = 0xFFFF3B62.toInt()
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = context.dpToPx(12f)
        isAntiAlias = true
    }

    private var progress: Float = 0f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val width = width.toFloat()
        val height = height.toFloat()
        // The radius is inset by half the stroke so the stroke, which is centred on the arc, stays
        // inside the view; for example, a 200px view with a 36px stroke gives radius 82.
        val radius = min(width, height) / 2 - backgroundPaint.strokeWidth / 2
        val centerX = width / 2
        val centerY = height / 2

        val rectF = RectF(
            centerX - radius, centerY - radius, centerX + radius, centerY + radius
        )

        // Draw background circle
        canvas.drawArc(rectF, 0f, 360f, false, backgroundPaint)

        // Draw progress arc (start at top, go clockwise)
        val sweepAngle = (progress / 100) * 360
        // Starting at -90 puts the arc start at twelve o'clock; progress 25 gives a 90-degree
        // sweep.
        canvas.drawArc(rectF, -90f, sweepAngle, false, progressPaint)
    }

    fun setProgress(targetProgress: Float, duration: Long = 500L) {
        // The animation starts from whatever progress holds now, so a new call continues from a
        // mid-animation value.
        ValueAnimator.ofFloat(progress, targetProgress).apply {
            this.duration = duration
            interpolator = LinearInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
        }.start()
    }

}

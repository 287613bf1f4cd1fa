/*
 * Glide transformation that copies a bitmap into one of the same size with its corners rounded.
 * The source is drawn through a shader, so only pixels inside the round rectangle get painted. The
 * radius is part of the cache key.
 */
package com.solmetro.fit.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

/**
 * Rounds the four corners of the bitmap with radius radiusPx; the cut corners are transparent.
 */
class RoundedCornersTransformation(context: Context, private val radiusPx: Int) :
    BitmapTransformation(context) {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val width = toTransform.width
        val height = toTransform.height
        // Reuses a free pooled bitmap of this exact size, or makes a new one. The result keeps the
        // source's size, so a 200×100 input gives a 200×100 output.
        val result = pool.get(width, height, Bitmap.Config.ARGB_8888)
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        result.setHasAlpha(true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The round rectangle lies inside the source's bounds, so each painted pixel comes from
        // the source pixel at the same place; CLAMP never has to stretch an edge.
        paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val radius = radiusPx.toFloat()
        Canvas(result).drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, paint)
        return result
    }

    // Glide's cache key: the same radius gives the same result.
    override fun getId(): String = "RoundedCornersTransformation(radiusPx=$radiusPx)"
}

/*
 * Converts density-independent pixels to pixels using this context's display density, as the ring
 * stroke widths need.
 */
@file:JvmName("ProgressCircleViewKt")

package com.solmetro.fit.measure

import android.content.Context
import android.util.TypedValue

fun Context.dpToPx(dp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

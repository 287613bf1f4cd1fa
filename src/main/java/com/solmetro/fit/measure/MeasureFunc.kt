package com.solmetro.fit.measure

import android.util.Log
import androidx.camera.core.ImageProxy

class MeasureFunc {
    companion object {
        // Returns the average red and blue values of the frame; the green slot is always 0
        private fun convertYUV420SPToRGBAverage(yuv420sp: ByteArray?, width: Int, height: Int): IntArray {
            if (yuv420sp == null) {
                Log.d("YUVToRGB", "YUV data is null.")
                return intArrayOf(0, 0, 0)
            }
            val frameSize = width * height
            Log.d("YUVToRGB", "Image size: width=" + width + ", height=" + height + ", total pixels=" + frameSize)
            var yp = 0
            var redSum = 0
            var blueSum = 0
            for (j in 0 until height) {
                // Chroma rows are half height: each pair of luma rows shares one interleaved row
                // placed after the frameSize luma bytes.
                var uvp = frameSize + (j shr 1) * width
                var u = 0
                var v = 0
                for (i in 0 until width) {
                    var y = (0xff and yuv420sp[yp].toInt()) - 16
                    if (y < 0) y = 0
                    // One chroma pair (V, then U) covers two pixels, so it is read on even columns
                    // only. Odd columns reuse the pair read for the column before.
                    if ((i and 1) == 0) {
                        u = (0xff and yuv420sp[uvp + 1].toInt()) - 128
                        v = (0xff and yuv420sp[uvp].toInt()) - 128
                        uvp += 2
                    }
                    // This is fixed-point conversion with coefficients scaled by 1024. Clamping to
                    // 262143, 18 bits, keeps each channel within 0..255 after the shifts.
                    val y1192 = 1192 * y
                    var r = y1192 + 1634 * v
                    var g = y1192 - 833 * v - 400 * u
                    var b = y1192 + 2066 * u
                    r = if (r < 0) 0 else if (r > 262143) 262143 else r
                    g = if (g < 0) 0 else if (g > 262143) 262143 else g
                    b = if (b < 0) 0 else if (b > 262143) 262143 else b
                    val rgb = -0x1000000 or (r shl 6 and 0xff0000) or (g shr 2 and 0xff00) or (b shr 10 and 0xff)
                    redSum += rgb shr 16 and 0xFF
                    blueSum += rgb and 0xFF
                    yp++
                }
            }
            // Zero width or height makes frameSize 0, and these integer divisions then throw.
            return intArrayOf(redSum / frameSize, 0 / frameSize, blueSum / frameSize)
        }

        // Convert YUV_420_888 to YUV420SP (NV21 thứ tự)
        fun convertYUVToBytes(imageProxy: ImageProxy): ByteArray {
            // Each plane is read from its position to its limit, and the read advances the
            // buffer's position.
            val yBuffer = imageProxy.planes[0].buffer
            val ySize = yBuffer.remaining()
            val yData = ByteArray(ySize)
            yBuffer[yData, 0, ySize]

            val uBuffer = imageProxy.planes[1].buffer
            val uSize = uBuffer.remaining()
            val uData = ByteArray(uSize)
            uBuffer[uData, 0, uSize]

            val vBuffer = imageProxy.planes[2].buffer
            val vSize = vBuffer.remaining()
            val vData = ByteArray(vSize)
            vBuffer[vData, 0, vSize]

            val nv21Data = ByteArray(ySize + uSize + vSize) // Kích thước của dữ liệu YUV420SP

            // Copy dữ liệu Y (độ sáng)
            System.arraycopy(yData, 0, nv21Data, 0, ySize)
            System.arraycopy(uData, 0, nv21Data, ySize, uSize)
            System.arraycopy(vData, 0, nv21Data, ySize + uSize, vSize)

            // Phối màu UV lại
            for (i in 0 until uSize / 2) {
                nv21Data[ySize + i * 2] = uData[i * 2 + 1] // V
                nv21Data[ySize + i * 2 + 1] = uData[i * 2] // U
            }

            return nv21Data
        }

        fun formatYUVPlanes(imageProxy: ImageProxy): IntArray {
            val nv21Data = convertYUVToBytes(imageProxy)
            return convertYUV420SPToRGBAverage(nv21Data, imageProxy.width, imageProxy.height)
        }
    }
}

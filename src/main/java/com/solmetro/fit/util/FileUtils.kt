/*
 * Prepares a photo for upload. It decodes the file, turns the pixels upright from the EXIF
 * orientation tag, and then lowers JPEG quality in steps until the bytes fit under 5 MB. The
 * result is written beside the source file, and its path is returned.
 */
package com.solmetro.fit.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class FileUtils {

    companion object{

        val TAG = FileUtils::class.java.simpleName

        fun rotateImage(bitmap: Bitmap, degrees: Float): Bitmap {
            val matrix = Matrix().apply { postRotate(degrees) }
            // Returns a new bitmap with width and height swapped for 90 and 270, so 4000x3000
            // becomes 3000x4000.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        @Throws(IOException::class)
        fun rotateImageIfRequired(
            bitmap: Bitmap,
            file: File
        ): Bitmap {
            val exif = ExifInterface(file.path)
            // A missing tag reads as NORMAL; mirrored and transposed values also fall to else and
            // return the input unchanged.
            return when (exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )) {

                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    rotateImage(bitmap, 90f)
                }

                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    rotateImage(bitmap, 180f)
                }

                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    rotateImage(bitmap, 270f)
                }

                else -> {
                    bitmap
                }
            }
        }

        // 压缩函数，压缩到小于5MB
        @Throws(IOException::class)
        fun compressImageToBelow5MB(file: File): String? {
            // A file that does not decode as an image gives null.
            var bitmap = BitmapFactory.decodeFile(file.path) ?: return null
            // Every decodable image is re-encoded at least once at quality 100, even when it is
            // already small.
            bitmap = rotateImageIfRequired(bitmap, file)
            var quality = 100
            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)

            // 循环压缩直到小于5MB
            while (outputStream.size() > 5 * 1024 * 1024 && quality > 10) {
                outputStream.reset()
                quality -= 10
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            }

            // The content is always JPEG, whatever the source extension, and an existing file with
            // this name is overwritten.
            val compressedFile = File(file.parent, "compressed_${file.name}")
            val fos = FileOutputStream(compressedFile)
            fos.write(outputStream.toByteArray())
            fos.flush()
            fos.close()
            return compressedFile.absolutePath
        }

    }
}

package com.motorola.ptt.media.image

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.motorola.ptt.frameworks.logger.OLog
import java.io.File
import java.io.IOException

object ImageUtils {

    const val TAG = "ImageUtils"

    /** A new, empty image file in dir, or null when it cannot be made. */
    @JvmStatic
    fun createImageTempFile(dir: File?): File? = try {
        dir?.mkdirs()
        File.createTempFile("IMG_${System.currentTimeMillis()}_", ".jpg", dir)
    } catch (e: IOException) {
        OLog.e(TAG, "Could not create an image file: $e")
        null
    }

    /** A content URI that other apps may be granted, through the app's FileProvider. */
    @JvmStatic
    fun getUriFromFile(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
}

/*
 * Creates image files in app storage and wraps them as FileProvider content URIs that another app
 * can write through. Profile pictures reuse one fixed cache file, and its absolute path is saved
 * in preferences for later lookup.
 */
package com.motorola.ptt.media.image

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Temporary image files and the content URIs through which other apps (the camera) write them. */
object ImageUtils {

    /** A new temporary JPEG file in [directory]; null when it can't be created. */
    @JvmStatic
    fun createImageTempFile(directory: File?): File? = try {
        // The result of mkdirs is ignored; if the directory still doesn't exist, createTempFile
        // throws IOException and null is returned. Locale.US keeps the timestamp digits ASCII, and
        // createTempFile appends a unique random part to the prefix.
        directory?.mkdirs()
        File.createTempFile("JPEG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + "_", ".jpg", directory)
    } catch (e: IOException) {
        null
    }

    /** The file the camera writes my new profile picture to; its path is kept for the camera result. */
    @JvmStatic
    fun getProfileImageTempFile(context: Context): File {
        // The same file is returned on every call, so each new capture overwrites the previous
        // temporary picture.
        val file = File(File(context.cacheDir, "images").apply { mkdirs() }, "profile_temp.jpg")
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("preference_last_profile_picture_file_path", file.absolutePath).apply()
        return file
    }

    @JvmStatic
    fun getUriFromFile(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
}

/*
 * Creates an empty JPEG in the app's own pictures directory, wraps it in a FileProvider URI and
 * starts the camera to write into it. The caller keeps the returned File to read the photo when
 * the result arrives.
 */
package com.vallelix.util

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/** Camera capture into app-private files, shared through the app's FileProvider ("<package>.fileprovider"). */
object ImageUtils {

    @JvmStatic
    fun createEmptyPrivateImageFile(activity: Activity): File {
        // Falls back to internal storage when external storage is unavailable; getUriForFile
        // throws IllegalArgumentException if the FileProvider does not cover the directory used.
        val directory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.filesDir
        directory.mkdirs()
        // createTempFile adds random digits to the prefix and creates the file empty.
        return File.createTempFile("IMG_${System.currentTimeMillis()}_", ".jpg", directory)
    }

    /**
     * The grant flags let the camera app write to the URI.
     */
    @JvmStatic
    fun getCaptureImageIntent(activity: Activity, file: File): Intent =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /** Starts the camera; the picture is written to the returned file. */
    @JvmStatic
    fun dispatchCaptureImageIntent(activity: Activity, requestCode: Int): File {
        val file = createEmptyPrivateImageFile(activity)
        activity.startActivityForResult(getCaptureImageIntent(activity, file), requestCode)
        return file
    }
}

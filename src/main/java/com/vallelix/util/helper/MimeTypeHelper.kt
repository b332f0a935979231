/*
 * Resolves a URI string's file name, size and MIME type through FileUtils, and adds top-level
 * checks that classify MIME types as image, video or directory by prefix or exact match.
 */
@file:JvmName("MimeTypeHelperKt")

package com.vallelix.util.helper

import javax.inject.Inject
import android.content.Context
import com.vallelix.extensions.toUri
import com.vallelix.util.FileUtils

class MimeTypeHelper @Inject constructor(
    private val context: Context
) {
    fun getFileNameAndSizeBytes(uri: String): Pair<String?, Long?> {
        return FileUtils.getFileNameAndSizeBytes(context, uri.toUri())
    }
    fun getMimeType(uri: String): String = FileUtils.getMimeType(context, uri.toUri())
}

fun isImageMimeType(mimeType: String) = mimeType.startsWith("image/")

fun isVideoMimeType(mimeType: String) = mimeType.startsWith("video/")

fun isDirectoryMimeType(mimeType: String) = mimeType == "inode/directory"

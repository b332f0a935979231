@file:JvmName("MimeTypeHelperKt")

package com.vallelix.util.helper

/**
 * Prefix checks are case-sensitive, so "IMAGE/png" does not match.
 */
fun isImageMimeType(mimeType: String) = mimeType.startsWith("image/")

fun isVideoMimeType(mimeType: String) = mimeType.startsWith("video/")

fun isDirectoryMimeType(mimeType: String) = mimeType == "inode/directory"

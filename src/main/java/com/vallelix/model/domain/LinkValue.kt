/*
 * Models a link's value either as a bare URL or as a file entry with its name, MIME type, URL and
 * modification time.
 */
package com.vallelix.model.domain

sealed class LinkValue {

    data class UrlModel(val linkId: Long, val url: String) : LinkValue()

    data class FileModel(
        val linkId: Long,
        val fileEid: String,
        val originalName: String,
        val mimeType: String,
        val url: String,
        val dateModified: Long
    ) : LinkValue()
}

package com.vallelix.api.models

import java.util.Date

/** Featured links of a network or group; linkType "link" has a value (url), "fileLink" a fileInfo. */
data class FeaturedResponse(val links: List<Link>) {
    data class Link(
        val linkType: String,
        val linkId: Long,
        val title: String,
        val value: String?,
        val fileInfo: FileInfo?,
        val dateModified: Date?,
    )

    data class FileInfo(val EID: String, val originalName: String, val mimeType: String, val url: String)
}

package com.vallelix.model

/** A file picked on the device, before upload. */
data class LocalAttachment(val fileUrl: String?, val fileName: String?, val mimeType: String? = null)

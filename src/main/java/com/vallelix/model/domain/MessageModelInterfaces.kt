package com.vallelix.model.domain

import com.vallelix.util.helper.isDirectoryMimeType

/**
 * Computed from mimeType on every access; nothing is cached.
 */
val FileModel.isDirectory get() = mimeType.isDirectoryMimeType()

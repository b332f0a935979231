package com.vallelix.storage.repository.file

import com.vallelix.model.FileUploadResponse
import com.vallelix.model.LocalAttachment

/** Uploads of local files; results arrive on the main thread. */
interface FileRepository {
    /** type: what the file is for, e.g. "image", "avatar" or "news_header_background". */
    fun uploadFile(networkEid: String, attachment: LocalAttachment, listener: FileUploadListener, error: ErrorListener, type: String = "image")

    fun interface FileUploadListener {
        fun onSuccess(fileUploadResponse: FileUploadResponse)
    }

    fun interface ErrorListener {
        fun onFailure(error: Throwable)
    }
}

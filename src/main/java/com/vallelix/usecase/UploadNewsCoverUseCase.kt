/*
 * Uploads a local image as a news cover through the file repository and adapts its callbacks to a
 * smaller Listener that gets only the resulting eid or the error.
 */
package com.vallelix.usecase

import com.vallelix.model.FileUploadResponse
import com.vallelix.model.LocalAttachment
import com.vallelix.storage.repository.file.FileRepository
import javax.inject.Inject

class UploadNewsCoverUseCase @Inject constructor(private val fileRepository: FileRepository) {

    interface Listener {
        fun onSuccess(eid: String)
        fun onFailure(error: Throwable)
    }

    /**
     * The upload is tagged "news_header_background". On success only the response eid is
     * forwarded, and on failure the throwable is passed on unchanged.
     */
    fun uploadImage(networkEid: String, attachment: LocalAttachment, listener: Listener) {
        fileRepository.uploadFile(
            networkEid,
            attachment,
            object : FileRepository.FileUploadListener {
                override fun onSuccess(fileUploadResponse: FileUploadResponse) {
                    listener.onSuccess(fileUploadResponse.eid)
                }
            },
            { error -> listener.onFailure(error) },
            "news_header_background"
        )
    }
}

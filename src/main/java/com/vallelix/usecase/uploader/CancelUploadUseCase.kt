package com.vallelix.usecase.uploader

import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

/** Stops an upload if it still runs and forgets it. */
class CancelUploadUseCase @Inject constructor(
    private val startUploadUseCase: StartUploadUseCase,
    private val uploadRepository: UploadRepository,
) {
    fun execute(uploadId: Long): Completable = Completable.fromAction {
        startUploadUseCase.cancel(uploadId)
        uploadRepository.deleteUpload(uploadId)
    }
}

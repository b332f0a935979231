/*
 * Changes a group chat's avatar optimistically: the local chat row gets the new file URI at once,
 * then the file is uploaded and the server is told to use it. Upload progress is watched through
 * the upload repository until it reaches a terminal state. If the local update, the upload or the
 * server call errors, the local avatar is set back to the chat's stored thumbnail URL.
 */
package com.vallelix.usecase

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.api.ChatService
import com.vallelix.api.error.ApiError
import com.vallelix.api.models.UpdateChatAvatarRequest
import com.vallelix.model.domain.ChatModel
import com.vallelix.storage.repository.ChatRepository
import com.vallelix.usecase.uploader.StartUploadUseCase
import com.vallelix.usecase.uploader.UploadModel
import com.vallelix.usecase.uploader.UploadRepository

import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class UploadChatAvatarUseCase @Inject constructor(
    private val uploadUseCase: StartUploadUseCase,
    private val uploadRepository: UploadRepository,
    private val chatRepository: ChatRepository,
    private val chatApi: ChatService
) {
    fun execute(networkEid: String, chatEid: String, fileUri: String): Completable {
        // The chat is read once before anything changes, so its old thumbnail URL stays in the
        // closure for the rollback. If the stream ends without a present chat, firstOrError fails
        // the Completable and nothing is updated.
        return chatRepository
            .observeChatByEid(chatEid)
            .filterSome()
            .firstOrError()
            .flatMapCompletable { chat ->
                Completable
                    .fromCallable { chatRepository.updateAvatar(chatEid, fileUri) }
                    .andThen(executeUpload(fileUri, networkEid, chatEid))
                    .doOnError {
                        // Restore the previous avatar when the upload fails
                        val group = chat.details as ChatModel.ChatDetails.Group
                        chatRepository.updateAvatar(chatEid, group.iconThumbnailUrl)
                    }
            }
    }

    private fun executeUpload(
        fileUri: String,
        networkEid: String,
        chatEid: String
    ): Completable {
        // Starting the upload yields an id, and that upload's record is then observed.
        // Intermediate states are skipped, so the chain settles on the first Failed or Finished
        // update.
        return uploadUseCase
            .execute(fileUri, networkEid, chatEid, "icon")
            .flatMapObservable { uploadId ->
                uploadRepository.observeUploadById(uploadId)
            }
            .filterSome()
            .filter { upload ->
                when (upload.state) {
                    is UploadModel.State.Failed,
                    is UploadModel.State.Finished -> true
                    else -> false
                }
            }
            .firstOrError()
            .flatMapCompletable {
                // Only Finished leads to the server call, with the upload's eid as the new icon.
                // Failed becomes a generic ApiError, so the doOnError rollback in execute runs.
                // The else branch cannot be reached after the filter above.
                when (val state = it.state) {
                    is UploadModel.State.Finished ->
                        chatApi.updateAvatar(
                            networkEid,
                            chatEid,
                            UpdateChatAvatarRequest(UpdateChatAvatarRequest.Icon(state.uploadEid))
                        )
                    is UploadModel.State.Failed ->
                        Completable.error(ApiError(ApiError.Code.GENERIC_ERROR, "Upload failed"))
                    else -> throw IllegalStateException("Filtered out")
                }
            }
    }
}

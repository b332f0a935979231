/*
 * Replaces the current user's avatar in two chained callback steps. First the local attachment is
 * uploaded through the file repository. When the upload succeeds, the returned file eid is sent as
 * the avatar in a profile update for the current user. Failures from either step reach
 * Listener.onFailure, and the updated User from the server reaches onSuccess, so callers get the
 * outcome only through the Listener.
 */
package com.vallelix.usecase

import com.vallelix.model.ApiObject
import com.vallelix.model.FileUploadResponse
import com.vallelix.model.LocalAttachment
import com.vallelix.model.User
import com.vallelix.model.api.request.UserProfileRequest
import com.vallelix.storage.repository.file.FileRepository
import com.vallelix.storage.repository.user.UserRepository
import com.vallelix.util.DateTimeProvider
import javax.inject.Inject

class UpdateAvatarUseCase @Inject constructor(
    private val fileRepository: FileRepository,
    private val userRepository: UserRepository,
    private val dateTimeProvider: DateTimeProvider
) {

    fun updateUserAvatar(networkEid: String, attachment: LocalAttachment, listener: Listener) {
        fileRepository.uploadFile(
            networkEid,
            attachment,
            object : FileRepository.FileUploadListener {
                override fun onSuccess(fileUploadResponse: FileUploadResponse) =
                    updateUser(networkEid, fileUploadResponse.eid, listener)
            },
            { error -> listener.onFailure(error) },
            "avatar"
        )
    }

    /**
     * Builds the request from the cached current user, copying only eid, type, birthday and
     * languages beside the new avatar. If there is no current user, no request is sent and the
     * listener is not called.
     */
    private fun updateUser(networkEid: String, fileEid: String, listener: Listener) {
        val user = userRepository.currentUser
        user?.let {
            val avatar = ApiObject(fileEid, "message")
            val userUpdate = UserProfileRequest(
                eid = user.eid,
                type = user.type,
                birthday = user.birthday,
                languages = user.languages,
                avatar = avatar
            )
            userRepository.updateUserInfo(
                networkEid,
                userUpdate,
                dateTimeProvider.defaultZoneId.id,
                object : UserRepository.UserListener {
                    override fun onSuccess(user: User) = listener.onSuccess(user)
                },
                object : UserRepository.ErrorListener {
                    override fun onFailure(t: Throwable) = listener.onFailure(t)
                }
            )
        }
    }

    interface Listener {
        fun onFailure(error: Throwable)
        fun onSuccess(user: User)
    }
}

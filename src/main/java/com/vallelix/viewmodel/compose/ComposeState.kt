/*
 * Snapshot of the compose screen built by ComposeMessageViewModel, plus the models it holds for
 * attachments and the recipient. Attachments are split into imagesAndVideos and files, and send
 * readiness lives in status rather than in separate flags.
 */
package com.vallelix.viewmodel.compose

import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.UserUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.usecase.uploader.UploadModel
import com.vallelix.viewmodel.rx.OneShot

data class ComposeState(
    val status: Status,
    val message: OneShot<CharSequence>,
    val recipient: RecipientUiModel?,
    val hasImageAttachment: Boolean,
    val hasVideoAttachment: Boolean,
    val imagesAndVideos: List<ComposeAttachmentUiModel>,
    val files: List<ComposeAttachmentUiModel>,
    val uploadAttachmentFailed: OneShot<UploadModel>,
    val showEmbedPlaceholder: Boolean,
    val embedUrl: AttachmentUiModel.Url?,
    val isShowUserSuggestions: Boolean,
    val userSuggestions: UserSuggestions?,
    val isShowUI: Boolean,
    val sendError: OneShot<Throwable>
) : UiStateWithId by UiStateWithIdDelegate() {
    /**
     * The footer hides whenever suggestions are shown.
     */
    val isShowFooterLayout: Boolean get() = !isShowUserSuggestions

    /**
     * messageLoaded keeps SENDING and recomputes either CAN_SEND or CANNOT_SEND in every other
     * case.
     */
    enum class Status { CANNOT_SEND, CAN_SEND, SENDING, SENDING_SUCCEED }

    /** Users matching the typed "@query", which spans start until end in the text. */
    data class UserSuggestions(val suggestions: List<UserUiModel>, val start: Int, val end: Int)
}

/** An attachment of a draft: stored (uploadId null) or being uploaded. */
data class ComposeAttachmentUiModel(
    val eid: String,
    val uploadId: Long?,
    val name: String,
    val size: String,
    val previewUri: String?,
    val isUploadInProgress: Boolean,
    val isVideo: Boolean
)

/**
 * ComposeMessageViewModel fills iconText only when iconUri is null.
 */
data class RecipientUiModel(val eid: String, val name: String?, val iconUri: String?, val iconText: CharSequence?)

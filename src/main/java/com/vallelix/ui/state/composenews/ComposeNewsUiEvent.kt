/*
 * One-off events the news composer sends its screen: opening pickers and croppers, dialogs,
 * errors, send-button state and upload progress. Events without data are objects, so each is a
 * single instance. The rest are data classes carrying what the screen needs, such as the
 * attachment options to offer or whether the cover image may be deleted.
 */
package com.vallelix.ui.state.composenews

import com.vallelix.ui.event.UiEvents
import com.vallelix.ui.fragments.options.AttachmentOption
import com.vallelix.viewmodel.compose.ComposeAttachmentUiModel

sealed class ComposeNewsUiEvent : UiEvents {
    object OpenRecipientsList : ComposeNewsUiEvent()
    data class ShowAttachmentsMenu(val options: Set<AttachmentOption>) : ComposeNewsUiEvent()
    data class ShowCoverImageMenu(val isDeleteEnabled: Boolean) : ComposeNewsUiEvent()
    data class OpenImageCropper(val imageUri: String) : ComposeNewsUiEvent()
    object OpenCaptureImageAttachmentScreen : ComposeNewsUiEvent()
    object OpenSelectVideoAttachmentScreen : ComposeNewsUiEvent()
    object OpenSelectImageAttachmentScreen : ComposeNewsUiEvent()
    object OpenAddAttachmentScreen : ComposeNewsUiEvent()
    object OpenCaptureCoverImageScreen : ComposeNewsUiEvent()
    object OpenSelectCoverImageScreen : ComposeNewsUiEvent()
    object NoConnectionErrorForRecipients : ComposeNewsUiEvent()
    object NoConnectionErrorForSendingMessage : ComposeNewsUiEvent()
    object RecipientError : ComposeNewsUiEvent()
    object ReadingImageFileError : ComposeNewsUiEvent()
    object UploadCoverImageError : ComposeNewsUiEvent()
    object HideKeyboard : ComposeNewsUiEvent()
    data class CloseScreenOnSuccess(val timeUntilAvailable: Long, val hasVideo: Boolean) : ComposeNewsUiEvent()
    object ErrorCreatingNewsItem : ComposeNewsUiEvent()
    object ShowDiscardMessageDialog : ComposeNewsUiEvent()
    object ShowDeleteCoverImageDialog : ComposeNewsUiEvent()
    /**
     * Carries the enabled flag, so one event covers both turning the button on and off.
     */
    data class SendButtonEnabled(val isEnabled: Boolean) : ComposeNewsUiEvent()
    object ShowUploadInProgress : ComposeNewsUiEvent()
    /**
     * Holds at most one video but any number of images and files.
     */
    data class UploadsUpdated(
        val video: ComposeAttachmentUiModel?,
        val images: List<ComposeAttachmentUiModel>,
        val files: List<ComposeAttachmentUiModel>
    ) : ComposeNewsUiEvent()
    object UploadError : ComposeNewsUiEvent()
}

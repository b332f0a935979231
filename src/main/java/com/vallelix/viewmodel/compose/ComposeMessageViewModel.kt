/*
 * Drives the message compose screen: public methods post ComposeAction values to
 * ComposeMessageInteractor through the RxViewModel base, and stateReducer folds each ComposeResult
 * back into ComposeState. The main path is MessageLoaded, which rebuilds recipient, attachments,
 * embed and send status from the stored draft via messageLoaded and toComposeAttachments. The
 * draft text itself is rebuilt with mention spans only when a different draft eid arrives, tracked
 * in shownMessageEid, the one piece of state kept outside ComposeState.
 */
package com.vallelix.viewmodel.compose

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.vallelix.controller.message.MentionSpan
import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.ComposeMessageModel
import com.vallelix.model.domain.EmbedUrlModel
import com.vallelix.model.domain.FileModel
import com.vallelix.model.domain.ImageModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.RecipientModel
import com.vallelix.model.domain.VideoModel
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.usecase.FilesStringProvider
import com.vallelix.usecase.StringProvider
import com.vallelix.usecase.uploader.UploadModel
import com.vallelix.util.NetworkColors
import com.vallelix.viewmodel.compose.ComposeState.Status
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import com.vallelix.viewmodel.selectusers.toModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class ComposeMessageViewModel @Inject constructor(
    interactor: ComposeMessageInteractor,
    private val stringProvider: StringProvider,
    private val filesStringProvider: FilesStringProvider,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<ComposeAction, ComposeResult, ComposeState>(interactor, uiScheduler, computationScheduler) {

    /** The draft whose text was handed to the screen; the text is handed over once per draft. */
    private var shownMessageEid: String? = null

    /**
     * Starts unable to send, with no recipient or attachments and the UI shown; each read builds a
     * new value.
     */
    override val defaultState: ComposeState
        get() = ComposeState(
            status = Status.CANNOT_SEND, message = OneShot.empty(), recipient = null, hasImageAttachment = false,
            hasVideoAttachment = false, imagesAndVideos = emptyList(), files = emptyList(),
            uploadAttachmentFailed = OneShot.empty(), showEmbedPlaceholder = false, embedUrl = null,
            isShowUserSuggestions = false, userSuggestions = null, isShowUI = true, sendError = OneShot.empty()
        )

    override fun stateReducer(): (ComposeState, ComposeResult) -> ComposeState = { state, result ->
        when (result) {
            is ComposeResult.MessageLoaded -> messageLoaded(state, result.message)
            is ComposeResult.UrlMetaLoadingStarted -> state.copy(showEmbedPlaceholder = result.showPlaceholder)
            // Ends the placeholder whatever UrlMetaLoadingStarted had asked for.
            ComposeResult.UrlMetaFinished -> state.copy(showEmbedPlaceholder = false)
            is ComposeResult.ShowUIChanged -> state.copy(isShowUI = result.isShowUI)
            is ComposeResult.SuggestionsLoaded -> state.copy(
                isShowUserSuggestions = result.users.isNotEmpty(),
                userSuggestions = ComposeState.UserSuggestions(
                    result.users.map { it.toModel(hasName = true, isSelected = false, isHighlighted = false) },
                    result.start,
                    result.end
                )
            )
            ComposeResult.ClearSuggestions -> state.copy(isShowUserSuggestions = false, userSuggestions = null)
            is ComposeResult.UploadFailed -> state.copy(uploadAttachmentFailed = OneShot(result.upload))
            // messageLoaded keeps SENDING, so draft reloads that arrive mid-send do not switch the
            // status back.
            ComposeResult.SendStarted -> state.copy(status = Status.SENDING)
            // SENDING_SUCCEED lasts only until the next MessageLoaded, which recomputes CAN_SEND
            // or CANNOT_SEND; a failure returns to CAN_SEND and sets sendError.
            ComposeResult.SendFinished -> state.copy(status = Status.SENDING_SUCCEED)
            is ComposeResult.SendFailed -> state.copy(status = Status.CAN_SEND, sendError = OneShot(result.throwable))
        }
    }

    private fun messageLoaded(state: ComposeState, message: ComposeMessageModel): ComposeState {
        // Stored attachments first, then uploads that did not fail; embed URLs are not part of
        // this list, so they never make a draft sendable.
        val all = message.toComposeAttachments(filesStringProvider)
        // Media means a preview or a video: a stored image without a previewUrl lands in files,
        // and a video counts as media even with no preview.
        val media = all.filter { it.previewUri != null || it.isVideo }
        val recipient = message.recipients.firstOrNull()
        val isUploading = all.any { it.isUploadInProgress }
        // Example: recipient set, blank body and one finished upload gives true; the same with the
        // upload still running gives false, as does any draft without a recipient.
        val canSend = recipient != null && !isUploading && (message.body.isNotBlank() || all.isNotEmpty())
        // Only a new draft eid yields a fresh text value; later loads of the same draft keep
        // state.message instead of rebuilding it from the stored body.
        val text = if (shownMessageEid != message.eid) {
            shownMessageEid = message.eid
            OneShot(bodyWithMentions(message))
        } else state.message
        return state.copy(
            status = if (state.status == Status.SENDING) Status.SENDING else if (canSend) Status.CAN_SEND else Status.CANNOT_SEND,
            message = text,
            recipient = recipient?.let {
                // Icon text is requested only when imageUrl is null; otherwise it stays null.
                RecipientUiModel(it.eid, it.name, it.imageUrl, if (it.imageUrl == null) stringProvider.getRecipientIconText(it.type) else null)
            },
            hasImageAttachment = media.any { !it.isVideo },
            hasVideoAttachment = media.any { it.isVideo },
            imagesAndVideos = media,
            files = all - media,
            embedUrl = message.attachments.filterIsInstance<EmbedUrlModel>().firstOrNull()?.let {
                // Only the first embed is used; urlType "gif" maps to GIF and any other value,
                // null included, maps to LINK.
                AttachmentUiModel.Url(
                    it.eid, it.url, it.thumbnailUrl, it.title, it.description, it.providerUrl,
                    if (it.urlType == "gif") AttachmentUiModel.UrlType.GIF else AttachmentUiModel.UrlType.LINK
                )
            }
        )
    }

    /**
     * Copies the stored body into a spannable and marks each mention with a MentionSpan in the
     * network link color.
     */
    private fun bodyWithMentions(message: ComposeMessageModel): CharSequence = SpannableStringBuilder(message.body).apply {
        // Mentions reaching outside the body are skipped: in a 10-character body, start 8 with
        // length 5 ends at 13 and is dropped, as is any negative start.
        message.mentions.filter { it.start >= 0 && it.start + it.length <= length }.forEach {
            // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of a mention out of the span.
            setSpan(MentionSpan(it.eid, NetworkColors.getInstance().networkLinkColor), it.start, it.start + it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    fun init(
        networkEid: String,
        messageEid: String,
        messageType: MessageModel.Type,
        recipientEid: String,
        recipientType: RecipientModel.Type?,
        otherUserEid: String? = null,
        isEditing: Boolean,
        isRecipientNew: Boolean
    ) {
        // LoadData is always posted first; the recipient update follows only when not editing,
        // with isRecipientNew passed as shouldFindDefault.
        postAction(ComposeAction.LoadData(messageEid, messageType, recipientEid, otherUserEid))
        if (!isEditing) {
            postAction(ComposeAction.UpdateRecipient(networkEid, messageEid, messageType, recipientEid, recipientType, null, isRecipientNew))
        }
    }

    fun sendMessage(networkEid: String, messageEid: String, text: CharSequence, isEdit: Boolean) =
        postAction(ComposeAction.Send(networkEid, messageEid, text, isEdit))

    fun bodyChanged(networkEid: String, messageEid: String, text: CharSequence, messageType: MessageModel.Type) {
        // Posted before CheckUrl, so the body update is queued ahead of the URL check.
        postAction(ComposeAction.BodyChanged(messageEid, text))
        postAction(ComposeAction.CheckUrl(messageEid, text, messageType))
    }

    fun checkMentions(networkEid: String, messageEid: String, text: CharSequence, start: Int, count: Int) =
        postAction(ComposeAction.CheckMentions(networkEid, messageEid, text, start, count))

    fun clearUserSuggestions() = postAction(ComposeAction.ClearSuggestions)

    fun uploadFile(uri: String, networkEid: String, messageEid: String, uploadType: String) =
        postAction(ComposeAction.UploadFile(uri, networkEid, messageEid, uploadType))

    fun deleteAttachment(networkEid: String, messageEid: String, attachment: ComposeAttachmentUiModel) =
        postAction(attachment.uploadId?.let { ComposeAction.DeleteUpload(it) } ?: ComposeAction.DeleteAttachment(messageEid, attachment.eid))

    fun removeEmbedUrl(networkEid: String, messageEid: String, embedUrl: AttachmentUiModel.Url) =
        postAction(ComposeAction.DeleteUrlMeta(messageEid, embedUrl.eid))

    fun setRecipient(
        networkEid: String,
        messageEid: String,
        messageType: MessageModel.Type,
        recipientEid: String,
        recipientType: RecipientModel.Type,
        recipientName: String?,
        shouldFindDefault: Boolean
    ) = postAction(ComposeAction.UpdateRecipient(networkEid, messageEid, messageType, recipientEid, recipientType, recipientName, shouldFindDefault))

    fun discardChanges(messageEid: String) = postAction(ComposeAction.DiscardChanges(messageEid))

}

/** The stored attachments of a draft, then its uploads that did not fail. */
internal fun ComposeMessageModel.toComposeAttachments(filesStringProvider: FilesStringProvider): List<ComposeAttachmentUiModel> {
    // Image, video and file attachments map with a formatted size, and any other kind, embed URLs
    // included, is dropped by mapNotNull. Only stored images and videos carry a preview URL.
    val stored = attachments.mapNotNull { attachment ->
        when (attachment) {
            is ImageModel -> ComposeAttachmentUiModel(attachment.eid, null, attachment.name, filesStringProvider.getFileSize(attachment.size), attachment.previewUrl, false, false)
            is VideoModel -> ComposeAttachmentUiModel(attachment.eid, null, attachment.name, filesStringProvider.getFileSize(attachment.size), attachment.previewUrl, false, true)
            is FileModel -> ComposeAttachmentUiModel(attachment.eid, null, attachment.name, filesStringProvider.getFileSize(attachment.size), null, false, false)
            else -> null
        }
    }
    // Failed uploads are left out entirely; the rest count as in progress until their state is
    // Finished.
    return stored + uploads.filter { it.state != UploadModel.State.Failed }.map { upload ->
        val type = upload.uploadType ?: upload.mimeType.substringBefore('/')
        // The type comes from uploadType, else from the MIME prefix: "image/png" gives "image", so
        // the local fileUri becomes the preview, while "application/pdf" gives no preview.
        val isMedia = type == "image" || type == "video"
        // The upload id serves both as eid text and as uploadId, and the uploadId later routes
        // deletion to DeleteUpload.
        ComposeAttachmentUiModel(
            upload.id.toString(), upload.id, upload.name, filesStringProvider.getFileSize(upload.fileSize),
            upload.fileUri.takeIf { isMedia }, upload.state !is UploadModel.State.Finished, type == "video"
        )
    }
}

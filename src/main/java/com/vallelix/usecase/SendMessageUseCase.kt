/*
 * Sends a composed draft to the server, either as an edit of an existing message or as a new
 * message, then syncs the result and removes the draft. The draft is read once from the compose
 * repository and turned into a request. The collect helpers fill its embed, attachment, image,
 * video and file lists according to the message type. The chain carries a Triple of server message
 * eid, conversation eid and draft into fetchNewMessage. Private messages are announced to React
 * Native as an event, while other types are fetched back and stored in the local DB. The draft is
 * deleted only after both the send and that follow-up step complete.
 */
package com.vallelix.usecase

import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.vallelix.api.MessageService
import com.vallelix.model.Message
import com.vallelix.model.api.request.EditedMessageRequest
import com.vallelix.model.api.request.MessageAttachmentRequest
import com.vallelix.model.api.request.MessageRecipientRequest
import com.vallelix.model.api.request.NewMessageRequest
import com.vallelix.model.api.request.NewsFields
import com.vallelix.model.domain.ComposeMessageModel
import com.vallelix.model.domain.EmbedUrlModel
import com.vallelix.model.domain.FileModel
import com.vallelix.model.domain.HasAttachmentsModel
import com.vallelix.model.domain.HasUploadsModel
import com.vallelix.model.domain.ImageModel
import com.vallelix.model.domain.MentionModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.VideoModel
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.ComposeRepository
import com.vallelix.storage.repository.message.MessageDetailEmbedProvider
import com.vallelix.storage.repository.message.MessageRepository
import com.vallelix.usecase.uploader.UploadModel
import io.reactivex.rxjava3.core.Completable
import kotlin.Triple
import javax.inject.Inject

/**
 * Every collaborator comes in through the constructor, and the class keeps no mutable state of its
 * own, so each execute call works only on the draft named by messageEid.
 */
class SendMessageUseCase @Inject constructor(
    private val composeRepository: ComposeRepository,
    private val messageService: MessageService,
    private val messageEmbedProvider: MessageDetailEmbedProvider,
    private val dbHandler: IDBHandler,
    private val getMessageContainerIdsUseCase: GetMessageContainerIdsUseCase,
    private val reactInstanceManager: ReactInstanceManager,
) {
    /**
     * Creates a new message or updates existing one on the server and fetches the new data into the local DB.
     *
     * @param messageEid EID of the message to update on the server
     * @param isEdit true = update, false = create
     */
    fun execute(networkEid: String, messageEid: String, isEdit: Boolean, news: NewsFields? = null): Completable =
        composeRepository.observeMessageByEid(messageEid)
            .firstElement()
            .flatMapSingle { composedMessage ->
                when {
                    // An edit keeps the draft eid as the server eid because updateMessage only
                    // completes and returns no message; the conversation eid is passed on as null.
                    isEdit -> {
                        val request = with(composedMessage) {
                            EditedMessageRequest(
                                body = body,
                                embed = collectEmbed(this),
                                mentions = mentions.map { it.toLegacy() },
                                attachments = collectAttachments(this),
                                images = collectImages(this),
                                videos = collectVideos(this),
                                files = collectFiles(this)
                            )
                        }
                        // toSingleDefault turns the completion into a value, so both branches hand
                        // the same Triple shape to flatMapCompletable.
                        messageService.updateMessage(networkEid, messageEid, request)
                            .toSingleDefault(Triple(messageEid, null, composedMessage))
                    }

                    else -> {
                        // When news fields are given, they override title, commentable and
                        // acknowledgeable on the built request, and a non-null coverEid is wrapped
                        // as headerBackground; a null coverEid leaves headerBackground null.
                        messageService.createMessage(networkEid, newMessageRequest(composedMessage).let { request ->
                            news?.let { request.copy(title = it.title, commentable = it.isCommentable, acknowledgeable = it.isAcknowledgeable,
                                headerBackground = it.coverEid?.let(::MessageAttachmentRequest)) } ?: request
                        })
                            .map { messageData ->
                                val conversationEid = messageData.data?.conversation?.eid
                                    ?: composedMessage.recipient()?.eid

                                // From here on the server-assigned eid is used; the conversation
                                // eid comes from the response data first and falls back to the
                                // first recipient's eid, or null when both are missing.
                                Triple(messageData.eid, conversationEid, composedMessage)
                            }
                    }
                }
            }
            .flatMapCompletable { (realMessageEid, conversationEid, composedMessage) ->
                fetchNewMessage(realMessageEid, conversationEid, composedMessage, networkEid)
            }
            .andThen(
                Completable.fromCallable {
                    // This step runs only after everything before it completes, so an error from
                    // the send, fetch or event step leaves the draft in the compose repository.
                    composeRepository.deleteMessage(messageEid)
                }
            )

    private fun fetchNewMessage(
        realMessageEid: String,
        conversationEid: String?,
        composedMessage: ComposeMessageModel,
        networkEid: String
    ): Completable {
        // Private messages are not fetched back; the posted message is only reported to the
        // JavaScript side.
        if (composedMessage.type == MessageModel.Type.PRIVATE) {
            if (conversationEid == null) {
                // The exception is thrown inside the flatMapCompletable mapper, so RxJava delivers
                // it as an error of the returned Completable and the draft is not deleted.
                throw Exception("non-null real conversationEid expected for a private message")
            }

            // fromCallable defers the emit until subscription, so the event fires only after the
            // create or update call has succeeded.
            return Completable.fromCallable {
                notifyPrivateMessagePosted(
                    realMessageId = realMessageEid,
                    conversationId = conversationEid,
                    text = composedMessage.body,
                    userId = composedMessage.otherUserEid
                )
            }
        } else {
            val embed = messageEmbedProvider.getEmbed(
                0,
                MessageRepository.MessageEmbedFlag.FULL_MESSAGE
            )

            // The message is reloaded from the server with the full-message embed, so the local DB
            // stores the server's version of the message.
            return messageService.getMessage(networkEid, realMessageEid, embed)
                .flatMapCompletable { message ->
                    Completable.fromCallable {
                        // The container ids decide which containers the stored message is attached
                        // to, and they are spread into addMessage as varargs.
                        val containerIds = getMessageContainerIdsUseCase.execute(message, networkEid)
                        dbHandler.addMessage(message, *containerIds)
                    }
                }
        }
    }

    /**
     * The payload uses four string keys under the event name privateMessagePosted, and JavaScript
     * listeners read it by those names.
     */
    private fun notifyPrivateMessagePosted(realMessageId: String, conversationId: String, text: String, userId: String) {
        val params = WritableNativeMap()
        params.putString("messageId", realMessageId)
        params.putString("conversationId", conversationId)
        params.putString("body", text)
        params.putString("userId", userId)

        // Nothing is emitted while React Native has no active context
        val reactContext = reactInstanceManager.currentReactContext

        reactContext
            ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit("privateMessagePosted", params)
    }

    /**
     * The mention's start becomes the legacy offset, and the nested type's own type value is
     * copied as the mention type.
     */
    private fun MentionModel.toLegacy(): Message.Mention = Message.Mention().apply {
        eid = this@toLegacy.eid
        type = this@toLegacy.type.type
        offset = start
        length = this@toLegacy.length
    }

    /**
     * Only EmbedUrlModel attachments are converted; the url and thumbnail url are written both on
     * the embed and inside its metadata.
     */
    private fun collectEmbed(model: HasAttachmentsModel): List<Message.Embed> =
        model.attachments
            .filterIsInstance<EmbedUrlModel>()
            .map { embedAttachment ->
                Message.Embed().apply {
                    embedUrl = embedAttachment.url
                    desktopThumbnailUrl = embedAttachment.thumbnailUrl

                    metadata = Message.Embed.Metadata().apply {
                        providerUrl = embedAttachment.providerUrl
                        description = embedAttachment.description
                        title = embedAttachment.title
                        embedUrl = embedAttachment.url
                        thumbnailUrl = embedAttachment.thumbnailUrl
                        type = embedAttachment.urlType
                        thumbnailWidth = embedAttachment.thumbnailWidth
                        thumbnailHeight = embedAttachment.thumbnailHeight
                    }
                }
            }

    /**
     * UPDATE messages return nothing here because their media travel in the image, video and file
     * lists instead. For other types, a draft with attachments [embed e1, file f1] and uploads
     * [finished u1, pending u2] yields [f1, u1]; finished uploads of any uploadType are included.
     */
    private fun <T> collectAttachments(model: T): List<MessageAttachmentRequest>
        where T : HasAttachmentsModel, T : HasUploadsModel =
        when (model.type) {
            MessageModel.Type.UPDATE -> emptyList()

            else -> {
                // Embeds are sent separately, so they are left out of the attachments
                val embedsEids = mutableSetOf<String>()

                // Embed eids are gathered first, and the filter below drops any attachment whose
                // eid matches one of them.
                model.attachments
                    .filterIsInstance<EmbedUrlModel>()
                    .forEach { embedsEids.add(it.eid) }

                model.attachments
                    .filter { !embedsEids.contains(it.eid) }
                    .map { MessageAttachmentRequest(it.eid) }.plus(
                        model.uploads
                            .map { it.state }
                            .filterIsInstance<UploadModel.State.Finished>()
                            .map { MessageAttachmentRequest(it.uploadEid) }
                    )
            }
        }

    /**
     * Only UPDATE messages fill this list; it holds existing ImageModel attachments plus finished
     * uploads whose uploadType is image.
     */
    private fun <T> collectImages(model: T): List<MessageAttachmentRequest>
        where T : HasAttachmentsModel, T : HasUploadsModel =
        when (model.type) {
            MessageModel.Type.UPDATE -> {
                model.attachments
                    .filterIsInstance<ImageModel>()
                    .map { MessageAttachmentRequest(it.eid) }
                    .plus(
                        model.uploads
                            .filter { it.uploadType == "image" }
                            .map { it.state }
                            .filterIsInstance<UploadModel.State.Finished>()
                            .map { MessageAttachmentRequest(it.uploadEid) }
                    )
            }

            else -> emptyList()
        }

    /**
     * Same rule as collectImages, applied to VideoModel attachments and uploads of type video.
     */
    private fun <T> collectVideos(model: T): List<MessageAttachmentRequest>
        where T : HasAttachmentsModel, T : HasUploadsModel =
        when (model.type) {
            MessageModel.Type.UPDATE -> {
                model.attachments
                    .filterIsInstance<VideoModel>()
                    .map { MessageAttachmentRequest(it.eid) }
                    .plus(
                        model.uploads
                            .filter { it.uploadType == "video" }
                            .map { it.state }
                            .filterIsInstance<UploadModel.State.Finished>()
                            .map { MessageAttachmentRequest(it.uploadEid) }
                    )
            }

            else -> emptyList()
        }

    /**
     * Uploads with a null uploadType are counted as files, so a finished untyped upload on an
     * UPDATE lands here.
     */
    private fun <T> collectFiles(model: T): List<MessageAttachmentRequest>
        where T : HasAttachmentsModel, T : HasUploadsModel =
        when (model.type) {
            MessageModel.Type.UPDATE -> {
                model.attachments
                    .filterIsInstance<FileModel>()
                    .map { MessageAttachmentRequest(it.eid) }
                    .plus(
                        model.uploads
                            .filter { it.uploadType == null || it.uploadType == "file" }
                            .map { it.state }
                            .filterIsInstance<UploadModel.State.Finished>()
                            .map { MessageAttachmentRequest(it.uploadEid) }
                    )
            }

            else -> emptyList()
        }

    /**
     * Only the first recipient is used; an empty recipient list gives null.
     */
    private fun ComposeMessageModel.recipient(): MessageRecipientRequest? =
        recipients.firstOrNull()?.let { MessageRecipientRequest(it.eid, it.type.type) }

    /**
     * Builds the create request: pushNotification is true only for UPDATE messages, and the
     * recipients list is always sent empty.
     */
    private fun newMessageRequest(model: ComposeMessageModel) =
        with(model) {
            NewMessageRequest(
                type = type.type,
                text = body,
                pushNotification = type == MessageModel.Type.UPDATE,
                embed = collectEmbed(this),
                mentions = mentions.map { it.toLegacy() },
                recipient = if (type != MessageModel.Type.COMMENT) recipient() else null,
                recipients = emptyList(),
                targetAudience = if (type == MessageModel.Type.COMMENT) recipient() else null,
                attachments = collectAttachments(this),
                images = collectImages(this),
                videos = collectVideos(this),
                files = collectFiles(this),
            )
        }
}

/*
 * Holds in-memory draft state for messages being composed, split into five per-message slices:
 * message, recipients, attachments, body and conversation. Each slice is a map inside a
 * BehaviorSubject. observeById first seeds every slice for an id from the existing in-memory
 * draft, the database message, or a fresh Message. It then combines the slices with that id's
 * upload stream into a ComposeMessageModel. The mutators edit one slice's map in place and re-emit
 * that same map; if the id was never seeded they do nothing, and deleteMessage drops every slice
 * and clears the uploads.
 */
package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.extensions.emptyToNull
import com.vallelix.model.Message
import com.vallelix.model.domain.ComposeMessageModel
import com.vallelix.model.domain.EmbedUrlModel
import com.vallelix.model.domain.GroupModel
import com.vallelix.model.domain.HasAttachmentsModel
import com.vallelix.model.domain.HasAttachmentsModelImpl
import com.vallelix.model.domain.HasBodyModel
import com.vallelix.model.domain.HasBodyModelImpl
import com.vallelix.model.domain.HasConversationModel
import com.vallelix.model.domain.HasConversationModelImpl
import com.vallelix.model.domain.HasRecipientsModel
import com.vallelix.model.domain.HasRecipientsModelImpl
import com.vallelix.model.domain.HasUploadsModelImpl
import com.vallelix.model.domain.LegacyHasAttachmentsModel
import com.vallelix.model.domain.LegacyHasBodyModel
import com.vallelix.model.domain.LegacyHasRecipientsModel
import com.vallelix.model.domain.LegacyMessageModel
import com.vallelix.model.domain.MentionModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.RecipientModel
import com.vallelix.model.domain.UserModel
import com.vallelix.storage.IDBHandler
import com.vallelix.usecase.uploader.UploadRepository
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

@Singleton
class ComposeRepository @Inject constructor(
    @IoScheduler private val ioScheduler: Scheduler,
    private val uploadRepository: UploadRepository,
    private val dbHandler: IDBHandler
) {
    /**
     * Each subject holds one map for its whole life and that map is mutated in place. Observers
     * learn of a change only when a mutator calls onNext with the same map, and the per-id
     * distinctUntilChanged downstream then decides whether anything changed.
     */
    private val messageStorage = BehaviorSubject.createDefault(ConcurrentHashMap<String, MessageModel>())
    private val recipientsStorage = BehaviorSubject.createDefault(ConcurrentHashMap<String, HasRecipientsModel>())
    private val attachmentsStorage = BehaviorSubject.createDefault(ConcurrentHashMap<String, HasAttachmentsModel>())
    private val bodyStorage = BehaviorSubject.createDefault(ConcurrentHashMap<String, HasBodyModel>())
    private val conversationStorage = BehaviorSubject.createDefault(ConcurrentHashMap<String, HasConversationModel>())

    fun observeById(
        messageId: String,
        messageType: MessageModel.Type,
        conversationEid: String,
        otherUserEid: String?
    ): Observable<ComposeMessageModel> {
        // Seeding must finish before subscribing, because filterSome drops emissions while an id
        // has no entry in a slice, and combineLatest stays silent until all six sources have
        // emitted.
        return initialiseStorage(
            messageId = messageId,
            type = messageType,
            conversationEid = conversationEid,
            otherUserEid = otherUserEid
        )
            .andThen(observeMessageByEid(messageId = messageId))
            .observeOn(ioScheduler)
    }

    /**
     * Each slice stream picks this id's entry from the map, skips emissions while the entry is
     * absent, and ignores re-emissions whose entry equals the previous one. For example, an onNext
     * triggered by editing another message does not rebuild this model.
     */
    fun observeMessageByEid(messageId: String): Observable<ComposeMessageModel> {
        val messageObservable = messageStorage.map { it[messageId].toOptional() }
            .filterSome()
            .distinctUntilChanged()

        val recipientsObservable = recipientsStorage.map { it[messageId].toOptional() }
            .filterSome()
            .distinctUntilChanged()

        val attachmentsObservable = attachmentsStorage.map { it[messageId].toOptional() }
            .filterSome()
            .distinctUntilChanged()

        val bodyObservable = bodyStorage.map { it[messageId].toOptional() }
            .filterSome()
            .distinctUntilChanged()

        val conversationObservable = conversationStorage.map { it[messageId].toOptional() }
            .filterSome()
            .distinctUntilChanged()

        val uploadObservable = uploadRepository.observeUploadByMessageId(messageId)

        // Emits the first model once all six sources have produced a value, and a new model
        // whenever any of them changes.
        return Observable.combineLatest(
            messageObservable,
            recipientsObservable,
            attachmentsObservable,
            bodyObservable,
            conversationObservable,
            uploadObservable
        ) { message, recipients, attachments, body, conversation, uploads ->

            ComposeMessageModel(
                message = message,
                attachments = attachments,
                recipients = recipients,
                uploadsModel = HasUploadsModelImpl(message, uploads),
                body = body,
                conversation = conversation
            )
        }
    }

    /**
     * The entries are removed without onNext, so active observers keep their last emitted model.
     */
    fun deleteMessage(messageEid: String) {
        messageStorage.value?.remove(messageEid)
        recipientsStorage.value?.remove(messageEid)
        attachmentsStorage.value?.remove(messageEid)
        bodyStorage.value?.remove(messageEid)
        conversationStorage.value?.remove(messageEid)
        uploadRepository.clearUploads(messageEid)
    }

    /**
     * Drops every existing EmbedUrlModel and appends meta. For example, [image, oldEmbed] becomes
     * [image, meta].
     */
    fun addUrlMeta(messageEid: String, meta: EmbedUrlModel) {
        attachmentsStorage.value!!.let {
            val originalHasAttachments = it[messageEid]
            if (originalHasAttachments != null) {
                val updatedAttachmentsList = originalHasAttachments.attachments
                    .filter { attachment -> attachment !is EmbedUrlModel }
                    .plus(meta)

                it[messageEid] = HasAttachmentsModelImpl(originalHasAttachments, updatedAttachmentsList)
                attachmentsStorage.onNext(it)
            }
        }
    }

    /**
     * A null group does nothing. The image falls back to defaultEmblemThumbnailUrl when
     * emptyToNull turns emblemThumbnailUrl into null.
     */
    fun saveRecipient(messageEid: String, model: GroupModel?) {
        if (model != null) {
            val name = model.name
            val imageUrl = model.emblemThumbnailUrl.emptyToNull() ?: model.defaultEmblemThumbnailUrl
            saveRecipient(
                messageEid,
                RecipientModel(
                    eid = model.eid,
                    type = RecipientModel.Type.GROUP,
                    name = name,
                    imageUrl = imageUrl
                )
            )
        }
    }

    fun saveRecipient(messageEid: String, user: UserModel) {
        val name = user.name.fullName
        val imageUrl = user.avatarUrl
        saveRecipient(
            messageEid,
            RecipientModel(
                eid = user.eid,
                type = RecipientModel.Type.USER,
                name = name,
                imageUrl = imageUrl
            )
        )
    }

    /**
     * Replaces the whole recipient list with this single recipient but carries numRecipients over
     * from the previous model.
     */
    fun saveRecipient(messageEid: String, recipient: RecipientModel) {
        recipientsStorage.value!!.let {
            val hasRecipients = it[messageEid]
            if (hasRecipients != null) {
                it[messageEid] = HasRecipientsModelImpl(
                    legacy = hasRecipients,
                    numRecipients = hasRecipients.numRecipients,
                    recipients = listOf(recipient)
                )
                recipientsStorage.onNext(it)
            }
        }
    }

    /**
     * URL meta is kept in the attachment list, so it is removed by eid like any other attachment.
     */
    fun deleteUrlMeta(messageEid: String, metaEid: String) {
        deleteAttachment(messageEid, metaEid)
    }

    /**
     * removeIf drops every attachment with a matching eid. If no eid matches, an unchanged copy of
     * the list is still stored and re-emitted.
     */
    fun deleteAttachment(messageEid: String, attachmentId: String) {
        attachmentsStorage.value!!.let {
            val originalHasAttachments = it[messageEid]

            if (originalHasAttachments != null) {
                val updatedAttachmentsList = originalHasAttachments.attachments.toMutableList().apply {
                    removeIf { attachment -> attachment.eid == attachmentId }
                }
                it[messageEid] = HasAttachmentsModelImpl(originalHasAttachments, updatedAttachmentsList)
                attachmentsStorage.onNext(it)
            }
        }
    }

    /**
     * Wraps the previous body model and overrides its text and mentions.
     */
    fun updateBody(messageEid: String, text: String, mentions: List<MentionModel>) {
        bodyStorage.value!!.let {
            val originalHasBody = it[messageEid]
            if (originalHasBody != null) {
                it[messageEid] = HasBodyModelImpl(originalHasBody, text, mentions)
                bodyStorage.onNext(it)
            }
        }
    }

    private fun initialiseStorage(
        messageId: String,
        type: MessageModel.Type,
        conversationEid: String,
        otherUserEid: String?
    ): Completable {
        // fromCallable completes empty when the callable returns null, so an id with no in-memory
        // draft falls through to the database lookup.
        val persistedDraft = Maybe.fromCallable {
            messageStorage.value!![messageId]
        }

        // Runs only if persistedDraft completed empty, because switchIfEmpty subscribes to it
        // lazily.
        val legacyDraft = Maybe.fromCallable {
            dbHandler.getMessage(messageId)
        }

        // Built on every call but used only when neither the in-memory map nor the database has
        // the message.
        val newDraft = Message().also {
            it.eid = messageId
            it.messageType = type.type
        }

        // The seeding in doOnSuccess runs only when no in-memory draft exists, so reopening a
        // draft keeps its earlier edits. No onNext is needed here: observeMessageByEid subscribes
        // afterwards, and each BehaviorSubject replays its current, already-filled map to new
        // subscribers.
        return persistedDraft.switchIfEmpty(
            legacyDraft
                .defaultIfEmpty(newDraft)
                .doOnSuccess { message: Message ->
                    recipientsStorage.value!![messageId] = LegacyHasRecipientsModel(message)
                    attachmentsStorage.value!![messageId] = LegacyHasAttachmentsModel(message)
                    bodyStorage.value!![messageId] = LegacyHasBodyModel(message)
                    conversationStorage.value!![messageId] = HasConversationModelImpl(conversationEid = otherUserEid)
                    messageStorage.value!![messageId] = LegacyMessageModel(message)
                }
                .map { LegacyMessageModel(it) }
        ).ignoreElement()
    }
}

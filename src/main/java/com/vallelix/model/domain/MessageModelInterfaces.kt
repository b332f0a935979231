/*
 * Splits message capabilities into small interfaces, most of them extending MessageModel, so one
 * concrete message can mix in only the traits it supports, such as likes, pins, polls, tasks or
 * events. Consuming code checks or casts to the trait it needs rather than to a concrete class.
 * Attachment kinds such as images, videos, embeds and files are messages themselves through
 * AttachmentModel, which lets HasAttachmentsModel hold a mixed list of them.
 */
package com.vallelix.model.domain

import com.vallelix.usecase.uploader.UploadModel
import com.vallelix.util.helper.isDirectoryMimeType
import org.threeten.bp.ZonedDateTime
import java.util.Date

/**
 * Derived from the MIME type alone through isDirectoryMimeType, so a folder is recognised by its
 * type string and not by numChildren or hasSubfolders.
 */
val FileModel.isDirectory get() = isDirectoryMimeType(mimeType)

/**
 * Empty marker interface; it declares no members and does not extend MessageModel.
 */
interface IMenuModel

interface AttachmentModel : MessageModel

interface LikeableModel : MessageModel {
    val isLiked: Boolean
    val numLikes: Int
}

interface CommentableModel : MessageModel {
    val numComments: Int
    val recentCommenters: List<UserModel>
}

interface HasAuthorModel : MessageModel {
    val authorEid: String?
    val authorAvatar: String
    val authorName: String
}

interface HasUserAuthorModel : MessageModel {
    val authorState: UserModel.UserState
    val isExternalAuthor: Boolean
}

interface HasBodyModel : MessageModel {
    val body: String
    val mentions: List<MentionModel>
}

interface HasBubbleModel : MessageModel {
    val bubble: BubbleModel?
}

interface HasDateModel : MessageModel {
    val createdDate: Date
}

interface EditableModel : MessageModel {
    val editedDate: Date?
}

interface HasRecipientsModel : MessageModel {
    val numRecipients: Int
    val recipients: List<RecipientModel>
}

interface RestrictableModel : MessageModel {
    val restrictionState: State

    /**
     * Each constant is one pairing of two independent flags, so the four cover every combination;
     * for example, LOCKED_NO_INTERACTIONS sets both to true.
     */
    enum class State(val isLocked: Boolean, val isCommentsDisabled: Boolean) {
        OPEN(false, false),
        LOCKED(true, false),
        NO_INTERACTIONS(false, true),
        LOCKED_NO_INTERACTIONS(true, true);

        /**
         * The getter of the isLocked property already compiles to a JVM method named isLocked(),
         * so this function gets the JVM name locked to avoid a clashing signature; Java callers
         * use locked().
         */
        @JvmName("locked")
        fun isLocked() = isLocked
    }
}

interface SubscribableModel : MessageModel {
    val isSubscribed: Boolean
}

interface HasAttachmentsModel : MessageModel {
    val attachments: List<AttachmentModel>
}

interface PostableModel : MessageModel {
    val isPostingFailed: Boolean
}

interface HasPinModel : MessageModel {
    val pinnedUntil: ZonedDateTime?
    val pinned: Boolean
    val pinner: UserModel?
}

interface ReadableModel : MessageModel {
    val isRead: Boolean
}

interface ReadersModel : MessageModel {
    val numReaders: Int
}

interface HasHeaderImageModel : MessageModel {
    val headerImage: String?
}

interface HasHtmlBodyModel : MessageModel {
    val htmlBody: String?
}

interface HasPollModel : MessageModel {
    val isEnded: Boolean
    val hasUserVoted: Boolean
    val numVotes: Int
    val answers: List<AnswerModel>
}

interface HasPublishDateModel : MessageModel {
    val publishAt: ZonedDateTime?
}

interface HasRemindersModel : MessageModel {
    val reminders: List<ReminderModel>
}

interface HasStatusModel : MessageModel {
    val status: Status

    enum class Status { PUBLISHED, SCHEDULED, UNKNOWN }
}

interface HasTaskModel : MessageModel {
    val taskType: Type
    val isCompleted: Boolean
    val completedAt: ZonedDateTime?
    val completedBy: UserModel?
    val numAssignees: Int
    val numCompleted: Int

    enum class Type { INDIVIDUAL, SHARED, SPLIT, UNKNOWN }
}

interface HasTitleModel : MessageModel {
    val title: String
}

interface HasEventModel : MessageModel {
    val endDate: ZonedDateTime
    val startDate: ZonedDateTime
    val isAllDay: Boolean
    val isCancelled: Boolean
    val location: LocationModel
    val response: EventResponse
    val audience: List<UserModel>
    /**
     * Counts keyed by response; nothing here requires every EventResponse to appear as a key.
     */
    val respondersCount: Map<EventResponse, Int>

    enum class EventResponse { ATTEND, MAYBE, NOT_ATTEND, NO_RESPONSE }
}

interface AcknowledgeableModel : MessageModel {
    val isAcknowledgeable: Boolean
    val isAcknowledgedByUser: Boolean
    val numAcknowledged: Int
}

interface HasUploadsModel : MessageModel {
    val uploads: List<UploadModel>
}

/**
 * Unlike the other traits here, this one does not extend MessageModel, so types without an eid,
 * type or permissions can implement it.
 */
interface HasConversationModel {
    val otherUserEid: String
}

interface ImageModel : AttachmentModel {
    val previewUrl: String
    val url: String
    val name: String
    val mimeType: String
    val size: Long
}

interface VideoModel : AttachmentModel {
    val previewUrl: String
    val hls: String?
    val url: String
    val name: String
    val mimeType: String
    val size: Long
    val viewsCount: Int
}

interface EmbedUrlModel : AttachmentModel {
    val url: String
    val urlType: String
    val thumbnailUrl: String
    val title: String
    val description: String
    val providerUrl: String
    val thumbnailHeight: Int
    val thumbnailWidth: Int
}

/**
 * A file is both an attachment and a dated item, so it exposes createdDate next to its folder
 * data; path lists ancestor entries as id and name pairs.
 */
interface FileModel : AttachmentModel, HasDateModel {
    val extension: String?
    val filename: String
    val hasSubfolders: Boolean
    val mimeType: String
    val name: String
    val numChildren: Int
    val size: Long
    val trashed: Boolean
    val fileUrl: String?
    val path: List<PathItem>

    data class PathItem(val eid: String, val name: String)
}

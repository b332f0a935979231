/*
 * Builds the typed domain model of each message kind by stacking interface delegates that all read
 * the same Message. Each class is created only through fromLegacyMessage, which runs the private
 * constructor. Its default argument builds one LegacyMessageModel that serves both as the
 * MessageModel delegate and as the source of eid, type and permissions. The set of delegates
 * decides which properties a kind offers, and values lists them all in one place for ValueModel.
 * Adding a part to a kind means adding its delegate and its properties to values.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

/*
 * The message models of each type, assembled like AppUpdateModel from the Legacy parts that all
 * wrap the same Message. eid, type and permissions come from the base part.
 */

class UpdateModel private constructor(m: Message, base: MessageModel = LegacyMessageModel(m)) : ValueModel(),
    MessageModel by base,
    LikeableModel by LegacyLikeableModel(m),
    CommentableModel by LegacyCommentableModel(m),
    HasAuthorModel by LegacyHasAuthorModel(m),
    HasUserAuthorModel by LegacyHasUserAuthorModel(m),
    HasBodyModel by LegacyHasBodyModel(m),
    HasRecipientsModel by LegacyHasRecipientsModel(m),
    HasDateModel by LegacyHasDateModel(m),
    HasBubbleModel by LegacyHasBubbleModel(m),
    RestrictableModel by LegacyRestrictableModel(m),
    SubscribableModel by LegacySubscribableModel(m),
    EditableModel by LegacyEditableModel(m),
    HasAttachmentsModel by LegacyHasAttachmentsModel(m),
    PostableModel by LegacyPostableModel(m),
    HasPinModel by LegacyHasPinModel(m),
    ReadableModel by LegacyReadableModel(m) {

    /**
     * Several parts, such as LegacyCommentableModel, also implement MessageModel, so the class
     * inherits eid, type and permissions more than once and must override them. Taking them from
     * base gives them one source.
     */
    override val eid = base.eid
    override val type = base.type
    override val permissions = base.permissions

    /**
     * Whatever ValueModel derives from values cannot see a property left out of this list, so a
     * new part's properties belong here.
     */
    override val values
        get() = listOf(
            eid, type, permissions, isLiked, numLikes, numComments, recentCommenters, authorEid, authorAvatar,
            authorName, authorState, isExternalAuthor, body, mentions, numRecipients, recipients, createdDate,
            bubble, restrictionState, isSubscribed, editedDate, attachments, isPostingFailed, pinnedUntil, pinned,
            pinner, isRead
        )

    companion object {
        // Each call builds a fresh base and fresh parts from message; nothing here checks the
        // message's type against the model.
        fun fromLegacyMessage(message: Message) = UpdateModel(message)
    }
}

/**
 * Unlike UpdateModel, this has no commentable, bubble, restrictable, subscribable, pin or readable
 * part, so those properties do not exist on a comment.
 */
class CommentModel private constructor(m: Message, base: MessageModel = LegacyMessageModel(m)) : ValueModel(),
    MessageModel by base,
    LikeableModel by LegacyLikeableModel(m),
    HasAuthorModel by LegacyHasAuthorModel(m),
    HasUserAuthorModel by LegacyHasUserAuthorModel(m),
    HasBodyModel by LegacyHasBodyModel(m),
    HasRecipientsModel by LegacyHasRecipientsModel(m),
    HasDateModel by LegacyHasDateModel(m),
    EditableModel by LegacyEditableModel(m),
    HasAttachmentsModel by LegacyHasAttachmentsModel(m),
    PostableModel by LegacyPostableModel(m) {

    /**
     * Overridden from base for the same reason as in UpdateModel.
     */
    override val eid = base.eid
    override val type = base.type
    override val permissions = base.permissions

    /** Deleted by its author or an admin; the comment stays as a placeholder. */
    val isDeleted: Boolean = m.deletedBy != null

    /** "author" or "admin" when deleted. */
    val deletedBy: String? = m.deletedBy

    /**
     * Copied from the Message at construction; null when the message has none.
     */
    val parentEid: String? = m.parentEid

    /**
     * deletedBy is listed but isDeleted is not, since isDeleted follows from it: "admin" gives
     * true and null gives false.
     */
    override val values
        get() = listOf(
            eid, type, permissions, isLiked, numLikes, authorEid, authorAvatar, authorName, authorState,
            isExternalAuthor, body, mentions, numRecipients, recipients, createdDate, editedDate, attachments,
            isPostingFailed, deletedBy, parentEid
        )

    companion object {
        fun fromLegacyMessage(message: Message) = CommentModel(message)
    }
}

/**
 * A poll adds title and poll parts and has no attachments part, so its values carry answers and
 * votes but no attachments.
 */
class PollModel private constructor(m: Message, base: MessageModel = LegacyMessageModel(m)) : ValueModel(),
    MessageModel by base,
    HasTitleModel by LegacyHasTitleModel(m),
    HasPollModel by LegacyHasPollModel(m),
    HasBodyModel by LegacyHasBodyModel(m),
    HasRecipientsModel by LegacyHasRecipientsModel(m),
    HasAuthorModel by LegacyHasAuthorModel(m),
    HasUserAuthorModel by LegacyHasUserAuthorModel(m),
    EditableModel by LegacyEditableModel(m),
    HasDateModel by LegacyHasDateModel(m),
    LikeableModel by LegacyLikeableModel(m),
    CommentableModel by LegacyCommentableModel(m),
    HasBubbleModel by LegacyHasBubbleModel(m),
    RestrictableModel by LegacyRestrictableModel(m),
    SubscribableModel by LegacySubscribableModel(m),
    PostableModel by LegacyPostableModel(m),
    HasPinModel by LegacyHasPinModel(m),
    ReadableModel by LegacyReadableModel(m) {

    /**
     * Resolved from base because several parts also implement MessageModel.
     */
    override val eid = base.eid
    override val type = base.type
    override val permissions = base.permissions

    override val values
        get() = listOf(
            eid, type, permissions, title, isEnded, hasUserVoted, numVotes, answers, body, mentions, numRecipients,
            recipients, authorEid, authorAvatar, authorName, authorState, isExternalAuthor, editedDate, createdDate,
            isLiked, numLikes, numComments, recentCommenters, bubble, restrictionState, isSubscribed,
            isPostingFailed, pinnedUntil, pinned, pinner, isRead
        )

    companion object {
        fun fromLegacyMessage(message: Message) = PollModel(message)
    }
}

/**
 * News adds header image, HTML body, publish date, status, readers and acknowledgement parts. It
 * lacks the bubble and postable parts, so bubble and isPostingFailed are absent from its values.
 */
class NewsModel private constructor(m: Message, base: MessageModel = LegacyMessageModel(m)) : ValueModel(),
    MessageModel by base,
    HasTitleModel by LegacyHasTitleModel(m),
    HasHeaderImageModel by LegacyHasHeaderImageModel(m),
    HasBodyModel by LegacyHasBodyModel(m),
    HasHtmlBodyModel by LegacyHasHtmlBodyModel(m),
    HasAuthorModel by LegacyHasAuthorModel(m),
    HasUserAuthorModel by LegacyHasUserAuthorModel(m),
    HasRecipientsModel by LegacyHasRecipientsModel(m),
    HasAttachmentsModel by LegacyHasAttachmentsModel(m),
    HasDateModel by LegacyHasDateModel(m),
    EditableModel by LegacyEditableModel(m),
    HasPublishDateModel by LegacyHasPublishDateModel(m),
    HasStatusModel by LegacyHasStatusModel(m),
    ReadableModel by LegacyReadableModel(m),
    ReadersModel by LegacyReadersModel(m),
    AcknowledgeableModel by LegacyAcknowledgeableModel(m),
    LikeableModel by LegacyLikeableModel(m),
    CommentableModel by LegacyCommentableModel(m),
    RestrictableModel by LegacyRestrictableModel(m),
    SubscribableModel by LegacySubscribableModel(m),
    HasPinModel by LegacyHasPinModel(m) {

    /**
     * Kept from base, because LegacyAcknowledgeableModel, LegacyCommentableModel and
     * LegacyEditableModel each carry their own LegacyMessageModel too.
     */
    override val eid = base.eid
    override val type = base.type
    override val permissions = base.permissions

    /**
     * isAcknowledgedByUser and numAcknowledged are listed even when isAcknowledgeable is false, so
     * they still count among the values.
     */
    override val values
        get() = listOf(
            eid, type, permissions, title, headerImage, body, mentions, htmlBody, authorEid, authorAvatar, authorName,
            authorState, isExternalAuthor, numRecipients, recipients, attachments, createdDate, editedDate,
            publishAt, status, isRead, numReaders, isAcknowledgeable, isAcknowledgedByUser, numAcknowledged,
            isLiked, numLikes, numComments, recentCommenters, restrictionState, isSubscribed, pinnedUntil, pinned,
            pinner
        )

    companion object {
        fun fromLegacyMessage(message: Message) = NewsModel(message)
    }
}

/**
 * An event adds event, reminder, title, HTML body and header image parts. It has no readable part,
 * so isRead is missing from its values.
 */
class EventModel private constructor(m: Message, base: MessageModel = LegacyMessageModel(m)) : ValueModel(),
    MessageModel by base,
    HasEventModel by LegacyHasEventModel(m),
    HasRemindersModel by LegacyHasRemindersModel(m),
    HasTitleModel by LegacyHasTitleModel(m),
    HasBodyModel by LegacyHasBodyModel(m),
    HasHtmlBodyModel by LegacyHasHtmlBodyModel(m),
    HasHeaderImageModel by LegacyHasHeaderImageModel(m),
    HasAuthorModel by LegacyHasAuthorModel(m),
    HasUserAuthorModel by LegacyHasUserAuthorModel(m),
    HasRecipientsModel by LegacyHasRecipientsModel(m),
    HasAttachmentsModel by LegacyHasAttachmentsModel(m),
    HasDateModel by LegacyHasDateModel(m),
    EditableModel by LegacyEditableModel(m),
    LikeableModel by LegacyLikeableModel(m),
    CommentableModel by LegacyCommentableModel(m),
    HasBubbleModel by LegacyHasBubbleModel(m),
    RestrictableModel by LegacyRestrictableModel(m),
    SubscribableModel by LegacySubscribableModel(m),
    PostableModel by LegacyPostableModel(m),
    HasPinModel by LegacyHasPinModel(m) {

    override val eid = base.eid
    override val type = base.type
    override val permissions = base.permissions

    /**
     * A plain field, not from a part, so it is listed by hand at the end of values.
     */
    val isPrivateEvent: Boolean = m.isPrivateEvent

    override val values
        get() = listOf(
            eid, type, permissions, endDate, startDate, isAllDay, isCancelled, location, response, audience,
            respondersCount, reminders, title, body, mentions, htmlBody, headerImage, authorEid, authorAvatar,
            authorName, authorState, isExternalAuthor, numRecipients, recipients, attachments, createdDate,
            editedDate, isLiked, numLikes, numComments, recentCommenters, bubble, restrictionState, isSubscribed,
            isPostingFailed, pinnedUntil, pinned, pinner, isPrivateEvent
        )

    companion object {
        fun fromLegacyMessage(message: Message) = EventModel(message)
    }
}

/**
 * A task has the fewest parts: no likes, comments, edits, attachments, bubble or pin, and no
 * user-author part.
 */
class TaskModel private constructor(m: Message, base: MessageModel = LegacyMessageModel(m)) : ValueModel(),
    MessageModel by base,
    HasTaskModel by LegacyHasTaskModel(m),
    HasTitleModel by LegacyHasTitleModel(m),
    HasBodyModel by LegacyHasBodyModel(m),
    HasRecipientsModel by LegacyHasRecipientsModel(m),
    HasAuthorModel by LegacyHasAuthorModel(m),
    HasDateModel by LegacyHasDateModel(m) {

    override val eid = base.eid
    override val type = base.type
    override val permissions = base.permissions

    /**
     * Lists only authorEid, authorAvatar and authorName for the author, unlike the other kinds,
     * which also list authorState and isExternalAuthor.
     */
    override val values
        get() = listOf(
            eid, type, permissions, taskType, isCompleted, completedAt, completedBy, numAssignees, numCompleted,
            title, body, mentions, numRecipients, recipients, authorEid, authorAvatar, authorName, createdDate
        )

    companion object {
        // Like the other kinds, this is the only way in, since the constructor is private.
        fun fromLegacyMessage(message: Message) = TaskModel(message)
    }
}

/*
 * Combines fifteen separate model components into one object that answers for all their interfaces
 * through Kotlin class delegation. The companion factory builds every component from a single
 * legacy Message, so all of them describe the same message. Identity, type and permissions are
 * copied from the message component at construction, and everything else is read through the
 * delegates when accessed. equals and hashCode compare those delegated values property by
 * property.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

/**
 * Each interface is forwarded to the matching constructor argument, so a member call on this
 * object goes to whichever component supplies that interface.
 */
class AppUpdateModel(
    messageModel: MessageModel,
    likeableModel: LikeableModel,
    commentableModel: CommentableModel,
    hasAuthorModel: HasAuthorModel,
    hasBodyModel: HasBodyModel,
    hasRecipientsModel: HasRecipientsModel,
    hasDateModel: HasDateModel,
    hasBubbleModel: HasBubbleModel,
    restrictableModel: RestrictableModel,
    subscribableModel: SubscribableModel,
    editableModel: EditableModel,
    hasAttachmentsModel: HasAttachmentsModel,
    postableModel: PostableModel,
    hasPinModel: HasPinModel,
    readableModel: ReadableModel
) : MessageModel by messageModel,
    LikeableModel by likeableModel,
    CommentableModel by commentableModel,
    HasAuthorModel by hasAuthorModel,
    HasBodyModel by hasBodyModel,
    HasRecipientsModel by hasRecipientsModel,
    HasDateModel by hasDateModel,
    HasBubbleModel by hasBubbleModel,
    RestrictableModel by restrictableModel,
    SubscribableModel by subscribableModel,
    EditableModel by editableModel,
    HasAttachmentsModel by hasAttachmentsModel,
    PostableModel by postableModel,
    HasPinModel by hasPinModel,
    ReadableModel by readableModel {

    /**
     * These three are read once when the object is built and stored here, so they no longer follow
     * messageModel afterwards, while the other properties are fetched from their delegate on every
     * access.
     */
    override val eid: String = messageModel.eid
    override val type = messageModel.type
    override val permissions = messageModel.permissions

    companion object {
        /**
         * Wraps the same Message in each legacy component, in the constructor's parameter order,
         * so all fifteen components describe one message.
         */
        fun fromLegacyMessage(message: Message) =
            AppUpdateModel(
                LegacyMessageModel(message),
                LegacyLikeableModel(message),
                LegacyCommentableModel(message),
                LegacyHasAppAuthorModel(message),
                LegacyHasBodyModel(message),
                LegacyHasRecipientsModel(message),
                LegacyHasDateModel(message),
                LegacyHasBubbleModel(message),
                LegacyRestrictableModel(message),
                LegacySubscribableModel(message),
                LegacyEditableModel(message),
                LegacyHasAttachmentsModel(message),
                LegacyPostableModel(message),
                LegacyHasPinModel(message),
                LegacyReadableModel(message)
            )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means an instance of a subclass is never equal to a plain
        // AppUpdateModel, even when every value matches.
        if (javaClass != other?.javaClass) return false

        other as AppUpdateModel

        // Equality rests on the values the delegates return, not on the delegate objects, so two
        // instances built from different components with matching values are equal.
        if (eid != other.eid) return false
        if (type != other.type) return false
        if (permissions != other.permissions) return false
        if (isLiked != other.isLiked) return false
        if (numLikes != other.numLikes) return false
        if (authorEid != other.authorEid) return false
        if (authorAvatar != other.authorAvatar) return false
        if (authorName != other.authorName) return false
        if (numComments != other.numComments) return false
        if (recentCommenters != other.recentCommenters) return false
        if (body != other.body) return false
        if (mentions != other.mentions) return false
        if (numRecipients != other.numRecipients) return false
        if (recipients != other.recipients) return false
        if (bubble != other.bubble) return false
        if (createdDate != other.createdDate) return false
        if (editedDate != other.editedDate) return false
        if (isSubscribed != other.isSubscribed) return false
        if (attachments != other.attachments) return false
        if (restrictionState != other.restrictionState) return false
        if (isPostingFailed != other.isPostingFailed) return false
        if (pinner != other.pinner) return false
        if (pinned != other.pinned) return false
        if (isRead != other.isRead) return false
        if (pinnedUntil != other.pinnedUntil) return false

        return true
    }

    /**
     * Folds in each property with the usual 31 multiplier, letting Int overflow wrap silently and
     * adding 0 for a null nullable property. It covers the same 25 properties that equals checks,
     * so equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = eid.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + permissions.hashCode()
        result = 31 * result + isLiked.hashCode()
        // numLikes, numComments and numRecipients are added as plain Ints, each serving as its own
        // hash.
        result = 31 * result + numLikes
        result = 31 * result + (authorEid?.hashCode() ?: 0)
        result = 31 * result + authorAvatar.hashCode()
        result = 31 * result + authorName.hashCode()
        result = 31 * result + numComments
        result = 31 * result + recentCommenters.hashCode()
        result = 31 * result + body.hashCode()
        result = 31 * result + mentions.hashCode()
        result = 31 * result + numRecipients
        result = 31 * result + recipients.hashCode()
        result = 31 * result + (bubble?.hashCode() ?: 0)
        result = 31 * result + createdDate.hashCode()
        result = 31 * result + (editedDate?.hashCode() ?: 0)
        result = 31 * result + isSubscribed.hashCode()
        result = 31 * result + attachments.hashCode()
        result = 31 * result + restrictionState.hashCode()
        result = 31 * result + isPostingFailed.hashCode()
        result = 31 * result + (pinner?.hashCode() ?: 0)
        result = 31 * result + pinned.hashCode()
        result = 31 * result + (pinnedUntil?.hashCode() ?: 0)
        result = 31 * result + isRead.hashCode()
        return result
    }

}

/*
 * Immutable tiles for timeline and detail messages, one data class per message kind. CommonMappers
 * builds the update, app update, poll, news and event tiles from their domain models. Shared
 * behaviour comes from the interfaces each tile implements, so code can treat any tile through the
 * roles it has. That set differs per kind: only the two update tiles are Translatable, and
 * PollTileUiModel alone is HasPoll. Each tile keeps its own edited flag and answers isEdited()
 * from it. GroupMembershipTileUiModel is also a Message but carries only group data.
 */
package com.vallelix.ui.models

import com.vallelix.model.domain.GroupType
import com.vallelix.model.domain.HasEventModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.RestrictableModel
import org.threeten.bp.ZonedDateTime
import java.util.Date

/*
 * The timeline and detail tiles. timeStamp is the creation time; edited tells whether the
 * message was edited since; sortedDate is the paging cursor (bubble date, else creation date).
 */

data class UpdateTileUiModel(
    override val eid: String,
    override val type: MessageModel.Type,
    val permissions: String,
    override val authorEid: String?,
    override val authorName: String,
    override val authorAvatar: String?,
    override val authorState: AuthorState,
    override val isExternalAuthor: Boolean,
    override val recipientTitle: RecipientTitle?,
    override val body: Body,
    override val attachments: List<AttachmentUiModel>,
    override val timeStamp: Long,
    val edited: Boolean,
    override val restrictionState: RestrictableModel.State,
    val interactions: TimelineInteractions,
    override val hasOptions: Boolean,
    override val translation: Translation?,
    override val isPostingFailed: Boolean,
    val bubble: Bubble?,
    val pinText: CharSequence?,
    override val sortedDate: Date?
) : Message, HasUserAuthor, HasAvatar, HasRecipientTitle, HasBody, HasAttachments, HasTimestamp, Restrictable,
    HasOptions, Translatable, HasPostingFailed, HasDate {
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy; it only reads
     * interactions, which those already include.
     */
    val isLiked: Boolean get() = interactions.isLiked
    override fun isEdited() = edited
}

/**
 * Differs from UpdateTileUiModel by implementing HasAuthor rather than HasUserAuthor, so it has no
 * authorState or isExternalAuthor.
 */
data class AppUpdateTileUiModel(
    override val eid: String,
    override val type: MessageModel.Type,
    val permissions: String,
    override val authorEid: String?,
    override val authorName: String,
    override val authorAvatar: String?,
    override val recipientTitle: RecipientTitle?,
    override val body: Body,
    override val attachments: List<AttachmentUiModel>,
    override val timeStamp: Long,
    val edited: Boolean,
    override val restrictionState: RestrictableModel.State,
    val interactions: TimelineInteractions,
    override val hasOptions: Boolean,
    override val translation: Translation?,
    override val isPostingFailed: Boolean,
    val bubble: Bubble?,
    val pinText: CharSequence?,
    override val sortedDate: Date?
) : Message, HasAuthor, HasAvatar, HasRecipientTitle, HasBody, HasAttachments, HasTimestamp, Restrictable,
    HasOptions, Translatable, HasPostingFailed, HasDate {
    val isLiked: Boolean get() = interactions.isLiked
    override fun isEdited() = edited
}

/**
 * Has no attachments or translation, unlike the update tiles; CommonMappers.pollTile puts the vote
 * count text into interactions.
 */
data class PollTileUiModel(
    override val eid: String,
    override val type: MessageModel.Type,
    val permissions: String,
    val title: String,
    val answers: List<PollAnswerUiModel>,
    val isVoteAllowed: Boolean,
    override val hasUserVoted: Boolean,
    override val isEnded: Boolean,
    val animateChanges: PollAnimation,
    override val authorEid: String?,
    override val authorName: String,
    override val authorAvatar: String?,
    override val authorState: AuthorState,
    override val isExternalAuthor: Boolean,
    override val recipientTitle: RecipientTitle?,
    override val body: Body,
    override val timeStamp: Long,
    val edited: Boolean,
    override val restrictionState: RestrictableModel.State,
    val interactions: TimelineInteractions,
    override val hasOptions: Boolean,
    override val isPostingFailed: Boolean,
    val bubble: Bubble?,
    val pinText: CharSequence?,
    override val sortedDate: Date?
) : Message, HasUserAuthor, HasAvatar, HasRecipientTitle, HasBody, HasTimestamp, Restrictable, HasPoll,
    HasOptions, HasPostingFailed, HasDate {
    override fun isEdited() = edited

    /**
     * CommonMappers.pollTile always sets None.
     */
    enum class PollAnimation { None, ChangingVote }
}

/**
 * percentage is an Int, taken straight from the model's percentageVotes with no rounding in the
 * mapper.
 */
data class PollAnswerUiModel(
    val eid: String,
    val pollEid: String,
    val title: String,
    val numVotes: Int,
    val percentage: Int,
    val isEnabled: Boolean,
    val hasUserVoted: Boolean,
    val isVoteAllowed: Boolean,
    val isSelected: Boolean
)

/**
 * The only tile that overrides permissions and implements Acknowledgeable; it has no bubble or
 * isPostingFailed, and CommonMappers.newsTile sets sortedDate to the creation date.
 */
data class NewsTileUiModel(
    override val eid: String,
    override val type: MessageModel.Type,
    override val permissions: String,
    val title: String,
    val headerImage: String?,
    val isRead: Boolean,
    override val isAcknowledgeable: Boolean,
    override val isAcknowledgedByUser: Boolean,
    override val numAcknowledged: Int,
    override val authorEid: String?,
    override val authorName: String,
    override val authorAvatar: String?,
    override val authorState: AuthorState,
    override val isExternalAuthor: Boolean,
    override val recipientTitle: RecipientTitle?,
    override val body: Body,
    override val timeStamp: Long,
    val edited: Boolean,
    override val restrictionState: RestrictableModel.State,
    val interactions: TimelineInteractions,
    override val hasOptions: Boolean,
    val pinText: CharSequence?,
    override val sortedDate: Date?
) : Message, HasUserAuthor, HasAvatar, HasRecipientTitle, HasBody, HasTimestamp, Restrictable, Acknowledgeable,
    HasOptions, HasDate {
    override fun isEdited() = edited
}

/**
 * audience is the ready-made avatar row: CommonMappers.eventTile keeps up to five attending users
 * and adds a Counter for the rest.
 */
data class EventTileUiModel(
    override val eid: String,
    override val type: MessageModel.Type,
    val permissions: String,
    val title: String,
    val headerImage: String?,
    val startDate: ZonedDateTime,
    val endDate: ZonedDateTime,
    val isAllDay: Boolean,
    val isCancelled: Boolean,
    val location: String?,
    val response: HasEventModel.EventResponse,
    val audience: List<AudienceItem>,
    override val authorEid: String?,
    override val authorName: String,
    override val authorAvatar: String?,
    override val authorState: AuthorState,
    override val isExternalAuthor: Boolean,
    override val recipientTitle: RecipientTitle?,
    override val body: Body,
    override val timeStamp: Long,
    val edited: Boolean,
    override val restrictionState: RestrictableModel.State,
    val interactions: TimelineInteractions,
    override val hasOptions: Boolean,
    override val isPostingFailed: Boolean,
    val bubble: Bubble?,
    val pinText: CharSequence?,
    override val sortedDate: Date?
) : Message, HasUserAuthor, HasAvatar, HasRecipientTitle, HasBody, HasTimestamp, Restrictable, HasOptions,
    HasPostingFailed, HasDate {
    override fun isEdited() = edited
}

/** The avatars row of an event: attendees, then a counter of the rest. */
sealed class AudienceItem {
    /**
     * status is the attendee's event response; CommonMappers.eventTile adds only users who
     * answered ATTEND.
     */
    data class User(val avatar: String?, val status: HasEventModel.EventResponse) : AudienceItem()
    /**
     * count is how many attendees remain beyond the avatars shown; eventTile adds one only when
     * that number is above zero.
     */
    data class Counter(val count: Int) : AudienceItem()
}

/** Shown on a group timeline the user may not read: the way to join the group. */
data class GroupMembershipTileUiModel(
    override val eid: String,
    val name: String,
    val avatar: String?,
    val groupType: GroupType,
    val membershipType: MembershipType
) : Message {
    /**
     * A getter with no backing field, so type is UNKNOWN for every instance and stays out of
     * equals and copy.
     */
    override val type: MessageModel.Type get() = MessageModel.Type.UNKNOWN
}

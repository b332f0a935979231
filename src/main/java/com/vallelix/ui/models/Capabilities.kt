/*
 * Small interfaces that tile models implement to declare what they can show, plus the value types
 * they share. Several interfaces declare the same type or eid property. A class implementing more
 * than one of them supplies a single property that serves them all. Body works out which text to
 * show and which mentions fall inside it.
 */
package com.vallelix.ui.models

import androidx.annotation.DrawableRes
import com.vallelix.model.domain.MentionModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.RestrictableModel
import java.util.Date

/*
 * What the tile renderers read. Each tile model implements the capabilities it shows.
 */

interface Message {
    val eid: String
    val type: MessageModel.Type
}

interface HasAuthor {
    val authorEid: String?
    val authorName: String
}

interface HasAvatar {
    val authorAvatar: String?
}

/**
 * Extends HasAuthor, so a user author also provides an eid and a name.
 */
interface HasUserAuthor : HasAuthor {
    val authorState: AuthorState
    val isExternalAuthor: Boolean
}

interface HasPostingFailed {
    val isPostingFailed: Boolean
}

interface HasRecipientTitle {
    val recipientTitle: RecipientTitle?
}

data class RecipientTitle(val recipient: String, val recipientParent: String?)

interface HasBody {
    val body: Body
}

/**
 * A collapsible text cut to maxLength characters when it is longer (isTruncated). Turning either
 * flag off shows the whole text.
 */
data class Body(
    val text: CharSequence,
    val isCollapsible: Boolean,
    val mentions: List<MentionModel>,
    val maxLength: Int,
    val isTruncated: Boolean
) {
    val isTooLong: Boolean get() = isCollapsible && isTruncated
    /**
     * Example: maxLength 200 with a 300-character text that is collapsible and truncated shows the
     * first 200 characters. maxLength is clamped to 0..length, so 500 gives the whole text and -5
     * gives an empty text.
     */
    val displayText: CharSequence get() = if (isTooLong) text.subSequence(0, maxLength.coerceIn(0, text.length)) else text
    /**
     * Keeps only mentions that lie wholly inside displayText. With 200 characters shown, a mention
     * starting at 195 with length 10 ends at 205 and is dropped. A mention with a negative start
     * is dropped as well.
     */
    val userMentions: List<MentionModel>
        get() = displayText.length.let { end -> mentions.filter { it.start >= 0 && it.start + it.length <= end } }
}

interface HasAttachments {
    val type: MessageModel.Type
    val attachments: List<AttachmentUiModel>
}

interface HasTimestamp {
    val type: MessageModel.Type
    val timeStamp: Long
    fun isEdited(): Boolean
}

interface HasPoll {
    val hasUserVoted: Boolean
    val isEnded: Boolean
}

interface Restrictable {
    val type: MessageModel.Type
    val restrictionState: RestrictableModel.State
}

interface Translatable {
    val translation: Translation?
}

interface Deletable {
    val isDeleted: Boolean
    val deletedText: CharSequence
}

interface HasOptions {
    val hasOptions: Boolean
}

interface HasDate {
    val sortedDate: Date?
}

interface Acknowledgeable {
    val type: MessageModel.Type
    val eid: String
    val isAcknowledgeable: Boolean
    val isAcknowledgedByUser: Boolean
    val numAcknowledged: Int
    val permissions: String
}

data class TimelineInteractions(
    val isLiked: Boolean,
    val likers: String?,
    val comments: String?,
    val extraInfo: String?
)

/** The "bubbled up" label on a tile; icon 0 means none. */
data class Bubble(val text: CharSequence, @DrawableRes val icon: Int)

/**
 * The author states tiles read through HasUserAuthor.
 */
enum class AuthorState { ACTIVE, PENDING, ANONYMIZED, DELETED }

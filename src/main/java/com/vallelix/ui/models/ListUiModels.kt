/*
 * Plain data classes holding what list rows show: users, files, groups, recipients, poll composer
 * answers and edit history entries. There is also a sealed set of platform announcements. As data
 * classes, they get value equality over their constructor properties, so two rows with equal
 * fields compare equal. PlatformAnnouncementRenderer picks the banner text by which announcement
 * subtype it receives.
 */
package com.vallelix.ui.models

import com.vallelix.model.domain.GroupType
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.RecipientModel
import com.vallelix.service.Status
import org.threeten.bp.ZonedDateTime
import java.io.Serializable
import java.util.Date

/**
 * status and isDnd default to null and false, so callers that know neither can leave them out.
 */
data class UserUiModel(
    val eid: String,
    val name: String,
    val avatar: String?,
    val jobTitle: String?,
    val isExternal: Boolean,
    val hasName: Boolean,
    val isSelected: Boolean,
    val isHighlighted: Boolean,
    val status: Status? = null,
    val isDnd: Boolean = false
)

data class FileUiModel(
    val title: String,
    val eid: String,
    val mimeType: String,
    val description: String?,
    val url: String?
)

enum class MembershipType { MEMBER, REQUEST_MEMBERSHIP, JOIN_GROUP, PENDING_MEMBERSHIP }

/**
 * Serializable, so Java serialization of an instance fails at runtime unless every field value is
 * serializable too, GroupType and GroupsCollectionType included.
 */
data class GroupItemUiModel(
    val eid: String,
    val name: String,
    val avatar: String?,
    val groupType: GroupType,
    val membersCount: Int,
    val membershipType: MembershipType,
    val canLeave: Boolean,
    val isRequestInProgress: Boolean,
    val action: Action,
    val collectionType: GroupsCollectionType
) : Serializable {
    enum class Action { MEMBERSHIP, NEXT, NONE }
}

data class RecipientItemUiModel(
    val eid: String,
    val type: RecipientModel.Type,
    val name: String,
    val avatar: String?
)

/** One answer row of the poll composer. */
data class InputAnswerUiModel(
    val isLastItem: Boolean,
    val isMissing: Boolean,
    val isExceeded: Boolean,
    val text: String?
)

/**
 * Implements the same author, recipient, body and attachment interfaces as the timeline tiles;
 * date, isLatest and isOriginal exist only here.
 */
data class EditHistoryUiModel(
    override val eid: String,
    override val type: MessageModel.Type,
    override val body: Body,
    override val recipientTitle: RecipientTitle?,
    override val authorEid: String?,
    override val authorAvatar: String?,
    override val authorName: String,
    override val authorState: AuthorState,
    override val isExternalAuthor: Boolean,
    override val attachments: List<AttachmentUiModel>,
    val permissions: String,
    val date: Date,
    val isLatest: Boolean,
    val isOriginal: Boolean
) : Message, HasUserAuthor, HasAvatar, HasRecipientTitle, HasBody, HasAttachments

/**
 * Only Maintenance carries a time; every subtype must provide faqSectionUrl, which may be null.
 */
sealed class PlatformAnnouncementUiModel {
    abstract val faqSectionUrl: String?

    data class Maintenance(override val faqSectionUrl: String?, val maintenanceScheduledOn: ZonedDateTime) :
        PlatformAnnouncementUiModel()

    data class OngoingMaintenance(override val faqSectionUrl: String?) : PlatformAnnouncementUiModel()

    data class Outage(override val faqSectionUrl: String?) : PlatformAnnouncementUiModel()
}

/*
 * Turns domain message models into tile models. tile() picks a builder by the message's runtime
 * type, and each builder fills its tile from shared helpers for body, recipients, attachments,
 * counts, bubble and pin. The only state is the injected StringProvider, which produces every
 * counted or composed text. The builders may also be called directly; tile() returns null for
 * kinds it does not list.
 */
package com.vallelix.ui.models.mappers

import com.vallelix.model.domain.AppUpdateModel
import com.vallelix.model.domain.CommentableModel
import com.vallelix.model.domain.EditableModel
import com.vallelix.model.domain.EmbedUrlModel
import com.vallelix.model.domain.EventModel
import com.vallelix.model.domain.FileModel
import com.vallelix.model.domain.HasAttachmentsModel
import com.vallelix.model.domain.HasBodyModel
import com.vallelix.model.domain.HasBubbleModel
import com.vallelix.model.domain.HasDateModel
import com.vallelix.model.domain.HasEventModel
import com.vallelix.model.domain.HasPinModel
import com.vallelix.model.domain.HasRecipientsModel
import com.vallelix.model.domain.ImageModel
import com.vallelix.model.domain.LikeableModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.NewsModel
import com.vallelix.model.domain.PollModel
import com.vallelix.model.domain.SubscribableModel
import com.vallelix.model.domain.TranslationModel
import com.vallelix.model.domain.UpdateModel
import com.vallelix.model.domain.VideoModel
import com.vallelix.ui.models.AppUpdateTileUiModel
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.AudienceItem
import com.vallelix.ui.models.Body
import com.vallelix.ui.models.Bubble
import com.vallelix.ui.models.EventTileUiModel
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.NewsTileUiModel
import com.vallelix.ui.models.PollAnswerUiModel
import com.vallelix.ui.models.PollTileUiModel
import com.vallelix.ui.models.RecipientTitle
import com.vallelix.ui.models.TimelineInteractions
import com.vallelix.ui.models.Translation
import com.vallelix.ui.models.UpdateTileUiModel
import com.vallelix.usecase.StringProvider
import javax.inject.Inject

/** Maps domain messages to the parts the tiles and rows show, and whole messages to tiles. */
class CommonMappers @Inject constructor(private val stringProvider: StringProvider) {

    /**
     * collapsible passes through, and the last flag marks the body as too long. For example, with
     * the default limit of 400, a 450-character body gives true and a 400-character one gives
     * false.
     */
    fun body(model: HasBodyModel, collapsible: Boolean, maxLength: Int = BODY_MAX_LENGTH): Body =
        Body(model.body, collapsible, model.mentions, maxLength, model.body.length > maxLength)

    /**
     * Zero recipients give null. One gives its name, empty if null, with its parent group name.
     * More give the non-null names joined by commas with no parent, e.g. Sales, null, HR becomes
     * "Sales, HR".
     */
    fun recipientTitle(model: HasRecipientsModel): RecipientTitle? = when (model.recipients.size) {
        0 -> null
        1 -> model.recipients.first().let { RecipientTitle(it.name.orEmpty(), it.parentGroupName) }
        else -> RecipientTitle(model.recipients.mapNotNull { it.name }.joinToString(", "), null)
    }

    /** Two or more images become one slider, placed where the first image was. */
    fun attachments(model: HasAttachmentsModel): List<AttachmentUiModel> {
        // All images are collected up front so the slider holds every one of them, however they
        // are interleaved with other attachments.
        val images = model.attachments.filterIsInstance<ImageModel>().map { AttachmentUiModel.Image(it.url, it.name, it.previewUrl) }
        // Set by the first image met, so later images map to null and mapNotNull drops them.
        var imagesAdded = false
        // Kinds other than image, video, file and embed URL are dropped; an embed's urlType maps
        // "gif" and "video" to their types and anything else to LINK.
        return model.attachments.mapNotNull { attachment ->
            when (attachment) {
                is ImageModel -> if (imagesAdded) null else {
                    imagesAdded = true
                    // first() cannot fail here, since this branch runs only when an ImageModel
                    // exists. Example: [image A, file F, image B] yields [Slider(A, B), File F],
                    // while [image A, file F] yields [Image A, File F].
                    if (images.size > 1) AttachmentUiModel.Slider(images) else images.first()
                }
                is VideoModel -> AttachmentUiModel.Video(attachment.hls, attachment.url, attachment.name, attachment.previewUrl)
                is FileModel -> AttachmentUiModel.File(attachment.eid, attachment.fileUrl, attachment.name, attachment.mimeType, attachment.size)
                is EmbedUrlModel -> AttachmentUiModel.Url(
                    attachment.eid, attachment.url, attachment.thumbnailUrl, attachment.title, attachment.description,
                    attachment.providerUrl,
                    when (attachment.urlType) {
                        "gif" -> AttachmentUiModel.UrlType.GIF
                        "video" -> AttachmentUiModel.UrlType.VIDEO
                        else -> AttachmentUiModel.UrlType.LINK
                    }
                )
                else -> null
            }
        }
    }

    fun timestamp(model: HasDateModel): Long = model.createdDate.time

    fun translation(model: TranslationModel?): Translation? = model?.let { Translation(it.body, it.label, it.title) }

    /** The tile of a timeline or detail message; null for types without a tile. */
    fun tile(message: MessageModel, currentUserEid: String?, translation: TranslationModel? = null): Message? = when (message) {
        is UpdateModel -> updateTile(message, currentUserEid, translation)
        is AppUpdateModel -> appUpdateTile(message, currentUserEid, translation)
        is PollModel -> pollTile(message, currentUserEid)
        is NewsModel -> newsTile(message, currentUserEid)
        is EventModel -> eventTile(message, currentUserEid)
        else -> null
    }

    /**
     * sortedDate is the bubble's bubbled date when there is a bubble, else the creation date;
     * appUpdateTile, pollTile and eventTile do the same.
     */
    fun updateTile(m: UpdateModel, currentUserEid: String?, translation: TranslationModel? = null) = UpdateTileUiModel(
        m.eid, m.type, m.permissions, m.authorEid, m.authorName, m.authorAvatar, m.authorState.toUiModel(),
        m.isExternalAuthor, recipientTitle(m), body(m, true), attachments(m), timestamp(m), isEdited(m),
        m.restrictionState, interactions(m), hasOptions(m), translation(translation), m.isPostingFailed,
        bubble(m, currentUserEid), pinText(m, currentUserEid), m.bubble?.bubbled ?: m.createdDate
    )

    /**
     * Same as updateTile, except that app updates carry no authorState or isExternalAuthor.
     */
    fun appUpdateTile(m: AppUpdateModel, currentUserEid: String?, translation: TranslationModel? = null) = AppUpdateTileUiModel(
        m.eid, m.type, m.permissions, m.authorEid, m.authorName, m.authorAvatar, recipientTitle(m), body(m, true),
        attachments(m), timestamp(m), isEdited(m), m.restrictionState, interactions(m), hasOptions(m),
        translation(translation), m.isPostingFailed, bubble(m, currentUserEid), pinText(m, currentUserEid),
        m.bubble?.bubbled ?: m.createdDate
    )

    fun pollTile(m: PollModel, currentUserEid: String?): PollTileUiModel {
        // permissions is a String, so this is a substring test for the vote permission's text;
        // voting also needs the poll to be open and not locked.
        val isVoteAllowed = !m.isEnded && !m.restrictionState.isLocked &&
            m.permissions.contains(MessageModel.MessagePermission.VOTE_POLL.permission)
        val answers = m.answers.map {
            // The poll-wide isVoteAllowed fills both isEnabled and isVoteAllowed of each answer,
            // and the answer's hasUserVoted fills both hasUserVoted and isSelected.
            PollAnswerUiModel(it.eid, m.eid, it.title, it.numVotes, it.percentageVotes, isVoteAllowed, it.hasUserVoted, isVoteAllowed, it.hasUserVoted)
        }
        // The vote count text goes into interactions' extra slot only when numVotes is above 0,
        // else null.
        return PollTileUiModel(
            m.eid, m.type, m.permissions, m.title, answers, isVoteAllowed, m.hasUserVoted, m.isEnded,
            PollTileUiModel.PollAnimation.None, m.authorEid, m.authorName, m.authorAvatar, m.authorState.toUiModel(),
            m.isExternalAuthor, recipientTitle(m), body(m, true), timestamp(m), isEdited(m), m.restrictionState,
            interactions(m, if (m.numVotes > 0) stringProvider.getVotes(m.numVotes) else null), hasOptions(m),
            m.isPostingFailed, bubble(m, currentUserEid), pinText(m, currentUserEid), m.bubble?.bubbled ?: m.createdDate
        )
    }

    /**
     * News has no bubble, so sortedDate is always the creation date; the read-by text appears only
     * when numReaders is above 0, and getReadBy receives that count in both arguments.
     */
    fun newsTile(m: NewsModel, currentUserEid: String?) = NewsTileUiModel(
        m.eid, m.type, m.permissions, m.title, m.headerImage, m.isRead, m.isAcknowledgeable, m.isAcknowledgedByUser,
        m.numAcknowledged, m.authorEid, m.authorName, m.authorAvatar, m.authorState.toUiModel(), m.isExternalAuthor,
        recipientTitle(m), body(m, true), timestamp(m), isEdited(m), m.restrictionState,
        interactions(m, if (m.numReaders > 0) stringProvider.getReadBy(m.numReaders, m.numReaders) else null),
        hasOptions(m), pinText(m, currentUserEid), m.createdDate
    )

    fun eventTile(m: EventModel, currentUserEid: String?): EventTileUiModel {
        // Only ATTEND responses make the avatar row; other responses are not counted.
        val attending = m.audience.filter { it.meta.rsvp == HasEventModel.EventResponse.ATTEND }
        // With the limit of 5: 7 attending give five User items and Counter(2), 5 give five users
        // and no counter, and 0 give an empty list.
        val audience = attending.take(MAX_AUDIENCE_AVATARS).map { AudienceItem.User(it.avatarUrl, it.meta.rsvp) } +
            (attending.size - MAX_AUDIENCE_AVATARS).let { rest -> if (rest > 0) listOf(AudienceItem.Counter(rest)) else emptyList() }
        return EventTileUiModel(
            m.eid, m.type, m.permissions, m.title, m.headerImage, m.startDate, m.endDate, m.isAllDay, m.isCancelled,
            m.location.description, m.response, audience, m.authorEid, m.authorName, m.authorAvatar,
            m.authorState.toUiModel(), m.isExternalAuthor, recipientTitle(m), body(m, true), timestamp(m), isEdited(m),
            m.restrictionState, interactions(m), hasOptions(m), m.isPostingFailed, bubble(m, currentUserEid),
            pinText(m, currentUserEid), m.bubble?.bubbled ?: m.createdDate
        )
    }

    /**
     * Edited means only that editedDate is set; the date itself is not used.
     */
    private fun isEdited(m: EditableModel) = m.editedDate != null

    /**
     * Each count text is null at zero, so no likes or comments label exists until there is one;
     * extraInfo carries the poll votes or news readers text.
     */
    private fun <T> interactions(m: T, extraInfo: String? = null): TimelineInteractions where T : LikeableModel, T : CommentableModel =
        TimelineInteractions(
            m.isLiked,
            if (m.numLikes > 0) stringProvider.getLikers(m.numLikes) else null,
            if (m.numComments > 0) stringProvider.getComments(m.numComments) else null,
            extraInfo
        )

    /**
     * Any subscribable message has options; otherwise a non-blank permissions string is enough.
     */
    private fun hasOptions(m: MessageModel) = m is SubscribableModel || m.permissions.isNotBlank()

    /**
     * Null without a bubble; otherwise the text is composed from the bubble, the recent commenters
     * and the current user.
     */
    private fun <T> bubble(m: T, currentUserEid: String?): Bubble? where T : HasBubbleModel, T : CommentableModel =
        m.bubble?.let { Bubble(stringProvider.getBubbleString(it, "", m.recentCommenters, currentUserEid), 0) }

    /**
     * Text only when the message is pinned and has a pinner; if either is missing, the result is
     * null.
     */
    private fun pinText(m: HasPinModel, currentUserEid: String?): CharSequence? =
        m.pinner?.takeIf { m.pinned }?.let { stringProvider.getPinString(it.eid, currentUserEid, it.name.fullName, m.type) }

    private companion object {
        const val BODY_MAX_LENGTH = 400
        /**
         * The most attendee avatars an event tile shows before the Counter.
         */
        const val MAX_AUDIENCE_AVATARS = 5
    }
}

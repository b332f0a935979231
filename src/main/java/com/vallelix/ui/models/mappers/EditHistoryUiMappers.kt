/*
 * Turns one version of an edited message into a row for an edit-history list. mapToUiModel picks a
 * path by concrete type: polls get a styled text body built from title, body text and answers,
 * comments and updates share one generic path, and any other message gives null. Both paths set
 * isLatest for position 0 and isOriginal for position listSize - 1, so the order of the caller's
 * list decides which rows carry those flags.
 */
package com.vallelix.ui.models.mappers

import javax.inject.Inject
import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import com.vallelix.model.domain.CommentModel
import com.vallelix.model.domain.EditableModel
import com.vallelix.model.domain.HasAttachmentsModel
import com.vallelix.model.domain.HasAuthorModel
import com.vallelix.model.domain.HasBodyModel
import com.vallelix.model.domain.HasDateModel
import com.vallelix.model.domain.HasRecipientsModel
import com.vallelix.model.domain.HasUserAuthorModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.PollModel
import com.vallelix.model.domain.UpdateModel
import com.vallelix.ui.models.Body
import com.vallelix.ui.models.EditHistoryUiModel

/**
 * context supplies display metrics for the poll title size; commonMappers provides the body,
 * recipient and attachment mapping used on both paths.
 */
class EditHistoryUiMappers @Inject constructor(
    private val context: Context,
    private val commonMappers: CommonMappers,
) {

    /**
     * Returns null for any MessageModel that is not a poll, comment or update, so callers must
     * drop or handle null rows.
     */
    fun mapToUiModel(
        message: MessageModel,
        position: Int,
        listSize: Int
    ): EditHistoryUiModel? {
        return when (message) {
            is PollModel -> mapPollToUiModel(message, position, listSize)
            is CommentModel -> mapGenericToUiModel(message, position, listSize)
            is UpdateModel -> mapGenericToUiModel(message, position, listSize)
            else -> null
        }
    }

    /**
     * A poll row always gets no recipient title and an empty attachment list; only its body
     * differs from the generic path.
     */
    private fun mapPollToUiModel(poll: PollModel, position: Int, listSize: Int): EditHistoryUiModel {
        return with(poll) {
            // date falls back to createdDate when the version was never edited. With listSize
            // 3, position 0 is first and 2 is last; with listSize 1 one row is both.
            EditHistoryUiModel(
                eid = eid,
                type = type,
                body = pollBody(poll),
                recipientTitle = null,
                authorEid = authorEid,
                authorAvatar = authorAvatar,
                authorName = authorName,
                authorState = authorState.toUiModel(),
                isExternalAuthor = isExternalAuthor,
                attachments = emptyList(),
                permissions = permissions,
                date = editedDate ?: createdDate,
                isLatest = position == 0,
                isOriginal = position == listSize - 1
            )
        }
    }

    /**
     * Builds the text as title, newline, body display text, blank line, then one "- answer" line
     * per answer. With title "Lunch?", body "Pick one" and answers A and B, the text is
     * "Lunch?\nPick one\n\n- A\n- B\n". Only the mentions are kept from the common body.
     */
    private fun pollBody(poll: PollModel): Body {
        val body = commonMappers.body(poll, true)
        val spannableStringBuilder = SpannableStringBuilder()
        val boldStyle = StyleSpan(Typeface.BOLD)
        // applyDimension converts 18 sp to pixels using the current display metrics, and toInt
        // truncates the result. With a scaled density of 2.0 this gives 36 px, and the false flag
        // makes AbsoluteSizeSpan read it as pixels.
        val sizeStyle = AbsoluteSizeSpan(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                18f,
                context.resources.displayMetrics
            ).toInt(), false
        )
        spannableStringBuilder.append(poll.title)
        // Apply bold and size styles to the title text
        spannableStringBuilder.setSpan(boldStyle, 0, poll.title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(sizeStyle, 0, poll.title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // SPAN_EXCLUSIVE_EXCLUSIVE stops both spans from growing over this newline and the text
        // appended after it, so only the title is bold and large.
        spannableStringBuilder.append("\n")
        spannableStringBuilder.append(body.displayText)
        spannableStringBuilder.append("\n")
        spannableStringBuilder.append("\n")
        // With no answers, the text ends at the blank line after the body.
        poll.answers.forEach { answer ->
            spannableStringBuilder.append("- ").append(answer.title).append("\n")
        }

        return Body(spannableStringBuilder, false, body.mentions, 0, false)
    }

    /**
     * The seven bounds let CommentModel and UpdateModel share one body of code without a common
     * base type. Body, recipients and attachments are computed before the with block.
     */
    private fun <T> mapGenericToUiModel(
        message: T,
        position: Int,
        listSize: Int
    ): EditHistoryUiModel where T : HasBodyModel,
                                T : HasAttachmentsModel,
                                T : HasAuthorModel,
                                T : HasUserAuthorModel,
                                T : EditableModel,
                                T : HasRecipientsModel,
                                T : HasDateModel {
        val body = commonMappers.body(message, true)
        val recipients = commonMappers.recipientTitle(message)
        val attachments = commonMappers.attachments(message)

        return with(message) {
            EditHistoryUiModel(
                eid = eid,
                type = type,
                body = body,
                recipientTitle = recipients,
                authorEid = authorEid,
                authorAvatar = authorAvatar,
                authorName = authorName,
                authorState = authorState.toUiModel(),
                isExternalAuthor = isExternalAuthor,
                attachments = attachments,
                permissions = permissions,
                date = editedDate ?: createdDate,
                isLatest = position == 0,
                isOriginal = position == listSize - 1
            )
        }
    }
}

/*
 * Saves the draft text of a composed message together with the user mentions found in it as
 * MentionSpan spans.
 */
package com.vallelix.usecase

import android.text.Spannable
import com.vallelix.controller.message.MentionSpan
import com.vallelix.model.domain.MentionModel
import com.vallelix.storage.repository.ComposeRepository
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class UpdateComposeMessageBodyUseCase @Inject constructor(private val composeRepository: ComposeRepository) {

    fun execute(messageEid: String, text: CharSequence): Completable {
        // Text conversion and span scanning run only when the Completable is subscribed, not when
        // execute is called.
        return Completable.fromCallable {
            composeRepository.updateBody(messageEid, text.toString(), collectMentions(text))
        }
    }

    private fun collectMentions(sequence: CharSequence): List<MentionModel> {
        return (sequence as? Spannable)?.let { spannable ->
            spannable
                .getSpans(0, spannable.length, MentionSpan::class.java)
                .map { span ->
                    val startPos = spannable.getSpanStart(span)
                    val endPos = spannable.getSpanEnd(span)

                    // Mentions are stored as start and length, so a span from 3 to 9 becomes
                    // offset 3, length 6. Text that is not Spannable yields no mentions.
                    MentionModel(startPos, endPos - startPos, span.eid, MentionModel.Type.USER)
                }
        } ?: emptyList()
    }
}

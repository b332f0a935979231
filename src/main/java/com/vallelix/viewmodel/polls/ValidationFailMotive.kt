/*
 * Reasons validation can fail: missing fields and an exceeded character limit each carry the
 * answers and a question error flag through ErrorWithHighlights, while MissingRecipient carries no
 * data.
 */
package com.vallelix.viewmodel.polls

import com.vallelix.ui.models.InputAnswerUiModel

sealed class ValidationFailMotive {
    data class MissingFields(
        override val answers: List<InputAnswerUiModel>,
        override val questionHasError: Boolean
    ) : ValidationFailMotive(), ErrorWithHighlights

    data class CharLimitExceeded(
        override val answers: List<InputAnswerUiModel>,
        override val questionHasError: Boolean
    ) : ValidationFailMotive(), ErrorWithHighlights
    object MissingRecipient : ValidationFailMotive()
}

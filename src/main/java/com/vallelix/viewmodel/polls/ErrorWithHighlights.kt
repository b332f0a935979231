package com.vallelix.viewmodel.polls

import com.vallelix.ui.models.InputAnswerUiModel

/** A validation failure that marks the fields to correct. */
interface ErrorWithHighlights {
    val answers: List<InputAnswerUiModel>
    val questionHasError: Boolean
}

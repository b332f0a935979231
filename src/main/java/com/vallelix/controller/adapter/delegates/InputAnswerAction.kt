package com.vallelix.controller.adapter.delegates

/** What the user did in a poll answer row. */
sealed class InputAnswerAction {
    object AddAnswer : InputAnswerAction()
    data class AnswerTextChanged(val position: Int, val text: String) : InputAnswerAction()
    data class RemoveAnswer(val position: Int) : InputAnswerAction()
}

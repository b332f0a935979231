/*
 * Models five kinds of suggestion as a sealed hierarchy, so a when over a SuggestionModel can
 * cover every kind without an else branch. Each kind shares eid and nullable text and adds at most
 * one field of its own.
 */
package com.vallelix.usecase.model

import org.threeten.bp.ZonedDateTime

sealed class SuggestionModel {
    /**
     * Non-null in every subclass, unlike text.
     */
    abstract val eid: String
    abstract val text: String?

    data class UserSuggestionModel(
        override val eid: String,
        override val text: String?,
        val jobTitle: String?
    ) : SuggestionModel()

    data class GroupSuggestionModel(
        override val eid: String,
        override val text: String?,
        val group: GenericGroup?
    ) : SuggestionModel()

    data class NewsSuggestionModel(
        override val eid: String,
        override val text: String?,
        val date: ZonedDateTime?
    ) : SuggestionModel()

    data class EventSuggestionModel(
        override val eid: String,
        override val text: String?,
        val date: ZonedDateTime?
    ) : SuggestionModel()

    data class PollSuggestionModel(
        override val eid: String,
        override val text: String?,
    ) : SuggestionModel()
}

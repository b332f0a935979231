/*
 * Maps search-suggestion domain models to UI row models, and also builds the section title and
 * query header rows. mapSuggestion picks an icon, primary text, secondary text and item type for
 * each suggestion subtype, and turns null text into empty strings. Group rows get their secondary
 * text from toSecondaryText, which picks a localized label by group kind. Resource strings come
 * from the injected Context, and timestamps are formatted through StringProvider.
 */
package com.vallelix.ui.globalsearch

import android.content.Context
import com.vallelix.model.domain.LocalizedGroupType
import com.vallelix.usecase.StringProvider
import com.vallelix.usecase.model.GenericGroup
import com.vallelix.usecase.model.SuggestionModel
import java.util.Locale
import javax.inject.Inject
import nl.vallelix.socrates.R

class SearchSuggestionsUiMapper @Inject constructor(private val stringProvider: StringProvider,
                                private val context: Context) {
    /**
     * The when is an expression with no else branch, so every SuggestionModel subtype must have a
     * branch here, and a new subtype will not compile until one is added. Each branch passes eid
     * through unchanged.
     */
    fun mapSuggestion(suggestionModel: SuggestionModel): SuggestionUiModel {
        return when (suggestionModel) {
            is SuggestionModel.NewsSuggestionModel -> {
                // A missing date gives empty secondary text. Otherwise the date is converted to
                // epoch milliseconds before it is formatted.
                SuggestionUiModel(
                    suggestionModel.eid,
                    SearchItemUiModel.ImageSource.Local(R.drawable.ic_news_rounded),
                    suggestionModel.text ?: "",
                    suggestionModel.date?.let { stringProvider.getMessageTimestamp(it.toInstant().toEpochMilli()) } ?: "",
                    SearchItemUiModel.SearchItemType.NEWS
                )
            }
            is SuggestionModel.GroupSuggestionModel -> {
                // Secondary text names the group kind. For example, an Organizational group of
                // type TEAM gets the team header string, and a null group gets an empty string.
                SuggestionUiModel(
                    suggestionModel.eid,
                    SearchItemUiModel.ImageSource.Local(R.drawable.ic_users_rounded),
                    suggestionModel.text ?: "",
                    toSecondaryText(suggestionModel.group),
                    SearchItemUiModel.SearchItemType.GROUP
                )
            }
            is SuggestionModel.UserSuggestionModel -> {
                // Users show their job title, or empty text when there is none.
                SuggestionUiModel(
                    suggestionModel.eid,
                    SearchItemUiModel.ImageSource.Local(R.drawable.ic_user_rounded),
                    suggestionModel.text ?: "",
                    suggestionModel.jobTitle ?: "",
                    SearchItemUiModel.SearchItemType.USER
                )
            }
            is SuggestionModel.EventSuggestionModel -> {
                // Events format their date the same way news does.
                SuggestionUiModel(
                    suggestionModel.eid,
                    SearchItemUiModel.ImageSource.Local(R.drawable.event_reminder_icon),
                    suggestionModel.text ?: "",
                    suggestionModel.date?.let { stringProvider.getMessageTimestamp(it.toInstant().toEpochMilli()) } ?: "",
                    SearchItemUiModel.SearchItemType.EVENT
                )
            }
            is SuggestionModel.PollSuggestionModel -> {
                // Polls never have secondary text.
                SuggestionUiModel(
                    suggestionModel.eid,
                    SearchItemUiModel.ImageSource.Local(R.drawable.ic_polls_rounded),
                    suggestionModel.text ?: "",
                    "",
                    SearchItemUiModel.SearchItemType.POLL
                )
            }
        }
    }

    /**
     * The heading is upper-cased with the default locale and tagged with the UNKNOWN item type.
     */
    fun getSuggestionSection(): SearchTitleSectionUiModel {
        return SearchTitleSectionUiModel(
            context.getString(R.string.SEARCH_SUGGESTION_SECTION).uppercase(Locale.getDefault()),
            SearchItemUiModel.SearchItemType.UNKNOWN
        )
    }

    /**
     * Keeps the raw query next to the header text, which is the header resource formatted with the
     * query as its only argument.
     */
    fun getSuggestionQueryHeader(query: String): SuggestionQueryUiModel {
        return SuggestionQueryUiModel(
            query,
            context.getString(R.string.SEARCH_SUGGESTION_HEADER, query)
        )
    }

    /**
     * The nested when must also list every LocalizedGroupType, because it has no else branch.
     */
    private fun toSecondaryText(group: GenericGroup?): String {
        return when (group) {
            null -> ""
            is GenericGroup.Basic -> context.getString(R.string.RECIPIENTPICKER_HEADER_group)
            is GenericGroup.Organizational -> when (group.localizedGroupType) {
                LocalizedGroupType.BUSINESS_UNIT -> context.getString(R.string.RECIPIENTPICKER_HEADER_business_unit)
                LocalizedGroupType.DEPARTMENT -> context.getString(R.string.RECIPIENTPICKER_HEADER_department)
                // Local departments use the plain department label.
                LocalizedGroupType.LOCAL_DEPARTMENT -> context.getString(R.string.RECIPIENTPICKER_HEADER_department)
                LocalizedGroupType.DIVISION -> context.getString(R.string.RECIPIENTPICKER_HEADER_division)
                LocalizedGroupType.LOCATION -> context.getString(R.string.RECIPIENTPICKER_HEADER_location)
                LocalizedGroupType.STORE -> context.getString(R.string.RECIPIENTPICKER_HEADER_store)
                LocalizedGroupType.TEAM -> context.getString(R.string.RECIPIENTPICKER_HEADER_team)
                LocalizedGroupType.REGION -> context.getString(R.string.RECIPIENTPICKER_HEADER_region)
            }
        }
    }
}

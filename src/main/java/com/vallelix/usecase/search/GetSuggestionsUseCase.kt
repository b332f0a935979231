/*
 * Fetches search suggestions for a query from the search service, converts each one into a typed
 * suggestion model and saves the list in the suggestions repository under that query. execute
 * builds the chain, and the private toModel extension picks the model by suggestion type. For
 * groups, getLocalizedGroupType resolves the kind, and it asks getGroupTypesUseCase for a
 * network-specific name when the group is organizational. Callers only learn whether the chain
 * completed or failed; the mapped list goes only to the repository.
 */
package com.vallelix.usecase.search

import com.vallelix.api.SearchService
import com.vallelix.api.models.SuggestionsResponse
import com.vallelix.model.domain.GroupType
import com.vallelix.model.domain.LocalizedGroupType
import com.vallelix.model.domain.toGroupType
import com.vallelix.storage.repository.search.SearchSuggestionsRepository
import com.vallelix.usecase.GetGroupTypesUseCase
import com.vallelix.usecase.model.GenericGroup
import com.vallelix.usecase.model.SuggestionModel
import io.reactivex.rxjava3.core.Completable
import org.threeten.bp.ZonedDateTime
import javax.inject.Inject

class GetSuggestionsUseCase @Inject internal constructor(
    private val searchService: SearchService,
    private val searchSuggestionsRepository: SearchSuggestionsRepository,
    private val getGroupTypesUseCase: GetGroupTypesUseCase,
) {
    /**
     * The requested types are fixed to five, the same five that toModel handles. The save runs
     * inside fromCallable, so an exception from the repository ends the chain with an error. An
     * empty suggestion list is still saved for the query.
     */
    fun execute(
        networkEid: String,
        query: String,
    ): Completable =
        searchService.getSuggestions(
            networkEid = networkEid,
            query = query,
            suggestionTypes = "news_item,group,user,event,poll",
        ).map { response ->
            response.suggestions.mapNotNull { suggestion ->
                suggestion.toModel(networkEid)
            }
        }
            .flatMapCompletable { modelsList ->
                Completable.fromCallable {
                    searchSuggestionsRepository.saveSuggestionModels(
                        query = query,
                        models = modelsList,
                    )
                }
            }

    /**
     * The description field means something different for each type: a date string for news items
     * and events, a group type for groups, and a job title for users, while polls ignore it. A
     * description that ZonedDateTime.parse cannot read throws, which fails the whole chain rather
     * than skipping that one suggestion. Unlisted types return null, and mapNotNull drops them.
     */
    private fun SuggestionsResponse.Suggestion.toModel(networkEid: String): SuggestionModel? =
        when (this.type) {
            SuggestionsResponse.Suggestion.SuggestionType.NEWS_ITEM -> SuggestionModel.NewsSuggestionModel(
                eid = this.eid,
                text = this.text,
                date = ZonedDateTime.parse(this.description)
            )

            SuggestionsResponse.Suggestion.SuggestionType.GROUP -> SuggestionModel.GroupSuggestionModel(
                eid = this.eid,
                text = this.text,
                group = getLocalizedGroupType(this.description.orEmpty(), networkEid)
            )

            SuggestionsResponse.Suggestion.SuggestionType.USER -> SuggestionModel.UserSuggestionModel(
                eid = this.eid,
                text = this.text,
                jobTitle = this.description
            )

            SuggestionsResponse.Suggestion.SuggestionType.EVENT -> SuggestionModel.EventSuggestionModel(
                eid = this.eid,
                text = this.text,
                date = ZonedDateTime.parse(this.description)
            )

            SuggestionsResponse.Suggestion.SuggestionType.POLL -> SuggestionModel.PollSuggestionModel(
                eid = this.eid,
                text = this.text
            )

            else -> null
        }

    /**
     * A null result here does not drop the suggestion; the group suggestion is still kept, with a
     * null group.
     */
    private fun getLocalizedGroupType(
        groupType: String,
        networkEid: String,
    ): GenericGroup? {
        val genericGroupType = GroupType.values().toGroupType(groupType)

        return when (genericGroupType) {
            GroupType.PUBLIC, GroupType.RESTRICTED, GroupType.PRIVATE, GroupType.SECRET -> {
                GenericGroup.Basic(genericGroupType)
            }

            GroupType.BUSINESS_UNIT, GroupType.DEPARTMENT, GroupType.LOCAL_DEPARTMENT -> {
                val orgGroupTypeString = getGroupTypesUseCase.getGroupTypeName(
                    networkEid = networkEid,
                    groupType = genericGroupType.type,
                )
                // If the network's name for this organizational kind cannot be parsed, no group is
                // produced at all.
                val orgGroupType = LocalizedGroupType.parse(orgGroupTypeString) ?: return null

                GenericGroup.Organizational(genericGroupType, orgGroupType)
            }

            else -> null
        }
    }
}

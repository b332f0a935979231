/*
 * Builds the state of the global search results screen from search results, suggestions, filters
 * and one-time events. The public methods only wrap their arguments in GlobalSearchResultsAction
 * objects and post them. stateReducer folds each GlobalSearchResultsResult into the previous
 * GlobalSearchResultsState. Loaded and SuggestionsLoaded both write to the single searchResults
 * slot, tagged RESULT or SUGGESTION, so whichever arrives last decides what the list shows.
 * Navigation, snackbar, permission requests and scroll targets are carried as OneShot values.
 */
package com.vallelix.ui.globalsearch.results

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.ui.globalsearch.FilterPillUiModel
import com.vallelix.ui.globalsearch.GlobalSearchUiMapper
import com.vallelix.ui.globalsearch.SearchFeedbackUiModel
import com.vallelix.ui.globalsearch.SearchItemUiModel
import com.vallelix.ui.globalsearch.SearchScrollContext
import com.vallelix.ui.globalsearch.SearchSuggestionsUiMapper
import com.vallelix.ui.globalsearch.SearchUiModel
import com.vallelix.ui.globalsearch.SuggestionUiModel
import com.vallelix.usecase.model.FilterModel
import com.vallelix.usecase.model.GenericGroup
import com.vallelix.usecase.model.SearchModel
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel

import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class GlobalSearchResultsViewModel @Inject constructor(
    private val globalSearchUiMapper: GlobalSearchUiMapper,
    private val searchSuggestionsUiMapper: SearchSuggestionsUiMapper,
    interactor: GlobalSearchResultsInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<GlobalSearchResultsAction, GlobalSearchResultsResult, GlobalSearchResultsState>(
    interactor, uiScheduler, computationScheduler
) {
    /**
     * The screen starts on its initial view, with an empty RESULT list, until a Loaded or
     * SuggestionsLoaded result recomputes isInitialScreen.
     */
    override fun getDefaultState(): GlobalSearchResultsState = GlobalSearchResultsState(
        isLoading = false,
        isInitialScreen = true,
        isEmptyContent = false,
        searchResults = GlobalSearchResultsState.Results(
            type = GlobalSearchResultsState.Results.Type.RESULT,
            result = emptyList()
        ),
        navigateTo = OneShot.empty(),
        showSnackbar = OneShot.empty(),
        requestStoragePermission = OneShot.empty(),
        error = null,
        scrollToSearchResult = OneShot.empty(),
        filterPills = emptyList(),
    )

    override fun stateReducer(): Function2<GlobalSearchResultsState, GlobalSearchResultsResult, GlobalSearchResultsState> {
        // Each branch copies prevState and changes only the fields its result concerns, so other
        // fields carry over unchanged. For example, Loaded keeps filterPills and Error keeps the
        // previous searchResults.
        return { prevState, result ->
            when (result) {
                is GlobalSearchResultsResult.Loaded -> {
                    // The initial screen shows only when the query is null or empty and no models
                    // came back. A query of "" with an empty list gives true, while "" with one
                    // SearchModel gives false.
                    val isEmptyQuery = result.query.isNullOrEmpty() && result.searchList.isEmpty()
                    // The empty-content message shows only for a real query with no hits. A query
                    // of "tax" with an empty list gives true, and a null query never does.
                    val isEmptyResults = !result.query.isNullOrEmpty() && result.searchList.isEmpty()

                    // Each SearchModel becomes its own block of rows, in the order of
                    // result.searchList.
                    val searchList = mutableListOf<SearchUiModel>().apply {
                        result.searchList.forEach { searchModel ->
                            addAll(
                                collectSearchResults(
                                    searchModel,
                                    result.localizedBusinessUnit,
                                    result.localizedDepartment,
                                    result.numberOfItemsPerCategory
                                )
                            )
                        }
                    }

                    // isLoading is not changed here; LoadingFinished clears it separately.
                    prevState.copy(
                        isInitialScreen = isEmptyQuery,
                        isEmptyContent = isEmptyResults,
                        searchResults = GlobalSearchResultsState.Results(
                            type = GlobalSearchResultsState.Results.Type.RESULT,
                            result = addFeedbackIfNecessary(searchList, result.isFeedbackActive, result.query),
                        ),
                        error = null
                    )
                }
                is GlobalSearchResultsResult.SuggestionsLoaded -> {
                    val isEmptyQuery = result.query.isNullOrEmpty() && result.suggestionsList.isEmpty()
                    // Suggestions never show the empty-content state, because the list always
                    // holds at least the query header.
                    val isEmptyResults = false
                    val suggestionList = getSuggestionsList(result)
                    prevState.copy(
                        isInitialScreen = isEmptyQuery,
                        isEmptyContent = isEmptyResults,
                        searchResults = GlobalSearchResultsState.Results(
                            type = GlobalSearchResultsState.Results.Type.SUGGESTION,
                            result = suggestionList,
                        ),
                        error = null,
                    )
                }
                is GlobalSearchResultsResult.FiltersLoaded -> prevState.copy(
                    filterPills = result.filters.map { filterModel ->
                        globalSearchUiMapper.mapToFilterPill(filterModel, result.localizedBusinessUnit, result.localizedDepartment)
                    }
                )
                is GlobalSearchResultsResult.Error -> prevState.copy(
                    isLoading = false,
                    error = result.error,
                    isInitialScreen = false,
                    isEmptyContent = false
                )
                is GlobalSearchResultsResult.Navigate -> prevState.copy(
                    navigateTo = OneShot(result.navigation)
                )
                is GlobalSearchResultsResult.LoadingStarted -> prevState.copy(isLoading = true)
                is GlobalSearchResultsResult.LoadingFinished -> prevState.copy(isLoading = false)
                is GlobalSearchResultsResult.FilterSelected -> {
                    // An AllFilterModel maps to a null type, so the scroll context names no
                    // section. A SearchFilterModel maps to the SearchItemType of its section.
                    val type = when (val filterModel = result.filterModel) {
                        is FilterModel.SearchFilterModel -> globalSearchUiMapper.mapSearchItemType(filterModel.type)
                        is FilterModel.AllFilterModel -> null
                    }
                    // Only the scroll event changes; the list and the filter pills stay as they
                    // are.
                    prevState.copy(scrollToSearchResult = OneShot(SearchScrollContext(type)))
                }
                is GlobalSearchResultsResult.RequestStoragePermission -> prevState.copy(
                    requestStoragePermission = OneShot(Unit)
                )
                is GlobalSearchResultsResult.FileDownloadStarted -> prevState.copy(
                    showSnackbar = OneShot(globalSearchUiMapper.getDownloadStartedString())
                )
            }
        }
    }

    /**
     * The methods below only post actions and never change the state directly.
     */
    fun subscribe(networkEid: String) = postAction(GlobalSearchResultsAction.Subscribe(networkEid))

    fun load(networkEid: String) = postAction(GlobalSearchResultsAction.Load(networkEid))

    /**
     * A null query is posted as an empty string.
     */
    fun submitQuery(query: String?) = postAction(GlobalSearchResultsAction.SubmitQuery(query ?: ""))

    fun navigateToFeedback() = postAction(GlobalSearchResultsAction.NavigateToFeedback)

    /**
     * Two overloads post different actions, one for a search result row and one for a suggestion
     * row, each with the network id.
     */
    fun navigateToDetail(searchItemUiModel: SearchItemUiModel, networkEid: String) =
        postAction(GlobalSearchResultsAction.NavigateToDetail(networkEid, searchItemUiModel))

    fun navigateToDetail(suggestionUiModel: SuggestionUiModel, networkEid: String) =
        postAction(GlobalSearchResultsAction.NavigateToDetailFromSuggestion(networkEid, suggestionUiModel))

    fun navigateToDrilldown(searchItemType: SearchItemUiModel.SearchItemType) = postAction(GlobalSearchResultsAction.NavigateToDrilldown(searchItemType))

    fun changeQuery(newText: String) = postAction(GlobalSearchResultsAction.ChangeQuery(newText))

    fun selectFilter(filterUiModel: FilterPillUiModel) = postAction(GlobalSearchResultsAction.SelectFilter(filterUiModel))

    /**
     * Builds one category block: a title row with the hit count, one row per result, and then a
     * show-all row only when hits strictly exceed the per-category limit. For example, 12 hits
     * with a limit of 5 adds show-all, while exactly 5 hits does not.
     */
    private fun collectSearchResults(
        searchModel: SearchModel,
        businessUnit: GenericGroup,
        department: GenericGroup,
        numberOfItemsPerCategory: Int
    ): List<SearchUiModel> = listOf(
        globalSearchUiMapper.mapToTitleSectionUiModel(searchModel.searchItemType, searchModel.numberOfHits, businessUnit, department)
    ) + searchModel.results.map {
        globalSearchUiMapper.mapToSearchItemUiModel(it)
    } + listOfNotNull(
        if (searchModel.numberOfHits > numberOfItemsPerCategory) globalSearchUiMapper.mapToShowAllSectionUiModel(
            searchModel.searchItemType,
            searchModel.numberOfHits,
            businessUnit,
            department
        ) else null
    )

    /**
     * The list always starts with a header for the query, using "" when it is null. The section
     * header and the mapped suggestions follow only when suggestions exist, so an empty list
     * yields the header alone.
     */
    private fun getSuggestionsList(
        result: GlobalSearchResultsResult.SuggestionsLoaded
    ): List<SearchUiModel> = listOf(
        searchSuggestionsUiMapper.getSuggestionQueryHeader(result.query ?: "")
    ) + if (result.suggestionsList.isNotEmpty()) listOf(searchSuggestionsUiMapper.getSuggestionSection()) +
        result.suggestionsList.map { searchSuggestionsUiMapper.mapSuggestion(it) } else emptyList()

    /**
     * Prepends the feedback row when feedback is active and the query has non-blank text. A query
     * of "  " counts as a search in the Loaded branch, since it is not empty, but gets no feedback
     * row.
     */
    private fun addFeedbackIfNecessary(
        searchList: List<SearchUiModel>,
        isFeedbackActive: Boolean,
        query: String?
    ): List<SearchUiModel> = if (isFeedbackActive && query.isNullOrBlank().not()) listOf(SearchFeedbackUiModel) + searchList else searchList
}

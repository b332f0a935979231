/*
 * Turns drilldown user actions into screen state. The public methods post actions, the inherited
 * RxViewModel hands them to the interactor, and stateReducer folds each emitted result into the
 * previous state. A Loaded result is rebuilt into one list: an optional feedback row, a title
 * section and the mapped items. Navigation, snackbar text and permission requests are wrapped in
 * OneShot, and every branch that does not set them copies the earlier value unchanged.
 */
package com.vallelix.ui.globalsearch.drilldown

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.ui.globalsearch.GlobalSearchUiMapper
import com.vallelix.ui.globalsearch.SearchFeedbackUiModel
import com.vallelix.ui.globalsearch.SearchItemUiModel
import com.vallelix.ui.globalsearch.SearchUiModel
import com.vallelix.usecase.model.GenericGroup
import com.vallelix.usecase.model.SearchItemType
import com.vallelix.usecase.model.SearchModelData
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class GlobalSearchDrilldownViewModel @Inject constructor(
    private val globalSearchUiMapper: GlobalSearchUiMapper,
    interactor: GlobalSearchDrilldownInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<GlobalSearchDrilldownAction, GlobalSearchDrilldownResult, GlobalSearchDrilldownState>(
    interactor = interactor, uiScheduler = uiScheduler, computationScheduler = computationScheduler
) {

    /**
     * Starts with isLoading true and no results, so progress shows before the first result
     * arrives. Being a getter, it builds a new state object on each read.
     */
    override val defaultState: GlobalSearchDrilldownState
        get() = GlobalSearchDrilldownState(
            results = listOf(),
            isLoading = true,
            isLastPage = false,
            isEmptyContent = false,
            isInitialScreen = false,
            error = null,
            navigateTo = OneShot.empty(),
            requestStoragePermission = OneShot.empty(),
            showSnackbar = OneShot.empty()
        )

    /**
     * Each result type yields a copy of the previous state that changes only the fields tied to
     * that result, so unrelated fields survive every step.
     */
    override fun stateReducer(): (GlobalSearchDrilldownState, GlobalSearchDrilldownResult) -> GlobalSearchDrilldownState =
        { prevState, result ->
            when (result) {
                is GlobalSearchDrilldownResult.LoadingStarted -> {
                    prevState.copy(
                        isLoading = true
                    )
                }
                is GlobalSearchDrilldownResult.LoadingFinished -> {
                    prevState.copy(
                        isLoading = false
                    )
                }
                is GlobalSearchDrilldownResult.Error -> {
                    // An error keeps the previously loaded results and only resets the flags,
                    // hides progress and records the error.
                    prevState.copy(
                        isLoading = false,
                        isInitialScreen = false,
                        isEmptyContent = false,
                        error = result.error
                    )
                }
                is GlobalSearchDrilldownResult.Loaded -> {
                    // Loaded leaves isLoading as it is, so the spinner is hidden only by
                    // LoadingFinished or Error.
                    prevState.copy(
                        results = combineResults(
                            result.isFeedbackActive,
                            result.results,
                            result.numberOfHits,
                            result.searchItemType,
                            result.localizedBusinessUnit,
                            result.localizedDepartment
                        ),
                        isInitialScreen = result.query.isEmpty() && result.results.isEmpty(),
                        isEmptyContent = result.query.isNotEmpty() && result.results.isEmpty(),
                        error = null,
                    )
                }
                is GlobalSearchDrilldownResult.HasMoreChanged -> {
                    // isLastPage is the inverse of hasMore: hasMore false gives isLastPage true.
                    prevState.copy(
                        isLastPage = !result.hasMore
                    )
                }
                is GlobalSearchDrilldownResult.Navigate -> {
                    // The navigation target is wrapped in a new OneShot each time, so two
                    // identical Navigate results still produce two distinct values.
                    prevState.copy(
                        navigateTo = OneShot(result.navigation)
                    )
                }
                is GlobalSearchDrilldownResult.FileDownloadStarted -> {
                    // Only the snackbar text is set here, taken from the mapper's download-started
                    // string. Results and loading flags stay as they were.
                    prevState.copy(
                        showSnackbar = OneShot(globalSearchUiMapper.getDownloadStartedString())
                    )
                }
                is GlobalSearchDrilldownResult.RequestStoragePermission -> {
                    // Unit carries no data; a fresh OneShot alone marks that permission should be
                    // requested.
                    prevState.copy(
                        requestStoragePermission = OneShot(Unit)
                    )
                }
            }
        }

    /**
     * Example: feedback active with three results gives feedback, title, item1, item2, item3.
     * Feedback inactive with no results gives just the title, so the title section is present even
     * for an empty search.
     */
    private fun combineResults(
        isFeedbackActive: Boolean,
        results: List<SearchModelData>,
        numberOfHits: Int,
        searchItemType: SearchItemType,
        localizedBusinessUnit: GenericGroup,
        localizedDepartment: GenericGroup
    ): List<SearchUiModel> {
        // SearchFeedbackUiModel is used as a single value. When the flag is false, null is dropped
        // later by listOfNotNull.
        val optionalFeedbackSection = if (isFeedbackActive) SearchFeedbackUiModel else null
        // The title takes numberOfHits as passed in, not results.size, so the count it shows need
        // not match the number of loaded items.
        val titleSection = globalSearchUiMapper.mapToTitleSectionUiModel(
            searchItemType,
            numberOfHits,
            localizedBusinessUnit,
            localizedDepartment
        )
        // Mapping keeps the order in which the results arrived.
        val searchItems = results.map {
            globalSearchUiMapper.mapToSearchItemUiModel(it)
        }
        return listOfNotNull(optionalFeedbackSection) +
            listOf(titleSection) +
            searchItems
    }

    fun subscribe(type: SearchItemUiModel.SearchItemType, networkEid: String) {
        postAction(GlobalSearchDrilldownAction.Subscribe(type, networkEid))
    }

    fun load(type: SearchItemUiModel.SearchItemType, networkEid: String) {
        // The public method takes type first, but the Load action takes networkEid first.
        postAction(GlobalSearchDrilldownAction.Load(networkEid, type))
    }

    fun loadMore(type: SearchItemUiModel.SearchItemType, itemCount: Int, networkEid: String) {
        // itemCount is forwarded unchanged for the interactor to use when fetching the next page.
        postAction(GlobalSearchDrilldownAction.LoadMore(networkEid, type, itemCount))
    }

    fun submitQuery(query: String?) {
        // A null query becomes "". Loaded then treats it as no query, so an empty result list
        // shows the initial screen rather than empty content.
        postAction(GlobalSearchDrilldownAction.SubmitQuery(query ?: ""))
    }

    fun navigateToFeedback() {
        postAction(GlobalSearchDrilldownAction.NavigateToFeedback)
    }

    fun navigateToDetail(searchItemUiModel: SearchItemUiModel, networkEid: String) {
        postAction(GlobalSearchDrilldownAction.NavigateToDetail(searchItemUiModel, networkEid))
    }
}

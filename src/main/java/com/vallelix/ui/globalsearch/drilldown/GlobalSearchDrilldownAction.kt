/*
 * Lists the actions the search drilldown screen can take as one sealed hierarchy, so a when over
 * an action can be exhaustive.
 */
package com.vallelix.ui.globalsearch.drilldown

import com.vallelix.ui.globalsearch.SearchItemUiModel

sealed class GlobalSearchDrilldownAction {
    data class SubmitQuery(val query: String?) : GlobalSearchDrilldownAction()

    data class Load(
        val networkEid: String,
        val type: SearchItemUiModel.SearchItemType,
    ) : GlobalSearchDrilldownAction()

    /**
     * Carries the same network and type as Load, plus an offset telling where the next page
     * starts.
     */
    data class LoadMore(
        val networkEid: String,
        val type: SearchItemUiModel.SearchItemType,
        val offset: Int
    ) : GlobalSearchDrilldownAction()

    data class NavigateToDetail(
        val searchItemUiModel: SearchItemUiModel,
        val networkEid: String,
    ) : GlobalSearchDrilldownAction()

    data class Subscribe(val type: SearchItemUiModel.SearchItemType, val networkEid: String) :
        GlobalSearchDrilldownAction()

    object NavigateToFeedback : GlobalSearchDrilldownAction()
}

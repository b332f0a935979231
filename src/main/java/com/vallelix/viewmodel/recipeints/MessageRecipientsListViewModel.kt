/*
 * Loads a paged list of one message's recipients. initRecipients starts loading once per view
 * model, loadRecipients posts LoadData followed by a page request at offset 0, and loadMore asks
 * for later pages. The reducer replaces the items with each ItemsLoaded list, maps missing names
 * to empty strings and turns hasMore into isLastPage.
 */
package com.vallelix.viewmodel.recipeints

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.ui.models.RecipientItemUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

/**
 * isLastPage is the negation of the last HasMoreChanged value and stays false until one arrives.
 */
data class MessageRecipientsListState(
    val isLoading: Boolean,
    val isLastPage: Boolean,
    val items: List<RecipientItemUiModel>,
    val error: OneShot<Throwable>
) : UiStateWithId by UiStateWithIdDelegate()

class MessageRecipientsListViewModel @Inject constructor(
    interactor: MessageRecipientsListInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<MessageRecipientsListAction, MessageRecipientsListResult, MessageRecipientsListState>(interactor, uiScheduler, computationScheduler) {

    /**
     * Set on the first initRecipients call and never cleared, so every later call does nothing.
     */
    private var isInited = false

    override val defaultState: MessageRecipientsListState
        get() = MessageRecipientsListState(isLoading = true, isLastPage = false, items = emptyList(), error = OneShot.empty())

    /**
     * Has no else branch, so every result type must be handled here. ItemsLoaded replaces the
     * whole list instead of appending to it, so earlier pages remain only if each ItemsLoaded
     * carries them.
     */
    override fun stateReducer(): (MessageRecipientsListState, MessageRecipientsListResult) -> MessageRecipientsListState = { state, result ->
        when (result) {
            MessageRecipientsListResult.LoadingStarted -> state.copy(isLoading = true)
            MessageRecipientsListResult.LoadingFinished -> state.copy(isLoading = false)
            is MessageRecipientsListResult.ItemsLoaded ->
                state.copy(items = result.items.map { RecipientItemUiModel(it.eid, it.type, it.name.orEmpty(), it.imageUrl) })
            is MessageRecipientsListResult.HasMoreChanged -> state.copy(isLastPage = !result.hasMore)
            is MessageRecipientsListResult.Error -> state.copy(isLoading = false, error = OneShot(result.error))
        }
    }

    fun initRecipients(networkEid: String, messageEid: String) {
        if (isInited) return
        isInited = true
        loadRecipients(networkEid, messageEid)
    }

    /**
     * LoadData is posted before LoadMore at offset 0, and both go through the same subject in call
     * order, so the interactor sees LoadData first.
     */
    fun loadRecipients(networkEid: String, messageEid: String) {
        postAction(MessageRecipientsListAction.LoadData(networkEid, messageEid))
        loadMore(networkEid, messageEid, 0)
    }

    fun loadMore(networkEid: String, messageEid: String, offset: Int) =
        postAction(MessageRecipientsListAction.LoadMore(networkEid, messageEid, offset))
}

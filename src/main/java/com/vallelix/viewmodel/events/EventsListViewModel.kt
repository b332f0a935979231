/*
 * Builds the events screen's list: event tiles placed under week-header titles. load and like post
 * actions to the RxViewModel base, which holds the interactor, and stateReducer folds each
 * returned result into an EventsListState. A Loaded result is split by weekHeader, measured from
 * the start of the current locale week. That week start is computed again for every Loaded result.
 * Event actions from the delegate go through the same postAction, which is handed to it at
 * construction.
 */
package com.vallelix.viewmodel.events

import com.vallelix.controller.adapter.delegates.Title
import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.ui.models.EventTileUiModel
import com.vallelix.ui.models.mappers.CommonMappers
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.usecase.StringProvider
import com.vallelix.viewmodel.delegates.event.EventActionsViewModelDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailAction
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.Result
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.temporal.TemporalAdjusters
import org.threeten.bp.temporal.WeekFields
import java.util.Locale
import javax.inject.Inject

data class EventsListState(
    val isLoading: Boolean,
    val items: List<Any>,
    val error: OneShot<Throwable>
) : UiStateWithId by UiStateWithIdDelegate()

/** The events list: event tiles under week headers (this week, next week, later; for past events this week, last week, earlier). */
class EventsListViewModel private constructor(
    interactor: EventsListInteractor,
    private val commonMappers: CommonMappers,
    private val stringProvider: StringProvider,
    uiScheduler: Scheduler,
    computationScheduler: Scheduler,
    private val eventActions: EventActionsViewModelDelegate.Impl
) : RxViewModel<Action, Result, EventsListState>(interactor, uiScheduler, computationScheduler),
    EventActionsViewModelDelegate by eventActions {

    /**
     * The public constructor creates a new delegate. The private constructor takes it as a
     * property, so the same instance serves both the `by` delegation and the init block.
     */
    @Inject
    constructor(
        interactor: EventsListInteractor,
        commonMappers: CommonMappers,
        stringProvider: StringProvider,
        @UiScheduler uiScheduler: Scheduler,
        @ComputationScheduler computationScheduler: Scheduler
    ) : this(interactor, commonMappers, stringProvider, uiScheduler, computationScheduler, EventActionsViewModelDelegate.Impl())

    init {
        // Sends the delegate's actions into this view model's action stream.
        eventActions.postAction = { postAction(it) }
    }

    override val defaultState: EventsListState
        get() = EventsListState(isLoading = true, items = emptyList(), error = OneShot.empty())

    /**
     * Loaded replaces the items but leaves isLoading unchanged; only LoadingFinished or an
     * EventsListResult error clears it. A message-detail error keeps the loading flag, and any
     * other result leaves the state as it is.
     */
    override fun stateReducer(): (EventsListState, Result) -> EventsListState = { state, result ->
        when (result) {
            EventsListResult.LoadingStarted -> state.copy(isLoading = true)
            EventsListResult.LoadingFinished -> state.copy(isLoading = false)
            is EventsListResult.Error -> state.copy(isLoading = false, error = OneShot(result.throwable))
            is MessageDetailResult.Error -> state.copy(error = OneShot(result.throwable))
            is EventsListResult.Loaded -> state.copy(items = withHeaders(result))
            else -> state
        }
    }

    /**
     * groupBy keeps headers in the order they first appear and puts each tile straight after its
     * Title. Every tile has hasOptions set to false.
     */
    private fun withHeaders(result: EventsListResult.Loaded): List<Any> {
        val zone = ZoneId.systemDefault()
        // This is the start of the current week at midnight in the device zone. With a
        // Monday-first locale on a Wednesday, it is that Monday at 00:00.
        val thisWeek = LocalDate.now(zone)
            .with(TemporalAdjusters.previousOrSame(WeekFields.of(Locale.getDefault()).firstDayOfWeek)).atStartOfDay(zone)
        // The events come sorted by start, so each header's events are adjacent.
        return result.events.groupBy { weekHeader(it.startDate, thisWeek, result.past) }.flatMap { (header, events) ->
            listOf(Title(header)) + events.map { commonMappers.eventTile(it, result.currentUserEid).copy(hasOptions = false) }
        }
    }

    /**
     * Past lists count back from the week start and future lists count forward. Example with
     * thisWeek at Monday 00:00: a future event next Tuesday falls before Monday plus two weeks but
     * not before Monday plus one, so it gets the next-week header. A past event last Thursday
     * falls before Monday but not before Monday minus one week, so it gets the last-week header. A
     * future event from earlier this week still counts as this week.
     */
    private fun weekHeader(start: ZonedDateTime, thisWeek: ZonedDateTime, past: Boolean): String = when {
        past && !start.isBefore(thisWeek) -> stringProvider.thisWeekHeader
        past && !start.isBefore(thisWeek.minusWeeks(1)) -> stringProvider.lastWeekHeader
        past -> stringProvider.earlierHeader
        start.isBefore(thisWeek.plusWeeks(1)) -> stringProvider.thisWeekHeader
        start.isBefore(thisWeek.plusWeeks(2)) -> stringProvider.nextWeekHeader
        else -> stringProvider.laterHeader
    }

    fun load(networkEid: String, past: Boolean, filter: EventsFilter) = postAction(EventsListAction.Load(networkEid, past, filter))

    /** Likes the event, or takes the like back when it is liked already. */
    fun like(networkEid: String, event: EventTileUiModel) =
        postAction(MessageDetailAction.ChageLike(networkEid, event.eid, !event.interactions.isLiked))
}

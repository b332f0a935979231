/*
 * Backs an events list. actionProcessor splits incoming actions by type, sending Load to the list
 * logic and event or message actions to their delegates. A Load fetches up to FETCH_LIMIT event
 * messages from MessageService into IDBHandler, and at the same time lists stored events on each
 * DBUpdateTrigger emission. EventsFilter picks the RSVP answer or the creator used when reading,
 * and past picks past or future events.
 */
package com.vallelix.viewmodel.events

import com.vallelix.api.MessageService
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Message
import com.vallelix.model.domain.EventModel
import com.vallelix.model.domain.toEventModelList
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.delegates.event.EventAction
import com.vallelix.viewmodel.delegates.event.EventActionsInteractorDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageActionsInteractorDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailAction
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.rx.Result
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

/** Which events the list holds: all, those the user answered one way, or those the user created. */
enum class EventsFilter(val rsvp: Message.RsvpStatus?) {
    /**
     * ALL and CREATED_BY_ME both pass a null rsvp; only read tells them apart, by adding the
     * user's eid as creator.
     */
    ALL(null),
    ATTENDING(Message.RsvpStatus.YES),
    MAYBE(Message.RsvpStatus.MAYBE),
    DECLINED(Message.RsvpStatus.NO),
    /**
     * Reads events with UNSPECIFIED rsvp, unlike ALL, which passes null.
     */
    NO_RESPONSE(Message.RsvpStatus.UNSPECIFIED),
    CREATED_BY_ME(null)
}

sealed class EventsListAction : Action {
    data class Load(val networkEid: String, val past: Boolean, val filter: EventsFilter) : EventsListAction()
}

sealed class EventsListResult : Result {
    object LoadingStarted : EventsListResult()
    object LoadingFinished : EventsListResult()
    data class Error(val throwable: Throwable) : EventsListResult()
    /**
     * past and currentUserEid are copied from the Load that produced this result.
     */
    data class Loaded(val past: Boolean, val events: List<EventModel>, val currentUserEid: String?) : EventsListResult()
}

/**
 * A Load fetches the network's events into the local store and lists the stored upcoming or past ones of its filter,
 * again after every change to the store (an answer, a like). A newer Load replaces the previous one.
 */
class EventsListInteractor @Inject constructor(
    private val messageService: MessageService,
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    private val sharedStorageUtils: SharedStorageUtils,
    private val eventActionsInteractorDelegate: EventActionsInteractorDelegate,
    private val messageActionsInteractorDelegate: MessageActionsInteractorDelegate,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<Action, Result> {

    /**
     * switchMap drops the previous Load's fetch and store observation as soon as a new Load
     * arrives.
     */
    private val loadProcessor = ObservableTransformer<EventsListAction.Load, Result> { actions ->
        actions.switchMap { action ->
            val userEid = sharedStorageUtils.userEid
            // Each trigger emission re-reads the store on the IO scheduler; distinctUntilChanged
            // skips a Loaded equal to the one just sent.
            val stored = dbUpdateTrigger.observe(DBUpdateTriggerIndex.Global)
                .observeOn(ioScheduler)
                .map<Result> { EventsListResult.Loaded(action.past, read(action, userEid), userEid) }
                .distinctUntilChanged()
            // A failed fetch is reported; the stored events stay listed.
            val fetch = messageService.getMessages(action.networkEid, 0, FETCH_LIMIT, mapOf("type" to "event"))
                .subscribeOn(ioScheduler)
                .doOnSuccess { dbHandler.addMessages(it.messages) }
                .ignoreElement()
                .toObservable<Result>()
                .startWithItem(EventsListResult.LoadingStarted)
                .concatWith(Observable.just(EventsListResult.LoadingFinished))
                .onErrorReturn { EventsListResult.Error(it) }
            // Fetch and store reads run side by side, so a Loaded can arrive before or after
            // LoadingFinished; on failure the order is LoadingStarted then Error, with no
            // LoadingFinished.
            Observable.merge(fetch, stored)
        }
    }

    /** The stored events of the filter, soonest first when upcoming and latest first when past. */
    private fun read(action: EventsListAction.Load, userEid: String?): List<EventModel> {
        // Non-null only for CREATED_BY_ME, and null even then when no user eid is stored.
        val creatorEid = userEid.takeIf { action.filter == EventsFilter.CREATED_BY_ME }
        val events = if (action.past) {
            dbHandler.getPastEvents(creatorEid, action.filter.rsvp)
        } else {
            dbHandler.getFutureEvents(creatorEid, action.filter.rsvp)
        }
        // A null result from the store becomes an empty list.
        return events.orEmpty().toEventModelList()
    }

    /**
     * publish shares one upstream subscription among the three ofType branches; an action of any
     * other type is dropped.
     */
    override fun actionProcessor() = ObservableTransformer<Action, Result> { actions ->
        actions.observeOn(ioScheduler).publish {
            Observable.merge(
                listOf(
                    it.ofType(EventsListAction.Load::class.java).compose(loadProcessor),
                    it.ofType(EventAction::class.java).compose(eventActionsInteractorDelegate.actionProcessor()),
                    it.ofType(MessageDetailAction::class.java).compose(messageActionsInteractorDelegate.actionProcessor())
                )
            )
        }
    }

    private companion object {
        /**
         * Only the first page is fetched: offset 0 and at most 100 messages per Load.
         */
        const val FETCH_LIMIT = 100
    }
}

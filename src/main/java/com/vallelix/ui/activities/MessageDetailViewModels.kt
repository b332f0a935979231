/*
 * Turns a message screen's actions into state. MessageDetailViewModel posts actions to an
 * interactor, and stateReducer folds each result into a MessageDetailState. The news and event
 * subclasses choose their own load actions and, through loadedMessage, pick the message out of
 * their own success results. The html body delegate posts through the same postAction, so its
 * results come back through the same reducer as HtmlBodyResult.
 */
package com.vallelix.ui.activities

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.EventModel
import com.vallelix.model.domain.HasEventModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.NewsModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.delegates.event.EventAction
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyResult
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyViewModelDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailAction
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.delegates.messageactions.NavigateTo
import com.vallelix.viewmodel.events.EventInteractor
import com.vallelix.viewmodel.events.EventItemAction
import com.vallelix.viewmodel.events.EventItemResult
import com.vallelix.viewmodel.news.NewsInteractor
import com.vallelix.viewmodel.news.NewsItemAction
import com.vallelix.viewmodel.news.NewsItemResult
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.Result
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

/**
 * The reducer only copies this class, changing the fields a result touches; navigateTo and
 * htmlBody start empty.
 */
data class MessageDetailState<M : MessageModel>(
    val message: M?,
    val isLoading: Boolean,
    val error: OneShot<Throwable>,
    /** What a tap on a link or image of the body leads to. */
    val navigateTo: OneShot<NavigateTo> = OneShot.empty(),
    val htmlBody: OneShot<HtmlBodyResult> = OneShot.empty(),
) : UiStateWithId by UiStateWithIdDelegate()

/**
 * A message detail screen's state: the stored message as it changes, the loading flag and errors; taps on the body's
 * links and images go to the interactor's HtmlBodyInteractorDelegate.
 */
abstract class MessageDetailViewModel<M : MessageModel>(
    interactor: Interactor<Action, Result>,
    uiScheduler: Scheduler,
    computationScheduler: Scheduler,
    htmlBody: HtmlBodyViewModelDelegate.Impl = HtmlBodyViewModelDelegate.Impl(),
) : RxViewModel<Action, Result, MessageDetailState<M>>(interactor, uiScheduler, computationScheduler),
    HtmlBodyViewModelDelegate by htmlBody {

    init {
        // Joins the delegate to this view model's action stream; it is set here so any tap the
        // delegate handles can post.
        htmlBody.postAction = { postAction(it) }
    }

    /**
     * No message, not loading, no error.
     */
    override fun getDefaultState(): MessageDetailState<M> = MessageDetailState(null, false, OneShot.empty())

    /**
     * Returns the message carried by the subclass's success result, or null for any other result.
     */
    protected abstract fun loadedMessage(result: Result): M?

    override fun stateReducer(): (MessageDetailState<M>, Result) -> MessageDetailState<M> = { state, result ->
        when (result) {
            // Both news and event loading results are handled here, so subclasses need not;
            // failures also end loading, while MessageDetailResult.Error keeps isLoading
            // unchanged.
            NewsItemResult.LoadingStarted, EventItemResult.LoadingStarted -> state.copy(isLoading = true)
            // Any result not matched here goes to loadedMessage; if that gives null, the state
            // stays as it is.
            NewsItemResult.LoadingFinished, EventItemResult.LoadingFinished -> state.copy(isLoading = false)
            is NewsItemResult.LoadingFailed -> state.copy(isLoading = false, error = OneShot(result.throwable))
            is EventItemResult.LoadingFailed -> state.copy(isLoading = false, error = OneShot(result.throwable))
            is MessageDetailResult.Error -> state.copy(error = OneShot(result.throwable))
            is MessageDetailResult.Navigation -> state.copy(navigateTo = OneShot(result.navigateTo))
            is HtmlBodyResult -> state.copy(htmlBody = OneShot(result))
            else -> loadedMessage(result)?.let { state.copy(message = it) } ?: state
        }
    }

    abstract fun load(networkEid: String, messageEid: String)

    /**
     * isLike is the wanted new state, not a toggle.
     */
    fun like(networkEid: String, messageEid: String, isLike: Boolean) =
        postAction(MessageDetailAction.ChageLike(networkEid, messageEid, isLike))
}

class NewsDetailViewModel @Inject constructor(
    interactor: NewsInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler,
) : MessageDetailViewModel<NewsModel>(interactor, uiScheduler, computationScheduler) {

    /**
     * Only a LoadingSucceed result yields a news item.
     */
    override fun loadedMessage(result: Result) = (result as? NewsItemResult.LoadingSucceed)?.news

    /**
     * The false argument is passed as is to LoadDataAndRead.
     */
    override fun load(networkEid: String, messageEid: String) =
        postAction(NewsItemAction.LoadDataAndRead(networkEid, messageEid, false))

    fun acknowledge(networkEid: String, messageEid: String) = postAction(NewsItemAction.AcknowledgeRead(networkEid, messageEid))
}

class EventDetailViewModel @Inject constructor(
    interactor: EventInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler,
) : MessageDetailViewModel<EventModel>(interactor, uiScheduler, computationScheduler) {

    /**
     * Only a LoadingSucceed result yields an event.
     */
    override fun loadedMessage(result: Result) = (result as? EventItemResult.LoadingSucceed)?.event

    /**
     * Asks the interactor for the event with AUDIENCE_SIZE.
     */
    override fun load(networkEid: String, messageEid: String) =
        postAction(EventItemAction.LoadData(networkEid, messageEid, AUDIENCE_SIZE))

    /**
     * Posts the user's chosen response for the event.
     */
    fun respond(networkEid: String, eventEid: String, response: HasEventModel.EventResponse) =
        postAction(EventAction.ChangeEventStatus(networkEid, eventEid, response))

    private companion object {
        /** How many of the audience come with the event. */
        const val AUDIENCE_SIZE = 10
    }
}

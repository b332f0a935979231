/*
 * Turns recipient-list actions for a message into one stream of results. Actions move to the IO
 * scheduler and are split by type. LoadData observes the recipients the repository holds for the
 * message. LoadMore runs the paging use case and reports loading progress and whether more
 * recipients exist. Both branches are merged, so stored-list updates and paging status interleave
 * in the output.
 */
package com.vallelix.viewmodel.recipeints

import javax.inject.Inject
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.TimerScheduler
import com.vallelix.storage.repository.RecipientsRepository
import com.vallelix.usecase.GetMessageRecipientsUseCase
import com.vallelix.viewmodel.recipeints.MessageRecipientsListAction.LoadData
import com.vallelix.viewmodel.recipeints.MessageRecipientsListAction.LoadMore
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import java.util.concurrent.TimeUnit

class MessageRecipientsListInteractor @Inject constructor(
    private val getMessageRecipientsUseCase: GetMessageRecipientsUseCase,
    private val recipientsRepository: RecipientsRepository,
    @TimerScheduler private val timerScheduler: Scheduler,
    @IoScheduler private val ioScheduler: Scheduler,
) : Interactor<MessageRecipientsListAction, MessageRecipientsListResult> {

    /**
     * switchMap drops the previous repository subscription when a new LoadData arrives, so only
     * the latest message is observed. distinctUntilChanged skips an ItemsLoaded equal to the
     * previous one, and the data class compares the list contents.
     */
    private val subscribeToDataProcessor = ObservableTransformer<LoadData, MessageRecipientsListResult> { actions ->
        actions
            .switchMap {
                recipientsRepository.observeRecipeintsByMessage(it.messageEid)
            }
            .map<MessageRecipientsListResult> { MessageRecipientsListResult.ItemsLoaded(it) }
            .distinctUntilChanged()
    }

    private val loadMoreProcessor = ObservableTransformer<LoadMore, MessageRecipientsListResult> { actions ->
        actions.switchMap {
            // Each request emits LoadingStarted, then HasMoreChanged from the use case, then
            // LoadingFinished 200 ms later on the timer scheduler. An error emits Error in place
            // of the rest, including LoadingFinished. Because the error is caught inside
            // switchMap, later LoadMore actions still run, and a newer LoadMore cancels this
            // sequence.
            getMessageRecipientsUseCase.execute(it.networkEid, it.messageEid, it.offset)
                .map<MessageRecipientsListResult> { hasMore -> MessageRecipientsListResult.HasMoreChanged(hasMore) }
                .toObservable()
                .startWithItem(MessageRecipientsListResult.LoadingStarted)
                .concatWith(
                    Observable
                        .just(MessageRecipientsListResult.LoadingFinished)
                        .delay(200, TimeUnit.MILLISECONDS, timerScheduler)
                )
                .onErrorReturn(MessageRecipientsListResult::Error)
        }
    }

    override fun actionProcessor(): ObservableTransformer<in MessageRecipientsListAction, out MessageRecipientsListResult> {
        // publish shares one upstream subscription between the two ofType branches, so each action
        // reaches only the branch that matches its type.
        return ObservableTransformer { actions ->
            actions.observeOn(ioScheduler)
                .publish { shared ->
                    Observable.merge(
                        listOf(
                            shared.ofType(MessageRecipientsListAction.LoadMore::class.java).compose(loadMoreProcessor),
                            shared.ofType(LoadData::class.java).compose(subscribeToDataProcessor)
                        )
                    )
                }
        }
    }
}

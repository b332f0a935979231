/*
 * Turns a stream of news-screen actions into a merged stream of results. Actions move to the IO
 * scheduler and are shared once. They are then split by type, each type going to its own
 * processor. Each LoadDataAndRead feeds two processors: one fetches the message and marks it read
 * while reporting loading progress, and the other keeps observing the message (plain or
 * translated) together with feature toggles. Message-detail and HTML-body actions go to their
 * delegates, and AcknowledgeRead runs a completable that yields a result only on failure.
 */
package com.vallelix.viewmodel.news

import javax.inject.Inject
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.NewsModel
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.usecase.AcknowledgeNewsReadUseCase
import com.vallelix.usecase.LoadMessageUseCase
import com.vallelix.usecase.LoadMessageWithTranslationUseCase
import com.vallelix.usecase.MarkMessageReadUseCaseRx
import com.vallelix.util.combineLatestWithPair
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyAction
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyInteractorDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageActionsInteractorDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailAction
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.rx.Result
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler

class NewsInteractor @Inject constructor(
    private val messageRepository: MessageRepository,
    private val loadMessageTranslationUseCase: LoadMessageWithTranslationUseCase,
    private val loadMessageUseCase: LoadMessageUseCase,
    private val markMessageReadUseCase: MarkMessageReadUseCaseRx,
    @IoScheduler private val ioScheduler: Scheduler,
    private val messageActionsInteractorDelegate: MessageActionsInteractorDelegate,
    private val htmlBodyInteractorDelegate: HtmlBodyInteractorDelegate,
    private val featureToggleRepository: FeatureToggleRepository,
    private val acknowledgeNewsReadUseCase: AcknowledgeNewsReadUseCase
) : Interactor<Action, Result> {

    /**
     * distinctUntilChanged drops a repeated action equal to the last one, compared by data-class
     * equality. switchMap stops observing the previous message when a different load arrives.
     * Either branch re-emits LoadingSucceed whenever the message or the combined toggles change.
     */
    private val subscribeToDataProcessor =
        ObservableTransformer<NewsItemAction.LoadDataAndRead, NewsItemResult> { actions ->
            actions.distinctUntilChanged()
                .switchMap { load ->
                    if (load.withTranslation) {
                        // The use case emits a pair. Its first element is cast to NewsModel, and
                        // its optional second element is passed on as a nullable value.
                        loadMessageTranslationUseCase.execute(load.messageEid)
                            .combineLatestWithPair(featureToggleRepository.observeCombinedToggles())
                            .map { (message, toggle) ->
                                NewsItemResult.LoadingSucceed(
                                    message.first as NewsModel,
                                    message.second.toNullable(),
                                    toggle
                                )
                            }
                    } else {
                        // filterSome skips empty repository emissions, so nothing is emitted until
                        // the message exists in storage.
                        messageRepository.observeByEid(load.messageEid)
                            .filterSome()
                            .combineLatestWithPair(featureToggleRepository.observeCombinedToggles())
                            .map { (message, toggle) ->
                                NewsItemResult.LoadingSucceed(
                                    message as NewsModel,
                                    featureToggle = toggle
                                )
                            }
                    }
                }
        }

    /**
     * The emission order is LoadingStarted, then LoadingFinished once the load completes, then the
     * mark-read step. Mark-read errors are swallowed by onErrorComplete, so they never become
     * LoadingFailed. A load error skips LoadingFinished and mark-read and emits LoadingFailed
     * instead. Unlike the observing processor, repeated identical actions trigger a fresh load.
     */
    private val loadDataProcessor =
        ObservableTransformer<NewsItemAction.LoadDataAndRead, NewsItemResult> { actions ->
            actions.switchMap { load ->
                loadMessageUseCase
                    .execute(load.networkEid, load.messageEid, MessageModel.Type.NEWS)
                    .toObservable<NewsItemResult>()
                    .startWithItem(NewsItemResult.LoadingStarted)
                    .concatWith(Observable.just(NewsItemResult.LoadingFinished))
                    .concatWith(markMessageReadUseCase.execute(load.networkEid, load.messageEid, MessageModel.Type.NEWS).onErrorComplete().toObservable())
                    .onErrorReturn(NewsItemResult::LoadingFailed)
            }
        }

    /**
     * switchMap abandons a pending acknowledgement when a newer AcknowledgeRead arrives.
     */
    private val acknowledgeReadProcessor =
        ObservableTransformer<NewsItemAction.AcknowledgeRead, Result> { actions ->
            actions.switchMap { action ->
                asProcessor(acknowledgeNewsReadUseCase.execute(action.networkEid, action.messageEid))
            }
        }

    /**
     * publish gives all five branches one shared upstream subscription. Each action is therefore
     * received once and dispatched to every branch whose type filter matches.
     */
    override fun actionProcessor(): ObservableTransformer<in Action, out Result> =
        ObservableTransformer { actions ->
            actions.observeOn(ioScheduler).publish { shared ->
                Observable.merge(
                    listOf(
                        shared.ofType(NewsItemAction.LoadDataAndRead::class.java)
                            .compose(loadDataProcessor),
                        shared.ofType(NewsItemAction.LoadDataAndRead::class.java)
                            .compose(subscribeToDataProcessor),
                        shared.ofType(MessageDetailAction::class.java)
                            .compose(messageActionsInteractorDelegate.actionProcessor()),
                        shared.ofType(HtmlBodyAction::class.java)
                            .compose(htmlBodyInteractorDelegate.actionProcessor()),
                        shared.ofType(NewsItemAction.AcknowledgeRead::class.java)
                            .compose(acknowledgeReadProcessor)
                    )
                )
            }
        }

    /**
     * The completable emits no items. The result is an empty observable on success, or a single
     * MessageDetailResult.Error holding the throwable on failure.
     */
    private fun asProcessor(completable: Completable): Observable<Result> =
        completable.subscribeOn(ioScheduler)
            .toObservable<Result>()
            .onErrorReturn(MessageDetailResult::Error)
}

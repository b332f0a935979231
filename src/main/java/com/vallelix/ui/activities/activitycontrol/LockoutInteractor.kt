/*
 * Turns the lockout screen's actions into a stream of results for its view model. Actions move to
 * the I/O scheduler and are shared once, then split by type into three processors whose results
 * merge back into one stream. Loading and accepting each wrap their use case call in started and
 * finished results, so the view can track progress.
 */
package com.vallelix.ui.activities.activitycontrol

import com.vallelix.dagger.IoScheduler
import com.vallelix.usecase.AcceptActivityControlStatementUseCase
import com.vallelix.usecase.LoadActivityControlStatementUseCase
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject
import com.vallelix.model.domain.ActivityControlStatementModel

@Suppress("LongMethod")
class LockoutInteractor @Inject constructor(
    private val loadActivityControlStatementUseCase: LoadActivityControlStatementUseCase,
    private val acceptActivityControlStatementUseCase: AcceptActivityControlStatementUseCase,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<LockoutAction, LockoutResult> {

    /**
     * publish shares one subscription to the actions among the three ofType branches. Each action
     * reaches only the processor for its type, and upstream is not subscribed three times.
     */
    override fun actionProcessor() = ObservableTransformer<LockoutAction, LockoutResult> { actions ->
        actions.observeOn(ioScheduler).publish { shared ->
            Observable.merge(
                listOf(
                    shared.ofType(LockoutAction.LoadStatement::class.java).compose(loadStatementProcessor),
                    shared.ofType(LockoutAction.AcceptStatement::class.java).compose(acceptActivityControlStatementProcessor),
                    shared.ofType(LockoutAction.ReadStatement::class.java).compose(readStatementProcessor)
                )
            )
        }
    }

    /**
     * switchMap drops an unfinished load when a new LoadStatement arrives, so only the latest
     * network's statement is shown. Each load emits ContentLoadingStarted, then ContentLoaded or
     * ContentError, then ContentLoadingFinished. The error becomes a value before concatWith, so
     * the finished result still follows a failure.
     */
    private val loadStatementProcessor =
        ObservableTransformer<LockoutAction.LoadStatement, LockoutResult> { actions ->
            actions.switchMap { action ->
                loadActivityControlStatementUseCase.execute(action.networkEid)
                    .map<LockoutResult> { result ->
                        val content = ActivityControlStatementModel(result.name.orEmpty(), requireNotNull(result.url))
                        // A null url makes requireNotNull throw inside map, and that failure is
                        // emitted as ContentError below.
                        LockoutResult.ContentLoaded(content)
                    }
                    .toObservable()
                    .startWithItem(LockoutResult.ContentLoadingStarted)
                    .onErrorResumeNext { error -> Observable.just<LockoutResult>(LockoutResult.ContentError(error)) }
                    .concatWith(Observable.just(LockoutResult.ContentLoadingFinished))
            }
        }

    /**
     * flatMap runs each accept on its own, so a second tap does not cancel the first. The use
     * case's completion becomes StatementAccepted, and a failure becomes Error, framed by the
     * acceptance started and finished results.
     */
    private val acceptActivityControlStatementProcessor =
        ObservableTransformer<LockoutAction.AcceptStatement, LockoutResult> { actions ->
            actions.flatMap { action ->
                acceptActivityControlStatementUseCase.execute(action.networkEid, action.userEid)
                    .toSingleDefault<LockoutResult>(LockoutResult.StatementAccepted)
                    .toObservable()
                    .startWithItem(LockoutResult.StatementAcceptanceLoadingStarted)
                    .onErrorReturn { error -> LockoutResult.Error(error) }
                    .concatWith(Observable.just(LockoutResult.StatementAcceptanceLoadingFinished))
            }
        }

    /**
     * The checkbox state needs no I/O and is mapped straight to StatementRead.
     */
    private val readStatementProcessor =
        ObservableTransformer<LockoutAction.ReadStatement, LockoutResult> { actions ->
            actions.map { LockoutResult.StatementRead(it.isRead) }
        }
}

/*
 * Turns view actions into results on the IO scheduler, splitting one shared action stream by type.
 * Subscribe actions become live DataLoaded results from the announcement repository. LoadData
 * actions run the use case for one page and bracket its result with loading markers. Both branches
 * are merged into a single result stream for the view model.
 */
package com.vallelix.ui.activities.featureannouncements.newfeatures

import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.TimerScheduler
import com.vallelix.storage.repository.FeatureAnnouncementRepository
import com.vallelix.usecase.GetFeatureAnnouncementsUseCase
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class NewFeaturesInteractor @Inject constructor(
    private val getFeatureAnnouncementsUseCase: GetFeatureAnnouncementsUseCase,
    private val announcementsRepository: FeatureAnnouncementRepository,
    @IoScheduler private val ioScheduler: Scheduler,
    @TimerScheduler private val timerScheduler: Scheduler
) : Interactor<NewFeaturesAction, NewFeaturesResult> {

    override fun actionProcessor(): ObservableTransformer<NewFeaturesAction, NewFeaturesResult> {
        // publish subscribes to the upstream actions once and lets both ofType branches share that
        // subscription.
        return ObservableTransformer { actions ->
            actions.observeOn(ioScheduler)
                .publish { shared ->
                    Observable.merge(
                        listOf(
                            shared.ofType(NewFeaturesAction.Subscribe::class.java).compose(subscribeProcessor),
                            shared.ofType(NewFeaturesAction.LoadData::class.java).compose(loadDataProcessor)
                        )
                    )
                }
        }
    }

    /**
     * flatMap keeps every earlier repository stream alive, so each Subscribe action adds another
     * source of DataLoaded results.
     */
    private val subscribeProcessor =
        ObservableTransformer<NewFeaturesAction.Subscribe, NewFeaturesResult> { actions ->
            actions.flatMap { action ->
                announcementsRepository.observeAnnouncements(action.networkEid)
                    .map { newFeatures -> NewFeaturesResult.DataLoaded(newFeatures) }
            }
        }

    /**
     * For each LoadData, results arrive as LoadingStarted, then HasMoreChanged, then
     * LoadingFinished 200 ms later on the timer scheduler. The casts widen the type so the
     * different result subclasses can share one stream. onErrorReturn is inside flatMap, so a
     * failure ends only that load with Error, with no LoadingFinished, while later actions are
     * still processed.
     */
    private val loadDataProcessor = ObservableTransformer<NewFeaturesAction.LoadData, NewFeaturesResult> { actions ->
        actions.flatMap { action ->
            getFeatureAnnouncementsUseCase.execute(action.networkEid, action.offset)
                .map { NewFeaturesResult.HasMoreChanged(it) as NewFeaturesResult }
                .toObservable()
                .startWithItem(NewFeaturesResult.LoadingStarted)
                .concatWith(
                    Observable.just(NewFeaturesResult.LoadingFinished as NewFeaturesResult)
                        .delay(200L, TimeUnit.MILLISECONDS, timerScheduler)
                )
                .onErrorReturn { throwable -> NewFeaturesResult.Error(throwable) }
        }
    }
}

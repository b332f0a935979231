/*
 * Turns feature-announcement screen actions into results, running the work on the IO scheduler.
 * The incoming actions are shared with publish, so the Subscribe and MarkAsRead branches read one
 * upstream subscription and their results are merged into a single stream. Subscribe loads slides,
 * either from the most recent announcement or from one looked up by eid. MarkAsRead marks the
 * newest announcement as read. Failures in either branch become Error results, so later actions
 * are still processed.
 */
package com.vallelix.ui.activities.featureannouncements

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.storage.repository.FeatureAnnouncementRepository
import com.vallelix.usecase.MarkFeatureAnnouncementAsReadUseCase
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class FeatureAnnouncementsInteractor @Inject constructor(
    private val featureAnnouncementRepository: FeatureAnnouncementRepository,
    private val markFeatureAnnouncementAsReadUseCase: MarkFeatureAnnouncementAsReadUseCase,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<FeatureAnnouncementsAction, FeatureAnnouncementsResult> {

    override fun actionProcessor(): ObservableTransformer<in FeatureAnnouncementsAction, out FeatureAnnouncementsResult> =
        ObservableTransformer { actions ->
            actions.observeOn(ioScheduler).publish { shared ->
                Observable.merge(
                    listOf(
                        shared.ofType(FeatureAnnouncementsAction.Subscribe::class.java).compose(subscribeToDataProcessor),
                        shared.ofType(FeatureAnnouncementsAction.MarkAsRead::class.java).compose(markAsReadProcessor)
                    )
                )
            }
        }

    private val subscribeToDataProcessor =
        ObservableTransformer<FeatureAnnouncementsAction.Subscribe, FeatureAnnouncementsResult> { actions ->
            actions.flatMap {
                // A new announcement reads the newest one; otherwise the lookup needs both
                // networkEid and featureEid.
                val source = if (it.isNewAnnouncement) {
                    featureAnnouncementRepository.observeMostRecentAnnouncement().filterSome().map { it.first().slides }
                } else {
                    featureAnnouncementRepository.observeByEid(it.networkEid, requireNotNull(it.featureEid) { "Feature eid must not be null" }).map { it.slides }
                }

                // flatMap keeps every Subscribe's source alive side by side, and each one emits a
                // DataLoaded result per repository emission.
                source
                    .map<FeatureAnnouncementsResult> { FeatureAnnouncementsResult.DataLoaded(it) }
                    .onErrorReturn { FeatureAnnouncementsResult.Error(it) }
            }
        }

    /**
     * take(1) ends the repository observation after the first non-empty list, so each action marks
     * exactly one announcement. On success the completable ends without emitting anything, so only
     * an Error result can appear.
     */
    private val markAsReadProcessor =
        ObservableTransformer<FeatureAnnouncementsAction.MarkAsRead, FeatureAnnouncementsResult> { actions ->
            actions.flatMap { action ->
                featureAnnouncementRepository.observeMostRecentAnnouncement()
                    .filterSome()
                    .filter { it.isNotEmpty() }
                    .map { it.first().eid }
                    .take(1)
                    .flatMapCompletable { featureEid ->
                        markFeatureAnnouncementAsReadUseCase.execute(action.networkEid, featureEid)
                    }.toObservable<FeatureAnnouncementsResult>()
                    .onErrorReturn { FeatureAnnouncementsResult.Error(it) }
            }
        }
}

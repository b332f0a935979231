/*
 * Turns announcement actions into results on the IO scheduler. Actions are shared once and split
 * by type. Subscribe actions observe the repository and map each model to DataLoaded,
 * NoAnnouncement or Error. Dismiss actions call the repository and produce no result of their own.
 * Both branches merge into one result stream.
 */
package com.vallelix.viewmodel.platformannouncement

import javax.inject.Inject
import com.vallelix.dagger.IoScheduler
import com.vallelix.storage.repository.PlatformAnnouncementRepository
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler

class PlatformAnnouncementInteractor @Inject constructor(
    @IoScheduler private val ioScheduler: Scheduler,
    private val platformAnnouncementRepository: PlatformAnnouncementRepository
) : Interactor<PlatformAnnouncementsAction, PlatformAnnouncementsResult> {

    /**
     * switchMap drops the previous repository observation whenever a new, non-equal Subscribe
     * arrives, so only one observation is active at a time.
     */
    private val subscribeToDataProcessor =
        ObservableTransformer<PlatformAnnouncementsAction.Subscribe, PlatformAnnouncementsResult> { actions ->
            actions.distinctUntilChanged()
                .switchMap {
                    // An absent model or one already dismissed maps to NoAnnouncement; an error
                    // becomes an Error result and ends that observation.
                    platformAnnouncementRepository.observe()
                        .map<PlatformAnnouncementsResult> { model ->
                            model.toNullable()?.takeUnless { it.isDismissed }?.let { PlatformAnnouncementsResult.DataLoaded(it) }
                                ?: PlatformAnnouncementsResult.NoAnnouncement
                        }
                        .onErrorReturn { PlatformAnnouncementsResult.Error(it) }
                }
        }

    /**
     * Each dismiss action runs one synchronous repository call on the thread delivering actions.
     */
    private val dismissProcessor =
        ObservableTransformer<PlatformAnnouncementsAction.DismissAnnouncement, PlatformAnnouncementsResult> { actions ->
            actions.flatMapCompletable {
                // Dismissing emits no result of its own; the flow only completes, even when dismiss fails.
                Completable.fromCallable(platformAnnouncementRepository::dismiss)
                    .onErrorComplete()
            }.toObservable()
        }

    override fun actionProcessor(): ObservableTransformer<in PlatformAnnouncementsAction, out PlatformAnnouncementsResult> =
        ObservableTransformer<PlatformAnnouncementsAction, PlatformAnnouncementsResult> {
            // publish subscribes to the upstream once and hands the same actions to both ofType
            // branches.
            it.observeOn(ioScheduler).publish { shared ->
                Observable.merge(
                    listOf(
                        shared.ofType(PlatformAnnouncementsAction.Subscribe::class.java)
                            .compose(subscribeToDataProcessor),
                        shared.ofType(PlatformAnnouncementsAction.DismissAnnouncement::class.java)
                            .compose(dismissProcessor)
                    )
                )
            }
        }
}

/*
 * Turns the featured screen's stream of actions into a stream of results, working on the IO
 * scheduler. The incoming actions are shared once, and ofType routes each action kind to its own
 * transformer. The outputs of all branches are merged into a single result stream. Each LoadData
 * action feeds two branches: one runs a fresh load and reports its progress, and the other keeps
 * observing the repository for that network and group. Download and open-link actions are handled
 * on their own.
 */
package com.vallelix.viewmodel.featured

import javax.inject.Inject
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.TimerScheduler
import com.vallelix.extensions.isValidUri
import com.vallelix.storage.repository.featured.FeaturedRepository
import com.vallelix.usecase.DownloadFileRxUseCase
import com.vallelix.usecase.LoadFeaturedUseCase
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import java.util.concurrent.TimeUnit

class FeaturedInteractor @Inject constructor(
    private val downloadFileRxUseCase: DownloadFileRxUseCase,
    private val featuredRepository: FeaturedRepository,
    private val loadFeaturedUseCase: LoadFeaturedUseCase,
    @IoScheduler private val ioScheduler: Scheduler,
    @TimerScheduler private val timerScheduler: Scheduler,
) : Interactor<FeaturedAction, FeaturedResult> {

    override fun actionProcessor() = ObservableTransformer<FeaturedAction, FeaturedResult> {
        // publish gives all four branches one shared upstream subscription, so each action reaches
        // every branch once.
        it.observeOn(ioScheduler).publish { shared ->
            Observable.merge(
                listOf(
                    shared.ofType(FeaturedAction.LoadData::class.java).compose(loadDataProcessor),
                    shared.ofType(FeaturedAction.LoadData::class.java).compose(subscribeToDataProcessor),
                    shared.ofType(FeaturedAction.DownloadFile::class.java).compose(downloadFileProcessor),
                    shared.ofType(FeaturedAction.OpenLink::class.java).compose(openLinkProcessor)
                )
            )
        }
    }

    private val subscribeToDataProcessor = ObservableTransformer<FeaturedAction.LoadData, FeaturedResult> {
        // An action equal to the previous one does not restart the repository observation; a
        // changed action makes switchMap drop the old observation.
        it.distinctUntilChanged().switchMap { data ->
            featuredRepository.observe(data.network, data.group).map { links ->
                FeaturedResult.LoadingSucceed(links)
            }
        }
    }

    private val loadDataProcessor = ObservableTransformer<FeaturedAction.LoadData, FeaturedResult> {
        // A newer LoadData cancels the load in progress. Emits LoadingStarted, then
        // LoadingFinished 100 ms after the load completes; any error replaces the remaining items
        // with LoadingFailed.
        it.switchMap { data ->
            loadFeaturedUseCase.execute(data.network, data.group).toObservable<FeaturedResult>()
                .startWithItem(FeaturedResult.LoadingStarted)
                .concatWith(
                    Observable.just(FeaturedResult.LoadingFinished)
                        .delay(100, TimeUnit.MILLISECONDS, timerScheduler)
                )
                .onErrorReturn { FeaturedResult.LoadingFailed(it) }
        }
    }

    /**
     * flatMap lets downloads overlap, and each failure becomes FileDownloadFailed without ending
     * the stream.
     */
    private val downloadFileProcessor = ObservableTransformer<FeaturedAction.DownloadFile, FeaturedResult> {
        // Only files with a url can be downloaded
        it.filter { file -> file.url != null }.flatMap { file ->
            downloadFileRxUseCase.execute(
                file.url!!,
                file.fileName,
                file.mimeType,
                file.networkEid
            ).toObservable<FeaturedResult>()
                .onErrorReturn { FeaturedResult.FileDownloadFailed(it) }
        }
    }

    private val openLinkProcessor = ObservableTransformer<FeaturedAction.OpenLink, FeaturedResult> {
        it.map { link ->
            val uri = link.url
            // Invalid URIs are reported as NotValidUrl instead of being dropped.
            if (uri.isValidUri()) {
                FeaturedResult.OpenUrl(uri)
            } else {
                FeaturedResult.NotValidUrl(uri)
            }
        }
    }
}

/*
 * Fetches a network's menu from the API into the menu repository, gated by a throttle, a shared
 * delay and a feature toggle. execute pushes an eid into a subject whose pipeline, built in init,
 * drops bursts, skips networks with a stored menu while the delay runs, then starts processRequest
 * and keeps its disposable so a newer or forced request cancels the older one.
 */
package com.vallelix.usecase

import com.vallelix.api.MenuService
import com.vallelix.api.error.ApiError
import com.vallelix.dagger.IoScheduler
import com.vallelix.extensions.isClientErrors
import com.vallelix.model.domain.toDomainModelList
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.menu.MenuRepository
import com.vallelix.util.Logger
import com.vallelix.util.retryWithDelay

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.concurrent.TimeUnit
import javax.inject.Inject

class FetchAndStoreMenuUseCase @Inject constructor(
    private val menuService: MenuService,
    private val menuRepository: MenuRepository,
    private val featureToggleRepository: FeatureToggleRepository,
    private val requestDelayer: RequestDelayer,
    @param:IoScheduler private val ioScheduler: Scheduler
) {
    /**
     * One timestamp is shared by every eid: while it is in the future, stored menus of any network
     * are not refetched.
     */
    class RequestDelayer @Inject constructor() {
        private var requestDelayedUntil = 0L

        fun isDelayed(): Boolean = System.currentTimeMillis() < requestDelayedUntil

        fun applyDelay(){
            // FETCH_DELAY is 1_000 * 60 * 60 * 3 = 10,800,000 ms, so refetches are blocked for
            // three hours after this call.
            requestDelayedUntil = System.currentTimeMillis() + FETCH_DELAY
        }

        fun clearDelay(){
            requestDelayedUntil = 0L
        }
    }

    private val requestPublishSubject = PublishSubject.create<String>()
    private var requestDisposable: Disposable? = null

    init {
        requestPublishSubject
                .subscribeOn(ioScheduler)
                .observeOn(ioScheduler)
                .throttleFirst(FETCH_THROTTLE, TimeUnit.MILLISECONDS, ioScheduler)
                .map { networkEid ->
                    val menu = menuRepository.getMenu(networkEid)
                    // An empty stored menu lets the eid through even while delayed, so a network
                    // with nothing stored is fetched once it gets past the 300 ms throttle.
                    Triple(networkEid, menu.isEmpty(), requestDelayer.isDelayed())
                }
                .filter { (_, isMenuEmpty, isRequestDelayed) ->
                    isMenuEmpty || isRequestDelayed.not()
                }
                .map { it.first }
                .doOnNext { requestDelayer.applyDelay() }
                .subscribe { networkEid ->
                    requestDisposable?.takeUnless { it.isDisposed }?.dispose()
                    requestDisposable = processRequest(networkEid).subscribe()
                }
    }

    fun execute(networkEid: String, force: Boolean = false) {
        // Forcing cancels the running fetch and clears the delay so the emission passes the
        // filter, though the throttle can still drop it.
        if (force) {
            requestDisposable?.takeUnless { it.isDisposed }?.dispose()
            requestDelayer.clearDelay()
        }
        requestPublishSubject.onNext(networkEid)
    }

    private fun processRequest(networkEid: String): Completable {
        return featureToggleRepository.observeCombinedToggles()
            .map { it.customMenu }
            .flatMapCompletable { isCustomMenuOn ->
                if (isCustomMenuOn) {
                    fetchAndStoreMenu(networkEid)
                } else {
                    Logger.debug(TAG, "execute() ignored: customMenu feature flag is off")
                    Completable.complete()
                }
            }
    }

    private fun fetchAndStoreMenu(networkEid: String): Completable {
        // Each failure is logged and then retried with FETCH_RETRIES and FETCH_RETRIES_DELAY;
        // onErrorComplete turns the last error into completion, so callers never see a failure.
        return menuService.getMenu(networkEid)
            .subscribeOn(ioScheduler)
            .observeOn(ioScheduler)
            .doOnSuccess { menuRepository.save(networkEid, it.toDomainModelList()) }
            .doOnError {
                logError(it)
            }
            .retryWithDelay(maxRetries = FETCH_RETRIES, delayInMillis = FETCH_RETRIES_DELAY)
            .onErrorComplete()
            .ignoreElement()
    }

    private fun logError(e: Throwable) {
        // ApiError client-error codes are reported as warnings; other failures are only
        // debug-logged with their message, or an empty string if there is none.
        if (e is ApiError && e.code.isClientErrors()) {
            Logger.reportWarning(TAG, throwable = e)
        } else {
            Logger.debug(TAG, e.localizedMessage.orEmpty())
        }
    }

    fun observeRequestPublishSubject(): PublishSubject<String> = requestPublishSubject

    companion object {
        private val TAG = FetchAndStoreMenuUseCase::class.java.simpleName
        private const val FETCH_DELAY = 1_000 * 60 * 60 * 3
        private const val FETCH_THROTTLE = 300L
        private const val FETCH_RETRIES = 5
        private const val FETCH_RETRIES_DELAY = 600L
    }
}

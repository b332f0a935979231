/*
 * Opens a custom-menu notification channel per network eid only while the customMenu feature
 * toggle is on. subscribe starts a toggle observation that opens or closes the "custom_menu:<eid>"
 * channel on NotificationBus, and unsubscribe stops the observation and closes the channel. Two
 * concurrent maps keyed by eid hold the toggle Disposable and the registered ChannelListener. Each
 * notification rechecks the toggle and, if it is on, runs FetchAndStoreMenuUseCase for that eid.
 */
package com.vallelix.service

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import com.vallelix.service.NotificationBus.ChannelListener
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.usecase.FetchAndStoreMenuUseCase

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

@Singleton
class CustomMenuService @Inject constructor(
    private val notificationBus: NotificationBus,
    private val featureToggleRepository: FeatureToggleRepository,
    private val fetchAndStoreMenuUseCase: FetchAndStoreMenuUseCase,
    @IoScheduler private val ioScheduler: Scheduler,
) {
    private val channelListenerMap = ConcurrentHashMap<String, ChannelListener>()
    private val flagDisposableMap = ConcurrentHashMap<String, Disposable>()

    fun subscribe(networkEid: String) {
        // put returns any earlier Disposable for this eid, and disposing it means subscribing
        // twice leaves only one toggle observation running.
        flagDisposableMap.put(networkEid, observeCustomMenuFeatureFlag { isCustomMenuFlagOn ->
            if (isCustomMenuFlagOn) {
                subscribeToChannel(networkEid)
            } else {
                unsubscribeFromChannel(networkEid)
            }
        })?.dispose()
    }

    fun unsubscribe(networkEid: String) {
        flagDisposableMap.remove(networkEid)?.dispose()
        unsubscribeFromChannel(networkEid)
    }

    private fun unsubscribeFromChannel(networkEid: String) {
        channelListenerMap[networkEid]?.let { listener ->
            notificationBus.unsubscribe(channelId(networkEid), listener)
            channelListenerMap.remove(networkEid)
        }
    }

    private fun subscribeToChannel(networkEid: String) {
        // Reusing the stored listener means unsubscribeFromChannel later passes the same instance
        // that was registered.
        val listener = channelListenerMap.getOrPut(networkEid) {
            createListener(networkEid)
        }
        notificationBus.subscribe(channelId(networkEid), listener)
    }

    private fun createListener(
        networkEid: String
    ) = object : ChannelListener {
        override fun onNotification(notification: JSONObject) {
            // take(1) reads only the current toggle value, so a notification arriving after the
            // toggle turned off fetches nothing.
            featureToggleRepository.observeCombinedToggles()
                .take(1)
                .observeOn(ioScheduler)
                .map { it.customMenu }
                .subscribe { isCustomMenuFlagOn ->
                    if (isCustomMenuFlagOn) {
                        fetchAndStoreMenuUseCase.execute(networkEid, true)
                    }
                }
        }
    }

    private fun observeCustomMenuFeatureFlag(consumer: Consumer<in Boolean>): Disposable {
        return featureToggleRepository.observeCombinedToggles()
            .observeOn(ioScheduler)
            .map { it.customMenu }
            .distinctUntilChanged()
            .subscribe(consumer)
    }

    private fun channelId(networkEid: String): String = "$CHANNEL_PREFIX:$networkEid"
}

private const val CHANNEL_PREFIX = "custom_menu"

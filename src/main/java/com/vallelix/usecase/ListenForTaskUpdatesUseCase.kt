/*
 * Streams task events for an account from the notification bus. init subscribes a per-account
 * channel consumer until its Completable is disposed, then unsubscribes it; observe parses that
 * consumer's messages into TaskEmitterPayload and keeps one event type. Both reach consumers
 * through consumerMap, so repeated lookups for an account reuse the cached consumer.
 */
package com.vallelix.usecase

import com.google.gson.Gson
import com.vallelix.api.emitter.TaskEmitterPayload
import com.vallelix.service.NotificationBusRx
import com.vallelix.util.Logger
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

class ListenForTaskUpdatesUseCase @Inject constructor(
    private val notificationBus: NotificationBusRx,
    private val gson: Gson
) {

    private val consumerMap = ConcurrentHashMap<String, NotificationBusRx.ChannelConsumer>()

    fun init(accountId: String): Completable =
        Completable.using(
            { notificationBus },
            { rx ->
                Completable.defer {
                    rx.subscribe(getConsumerForAccountId(accountId))
                    // never() keeps the Completable from finishing, so the subscription lasts
                    // until disposal runs the unsubscribe in the cleanup lambda.
                    Completable.never()
                }
            },
            { rx -> rx.unsubscribe(getConsumerForAccountId(accountId)) }
        )


    fun observe(
        accountId: String,
        tasksEmitterEvent: TaskEmitterPayload.EventType
    ): Observable<TaskEmitterPayload> {
        return notificationBus
            .observe(getConsumerForAccountId(accountId))
            .map { gson.fromJson(it.second.toString(), TaskEmitterPayload::class.java)}
            .filter { it.event == tasksEmitterEvent }
            .doOnError { Logger.debug(TAG, "Error while listening tasks:$accountId") }
            .retry()
    }

    private fun getConsumerForAccountId(accountId: String): NotificationBusRx.ChannelConsumer {
        val channel = "tasks:$accountId"
        if (!consumerMap.containsKey(accountId)) {
            consumerMap[accountId] = NotificationBusRx.ChannelConsumer(channel)
        }
        return consumerMap[accountId]!!
    }

    companion object {
        private val TAG = ListenForTaskUpdatesUseCase::class.java.simpleName
    }

}

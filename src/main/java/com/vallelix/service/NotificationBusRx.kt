/*
 * Adapts NotificationBus to RxJava. Each ChannelConsumer gets one bus listener, cached by consumer
 * id, which pushes (channel, data) pairs into a shared PublishSubject; observe filters that stream
 * by channel. A PublishSubject does not replay, so observe must be subscribed before messages
 * arrive.
 */
package com.vallelix.service

import javax.inject.Inject
import javax.inject.Singleton
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

@Singleton
class NotificationBusRx @Inject constructor(private val notificationBus: NotificationBus) {
    private val listenersMap = ConcurrentHashMap<Long, NotificationBus.ChannelListener>()
    private val emitterPublishSubject = PublishSubject.create<Pair<String, JSONObject>>()

    fun subscribe(consumer: ChannelConsumer) {
        // Reusing the cached listener on a repeated subscribe lets NotificationBus skip it as a
        // duplicate.
        listenersMap.getOrPut(consumer.consumerId) {
            object : NotificationBus.ChannelListener {
                override fun onNotification(data: JSONObject) {
                    emitterPublishSubject.onNext(Pair(consumer.channel, data))
                }
            }
        }.let {
            notificationBus.subscribe(consumer.channel, it)
        }
    }

    fun unsubscribe(consumer: ChannelConsumer) {
        listenersMap[consumer.consumerId]?.let {
            notificationBus.unsubscribe(consumer.channel, it)
        }
    }

    /**
     * Filters by channel only, so an observer also receives messages forwarded for other consumers
     * on the same channel.
     */
    fun observe(consumer: ChannelConsumer): Observable<Pair<String, JSONObject>> {
        return emitterPublishSubject.filter {
            it.first == consumer.channel
        }
    }

    class ChannelConsumer(val channel: String) {
        /**
         * Ids start at 1 and come from one shared AtomicLong, so each consumer in the process gets
         * a distinct id.
         */
        val consumerId = getNextId()

        companion object {
            private val nextConsumerId = AtomicLong(1)

            fun getNextId(): Long {
                return nextConsumerId.getAndIncrement()
            }
        }
    }
}

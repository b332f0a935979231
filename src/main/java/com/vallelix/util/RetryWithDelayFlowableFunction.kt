/*
 * Supplies retry delays for an RxJava Flowable. Each upstream error maps to a timer whose delay
 * grows by exponentialBackoff, until maxRetries is used up and the error is emitted instead.
 * retryCount lives in the instance and is never reset.
 */
package com.vallelix.util

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.TimeUnit

internal class RetryWithDelayFlowableFunction(
    private val maxRetries: Int,
    private val delayInMillis: Long,
    private val exponentialBackoff: Double = 3.0,
) : Function<Flowable<out Throwable>, Flowable<*>> {

    private var retryCount = 0

    override fun apply(attempts: Flowable<out Throwable>): Flowable<Long> {
        // With delayInMillis 100, backoff 3.0 and maxRetries 2, the waits are 300 and 900 ms, and
        // the third error passes through.
        return attempts.flatMap<Long> { e ->
            if (retryCount++ < maxRetries) {
                // When this Flowable emits, the original source will be retried
                Flowable.timer(
                    delayInMillis * Math.pow(exponentialBackoff, retryCount.toDouble()).toLong(),
                    TimeUnit.MILLISECONDS
                )
            } else Flowable.error<Long>(e)
        }
    }
}

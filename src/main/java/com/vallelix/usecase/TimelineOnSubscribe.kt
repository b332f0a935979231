/*
 * Holds one timeline request's parameters. On each subscription it enqueues the Retrofit call with
 * a TimelineCallback, which reads these same fields back to decide where and how to store the
 * result.
 */
package com.vallelix.usecase

import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.CompletableOnSubscribe
import java.util.Date

class TimelineOnSubscribe(
    val useCase: LoadTimelineUseCase,
    val loadAfterDate: Date?,
    val loadBeforeDate: Date?,
    val networkEid: String,
    val userEid: String?,
    val groupEid: String?,
) : CompletableOnSubscribe {

    override fun subscribe(emitter: CompletableEmitter) {
        useCase.vallelixService
            .getTimeline(networkEid, groupEid, userEid, loadAfterDate, loadBeforeDate)
            .enqueue(TimelineCallback(this, emitter))
    }
}

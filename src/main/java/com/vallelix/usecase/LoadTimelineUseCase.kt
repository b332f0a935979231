/*
 * Builds a lazy Completable that loads one page of timeline messages into the database; no request
 * is sent until it is subscribed, and each subscription sends a new one.
 */
package com.vallelix.usecase

import com.vallelix.api.VallelixService
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Completable
import java.util.Date
import javax.inject.Inject

class LoadTimelineUseCase @Inject constructor(
    val vallelixService: VallelixService,
    val dbHandler: IDBHandler,
) {

    fun execute(networkEid: String, groupEid: String?, userEid: String?, loadAfterDate: Date? = null, loadBeforeDate: Date? = null) =
        Completable.create(
            TimelineOnSubscribe(this, loadAfterDate, loadBeforeDate, networkEid, userEid, groupEid),
        )
}

/*
 * Reads the push channel ID from the shared UAirship instance lazily, each time the returned
 * Single is subscribed.
 */
package com.vallelix.usecase

import com.urbanairship.UAirship
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

class GetDeviceIdUseCase @Inject constructor() {
    fun execute(): Single<String> {
        return Single.fromCallable {
            UAirship.shared().pushManager.channelId
        }
    }
}

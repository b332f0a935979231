package com.vallelix.usecase

import com.vallelix.api.VallelixService
import com.vallelix.usecase.model.TimeZoneRequestBody
import java.util.TimeZone
import javax.inject.Inject

class TimezoneUseCase @Inject constructor(private val api: VallelixService) {
    /** Sends the device's current time zone id (e.g. "Europe/Amsterdam") for the network. */
    fun setTimeZone(networkEid: String, onSuccess: () -> Unit = {}, onError: (Throwable) -> Unit = {}) {
        api.setTimezone(networkEid, TimeZoneRequestBody(TimeZone.getDefault().id)).enqueue({ onSuccess() }, onError)
    }
}

/*
 * Declares Retrofit calls that read and replace a network's default event reminder settings.
 */
package com.vallelix.api

import com.vallelix.api.models.DefaultEventRemindersResponse
import com.vallelix.api.models.SetEventRemindersRequest
import com.vallelix.api.models.SetEventRemindersResponse
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

interface SettingsService {

    /**
     * GET returns the current defaults.
     */
    @GET("networks/{network_eid}/settings/event_reminders/")
    fun getDefaultEventReminderSettings(@Path("network_eid") networkEid: String): Single<DefaultEventRemindersResponse>

    /**
     * PUT sends the same request type that MessageService.setEventReminder uses for a single
     * message.
     */
    @PUT("networks/{network_eid}/settings/event_reminders/")
    fun setDefaultEventReminderSettings(
        @Path("network_eid") networkEid: String,
        @Body request: SetEventRemindersRequest
    ): Single<SetEventRemindersResponse>
}

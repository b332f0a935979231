/*
 * Fetches a message's translation as a Maybe, so a subscriber gets at most one MessageTranslation
 * and may get a completion without one.
 */
package com.vallelix.api

import com.vallelix.model.MessageTranslation
import io.reactivex.rxjava3.core.Maybe
import retrofit2.http.GET
import retrofit2.http.Path

interface TranslationService {

    @GET("networks/{network_eid}/messages/{message_eid}/translation/")
    fun getTranslation(@Path("network_eid") networkEid: String, @Path("message_eid") messageEid: String): Maybe<MessageTranslation>
}

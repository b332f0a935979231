/*
 * Declares Retrofit calls for a network's polls: create or edit one from a PollRequest, load it
 * with author, recipient and answers embedded, end it, lock or unlock it, and cast or withdraw the
 * user's vote.
 */
package com.vallelix.api

import com.vallelix.model.Feedback
import com.vallelix.model.Message
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface PollService {

    /**
     * Takes a PollRequest whose eid and type are null for a new poll; the result is parsed as
     * Feedback.
     */
    @POST("networks/{network_eid}/polls/")
    fun createPoll(@Path("network_eid") networkEid: String, @Body request: PollRequest): Single<Feedback>

    /**
     * The poll eid is in both the path and the request's EID field.
     */
    @PUT("networks/{network_eid}/polls/{poll_eid}/")
    fun editPoll(
        @Path("network_eid") networkEid: String,
        @Path("poll_eid") pollEid: String,
        @Body request: PollRequest
    ): Single<Feedback>

    /**
     * The poll is parsed as a Message, with author, recipient and answers embedded.
     */
    @GET("networks/{network_eid}/polls/{poll_eid}/?embed=author,recipient,answers")
    fun getPoll(@Path("network_eid") networkEid: String, @Path("poll_eid") pollEid: String): Single<Message>

    /**
     * Ends the poll; success gives no body.
     */
    @POST("networks/{network_eid}/polls/{poll_eid}/end/")
    fun end(@Path("network_eid") networkEid: String, @Path("poll_eid") pollEid: String): Completable

    /**
     * POST locks the poll; DELETE on the same path unlocks it.
     */
    @POST("networks/{network_eid}/polls/{poll_eid}/lock/")
    fun lock(@Path("network_eid") networkEid: String, @Path("poll_eid") pollEid: String): Completable

    /**
     * The counterpart of lock.
     */
    @DELETE("networks/{network_eid}/polls/{poll_eid}/lock/")
    fun unlock(@Path("network_eid") networkEid: String, @Path("poll_eid") pollEid: String): Completable

    /**
     * The chosen answer is named in the path.
     */
    @POST("networks/{network_eid}/polls/{poll_eid}/answers/{answer_eid}/vote/")
    fun vote(
        @Path("network_eid") networkEid: String,
        @Path("poll_eid") pollEid: String,
        @Path("answer_eid") answerEid: String
    ): Completable

    /**
     * Takes no answer eid; it removes the vote on the poll as a whole.
     */
    @DELETE("networks/{network_eid}/polls/{poll_eid}/vote/")
    fun unVote(@Path("network_eid") networkEid: String, @Path("poll_eid") pollEid: String): Completable
}

/*
 * Fetches one page of a message's recipients through the Retrofit service, stores them through the
 * recipients repository, and reports whether another page may exist. execute wraps the
 * callback-based call from loadRecipients in a Single, writes the mapped recipients as a side
 * effect, then reduces the page to a Boolean. Callers page by raising offset, and offset 0 is what
 * selects the save call instead of the add call.
 */
package com.vallelix.usecase

import com.vallelix.api.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Message
import com.vallelix.model.RecipientsCollectionResponse
import com.vallelix.model.domain.toModel
import com.vallelix.storage.repository.RecipientsRepository
import com.vallelix.util.tryOnSuccess
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import javax.inject.Inject

class GetMessageRecipientsUseCase @Inject constructor(
    private val api: VallelixService,
    private val recipientsRepository: RecipientsRepository,
    @IoScheduler private val scheduler: Scheduler
) {

    /**
     * Emits true when the page held exactly count recipients: with count 20, a page of 20 gives
     * true and a page of 13 gives false. Results are delivered on the injected IO scheduler.
     */
    fun execute(
        networkEid: String,
        messageEid: String,
        offset: Int = 0,
        count: Int = 20
    ): Single<Boolean> {
        return loadRecipients(networkEid, messageEid, count, offset)
            .doOnSuccess { recipients ->
                if (offset == 0) {
                    recipientsRepository.saveMessageRecipients(
                        messageEid = messageEid,
                        recipients = recipients.map { it.toModel() }
                    )
                } else {
                    recipientsRepository.addMessageRecipients(
                        messageEid = messageEid,
                        recipients = recipients.map { it.toModel() }
                    )
                }
            }
            // A full page means more recipients may follow
            .map { it.size == count }
            .observeOn(scheduler)
    }

    private fun loadRecipients(
        networkEid: String,
        messageEid: String,
        count: Int,
        offset: Int,
    ): Single<List<Message.Recipient>> {
        // Bridges the enqueued Retrofit call into a Single; note that count comes before offset
        // here, the reverse of execute's parameter order.
        return Single.create { emitter ->
            api.getMessageRecipients(networkEid, messageEid, count, offset)
                .enqueue(object : Callback<RecipientsCollectionResponse> {
                    override fun onFailure(call: Call<RecipientsCollectionResponse>, throwable: Throwable) {
                        emitter.tryOnError(throwable)
                    }

                    override fun onResponse(
                        call: Call<RecipientsCollectionResponse>,
                        response: Response<RecipientsCollectionResponse>
                    ) {
                        val responseBody = response.body()
                        // A missing body or a missing embedded list still succeeds, as an empty
                        // page.
                        emitter.tryOnSuccess(responseBody?.embedded?.recipients ?: listOf())
                    }
                })
        }
    }
}

package com.vallelix.usecase

import com.vallelix.api.VallelixService
import com.vallelix.api.error.ApiError
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Feedback
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.GroupRepository
import com.vallelix.util.tryOnComplete
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import javax.inject.Inject

class JoinGroupUseCaseRx @Inject constructor(
    internal val groupRepository: GroupRepository,
    internal val dbHandler: IDBHandler,
    internal val api: VallelixService,
    @IoScheduler private val scheduler: Scheduler
) {

    /**
     * The group details are fetched only after the join step completes, and observeOn delivers
     * downstream signals on the IO scheduler.
     */
    fun execute(networkEid: String, groupEid: String): Completable {

        // This observable will wrap the result of the call to join a specific group.
        // When it completes, we also execute another api call to fetch
        // all data about this specific group and save it in the database.
        return Completable.create { emitter ->
            api.joinGroup(networkEid, groupEid).enqueue(object : Callback<Feedback> {
                // Retrofit calls onResponse for any HTTP reply, error status codes included, so
                // all of them count as a successful join.
                override fun onResponse(call: Call<Feedback>, response: Response<Feedback>) {
                    emitter.tryOnComplete()
                }

                override fun onFailure(call: Call<Feedback>, t: Throwable) {
                    // Already being a member is treated as success, so the group fetch still runs.
                    if (t is ApiError && t.code == ApiError.Code.ALREADY_MEMBER) {
                        emitter.tryOnComplete()
                    } else {
                        emitter.tryOnError(t)
                    }
                }
            })
        }.andThen(Completable.create(JoinGroupSubscribe(this, networkEid, groupEid))).observeOn(scheduler)
    }
}

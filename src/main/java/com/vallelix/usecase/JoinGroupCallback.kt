/*
 * Retrofit callback for a Group response: on a response, the group is written through the use
 * case's database handler and, as a model, to its group repository before the emitter completes;
 * on failure the emitter errors with the throwable.
 */
package com.vallelix.usecase

import com.vallelix.model.Group
import com.vallelix.model.domain.toModel
import com.vallelix.util.tryOnComplete
import io.reactivex.rxjava3.core.CompletableEmitter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JoinGroupCallback(private val useCase: JoinGroupUseCaseRx, private val emitter: CompletableEmitter) : Callback<Group> {

    override fun onResponse(call: Call<Group>, response: Response<Group>) {
        useCase.dbHandler.addGroup(response.body())
        val group = response.body()!!.toModel()
        useCase.groupRepository.updateGroup(group)
        emitter.tryOnComplete()
    }

    override fun onFailure(call: Call<Group>, t: Throwable) {
        emitter.tryOnError(t)
    }
}

/*
 * Wraps the synchronous active-user lookup in a Single, emitting the user converted with toModel,
 * or an error when getActiveUser returns null.
 */
package com.vallelix.usecase

import com.vallelix.model.domain.UserModel
import com.vallelix.model.domain.toModel
import com.vallelix.util.tryOnSuccess

import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

class GetActiveUserUseCaseRx @Inject constructor(private val getUserUseCase: GetUserUseCase) {

    fun execute(): Single<UserModel> = Single.create { emitter ->
        getUserUseCase.getActiveUser()?.let { user ->
            emitter.tryOnSuccess(user.toModel())
        }
                ?: emitter.tryOnError(Throwable("no active user founded in userRepository"))
    }
}

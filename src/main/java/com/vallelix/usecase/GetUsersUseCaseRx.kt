/*
 * Fetches users through the inherited getUsersFromApi, converts each returned user to a UserModel
 * with toModel, and emits the converted list as a Single.
 */
package com.vallelix.usecase

import com.vallelix.api.ChatService
import com.vallelix.api.UserService
import com.vallelix.model.domain.UserModel
import com.vallelix.model.domain.toModel
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

class GetUsersUseCaseRx @Inject constructor(usersApi: UserService, chatsApi: ChatService) :
    BaseUsersUseCaseRx(usersApi, chatsApi) {

    fun execute(params: Params): Single<List<UserModel>> =
        getUsersFromApi(params).map { usersResponse ->
            usersResponse.users.map { user -> user.toModel() }
        }
}

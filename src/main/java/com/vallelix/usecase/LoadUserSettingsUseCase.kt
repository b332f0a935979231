/*
 * Fetches the active profile user's settings for a network, stores them through the repository and
 * emits them as a Single. The Retrofit call is enqueued inside Single.create, so its callback
 * resolves the emitter. Subscription and delivery both use the injected IO scheduler.
 */
package com.vallelix.usecase

import com.vallelix.api.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.UserSettings
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.UserSettingsRepository
import com.vallelix.util.tryOnSuccess
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import javax.inject.Inject

class LoadUserSettingsUseCase @Inject constructor(
    val api: VallelixService,
    val dbHandler: IDBHandler,
    private val userSettingsRepository: UserSettingsRepository,
    @IoScheduler private val scheduler: Scheduler,
) {
    fun execute(networkEid: String): Single<UserSettings> =
        Single.create<UserSettings> { emitter ->
            dbHandler.getActiveProfileUser()?.eid?.let { userEid ->
                api.getSettings(networkEid, userEid).enqueue(object : Callback<UserSettings> {
                    override fun onResponse(call: Call<UserSettings>, response: Response<UserSettings>) {
                        response.body()!!.also {
                            // Settings are saved before they are emitted, so subscribers see them
                            // already stored.
                            userSettingsRepository.saveUserSettings(it)
                        }.also { settings ->
                            emitter.tryOnSuccess(settings)
                        }
                    }

                    override fun onFailure(call: Call<UserSettings>, t: Throwable) {
                        emitter.tryOnError(t)
                    }
                })
            } ?: throw IllegalStateException("No user found")
        }
            .subscribeOn(scheduler)
            .observeOn(scheduler)
}

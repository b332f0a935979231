/*
 * Pushes user settings to the server for the active profile user, wrapping a Retrofit callback in
 * a Completable that runs on the IO scheduler.
 */
package com.vallelix.usecase

import com.vallelix.api.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Feedback
import com.vallelix.model.UserSettings
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import javax.inject.Inject

class UpdateUserSettingsUseCase @Inject constructor(
    private val api: VallelixService,
    private val dbHandler: IDBHandler,
    @IoScheduler private val scheduler: Scheduler
) {

    fun execute(networkEid: String, settings: UserSettings) =
        Completable.create { emitter ->
            val user = dbHandler.activeProfileUser
            user?.eid?.let { eid ->
                api.updateSettings(networkEid, eid, settings).enqueue(
                    object : Callback<Feedback> {
                        override fun onFailure(call: Call<Feedback>, t: Throwable) {
                            // tryOnError avoids a global undeliverable-error report when the
                            // subscriber has already disposed.
                            emitter.tryOnError(t)
                        }

                        override fun onResponse(call: Call<Feedback>, response: Response<Feedback>) {
                            if (emitter.isDisposed.not()) emitter.onComplete()
                        }
                    }
                )
            } ?: throw IllegalStateException("No user found")
        }
            .subscribeOn(scheduler)
            .observeOn(scheduler)
}

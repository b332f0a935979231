package com.vallelix.usecase

import com.vallelix.api.VallelixService
import com.vallelix.util.Logger
import com.vallelix.util.SharedStorageUtils
import javax.inject.Inject

/** Tells the server whether the user is online in a network; other users see it as presence. */
class SubmitStatusUseCase @Inject constructor(
    private val api: VallelixService,
    private val sharedStorageUtils: SharedStorageUtils,
) {
    sealed class UserStatus(val value: String) {
        class Online : UserStatus("online")

        /** networkEid: the network left; null means the stored one. */
        class Offline(val networkEid: String? = null) : UserStatus("offline")
    }

    /** Fire-and-forget: callers ignore the result, so a failure is only logged. Without a network nothing is sent. */
    fun execute(status: UserStatus) {
        val networkEid = (status as? UserStatus.Offline)?.networkEid ?: sharedStorageUtils.networkEid ?: return
        api.setPresence(networkEid, status.value).enqueue({}, { Logger.reportWarning(TAG, "Submitting status ${status.value} failed", it) })
    }

    private companion object {
        const val TAG = "SubmitStatusUseCase"
    }
}

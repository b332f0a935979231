/*
 * Reads and changes the current user's do-not-disturb state through UserRepository and reports
 * results through callbacks rather than return values. Both setters first require a current user
 * id. Every failure path hands the error callback a Dnd to show, taken from storage or defaulted.
 * Setting a schedule goes through TimezoneUseCase first, and ScheduleTimezoneCallback carries the
 * request on from there. getScheduleMessageText turns a Dnd into a status string.
 */
package com.vallelix.usecase

import com.vallelix.api.models.DndRequestBody
import com.vallelix.extensions.format
import com.vallelix.model.Dnd
import com.vallelix.storage.repository.user.UserRepository
import org.threeten.bp.LocalTime
import javax.inject.Inject

class DndStatusUseCase @Inject constructor(
    internal val userRepository: UserRepository,
    private val stringProvider: StringProvider,
    private val timezoneUseCase: TimezoneUseCase,
) {
    fun setDndStatus(
        networkEid: String,
        dndEnabled: Boolean,
        onSuccess: (Dnd) -> Unit,
        onError: (Throwable, Dnd) -> Unit,
    ) {
        val userEid = userRepository.getCurrentUserId()

        // Without a current user no request is sent, but the caller still receives a Dnd.
        if (userEid == null) {
            onError(Throwable("currentUserId is null"), getDndFromStorageWithFallback())
            return
        }
        val dndRequestBody = DndRequestBody(dndEnabled)
        userRepository.setDndStatus(
            networkEid,
            userEid,
            dndRequestBody,
            SetDndStatusSuccessListener(onSuccess),
            object : UserRepository.ErrorListener {
                override fun onFailure(error: Throwable) = onError(error, getDndFromStorageWithFallback())
            },
        )
    }

    fun setDndSchedule(
        networkEid: String,
        scheduleEnabled: Boolean,
        start: LocalTime,
        end: LocalTime,
        onSuccess: (Dnd) -> Unit,
        onError: (Throwable, Dnd) -> Unit,
    ) {
        val userEid = userRepository.getCurrentUserId()
        if (userEid == null) {
            onError(Throwable("currentUserId is null"), getDndFromStorageWithFallback())
            return
        }

        // The timezone is set before the schedule. ScheduleTimezoneCallback receives every request
        // value, and the lambda below reports a timezone failure with the stored or default Dnd.
        timezoneUseCase.setTimeZone(
            networkEid,
            ScheduleTimezoneCallback(
                useCase = this,
                scheduleEnabled = scheduleEnabled,
                start = start,
                end = end,
                networkEid = networkEid,
                userEid = userEid,
                onSuccess = onSuccess,
                onError = onError,
            ),
            { error ->
                onError(
                    error,
                    userRepository.getCurrentUser()?.dnd ?: Dnd(),
                )
            },
        )
    }

    /**
     * Never returns null; a missing stored Dnd becomes a default Dnd().
     */
    internal fun getDndFromStorageWithFallback() = getDndFromStorage() ?: Dnd()

    fun getDndFromStorage(): Dnd? = userRepository.getCurrentUser()?.dnd

    /**
     * Does nothing when there is no current user.
     */
    private fun setDndToStorage(dnd: Dnd) {
        userRepository.getCurrentUser()?.eid?.let { userRepository.setDndOfActiveUserInStorage(dnd, it) }
    }

    /**
     * Changes only the stored dndEnabled flag, and only when userEid is the current user's and a
     * Dnd is already stored. The other fields are kept by copy, and nothing is sent to the server.
     */
    fun updateDndInStorage(userEid: String, dndEnabled: Boolean) {
        if (userEid == userRepository.getCurrentUser()?.eid) {
            getDndFromStorage()?.let { currentDnd ->
                setDndToStorage(currentDnd.copy(dndEnabled = dndEnabled))
            }
        }
    }

    fun getDndStatusFromApi(
        networkEid: String,
        userEid: String,
        onSuccess: (Dnd) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        userRepository.getDndStatus(networkEid, userEid, GetDndStatusSuccessListener(onSuccess), object : UserRepository.ErrorListener {
            override fun onFailure(error: Throwable) = onError(error)
        })
    }

    /**
     * Chooses among four cases. Active DND with a schedule shows the end time, plain active DND
     * shows the generic on text, a schedule alone shows the start time, and neither shows the off
     * text.
     */
    fun getScheduleMessageText(dnd: Dnd, is24HoursFormat: Boolean): String {
        return when {
            dnd.dndEnabled && dnd.scheduleEnabled -> {
                // An end time later than the device's current time means today; otherwise it means
                // tomorrow. For example, an end of 07:00 checked at 23:00 gives the tomorrow
                // message.
                if (LocalTime.now().isBefore(dnd.end)) {
                    stringProvider.getDndScheduledMessage(true, dnd.end.format(is24HoursFormat))
                } else {
                    stringProvider.getDndScheduledTomorrowMessage(true, dnd.end.format(is24HoursFormat))
                }
            }
            dnd.dndEnabled -> stringProvider.getDndMessage(true)
            dnd.scheduleEnabled -> {
                // Same rule with the start time: a start of 22:00 checked at 09:00 is still today.
                if (LocalTime.now().isBefore(dnd.start)) {
                    stringProvider.getDndScheduledMessage(false, dnd.start.format(is24HoursFormat))
                } else {
                    stringProvider.getDndScheduledTomorrowMessage(false, dnd.start.format(is24HoursFormat))
                }
            }
            else -> stringProvider.getDndMessage(false)
        }
    }
}

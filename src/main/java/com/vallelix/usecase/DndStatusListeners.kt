package com.vallelix.usecase

import com.vallelix.model.Dnd
import com.vallelix.storage.repository.user.UserRepository
import org.threeten.bp.LocalTime

class GetDndStatusSuccessListener(private val callback: (Dnd) -> Unit) : UserRepository.SuccessListener<Dnd> {
    override fun onSuccess(result: Dnd) = callback(result)
}

class SetDndStatusSuccessListener(private val callback: (Dnd) -> Unit) : UserRepository.SuccessListener<Dnd> {
    override fun onSuccess(result: Dnd) = callback(result)
}

/**
 * Runs once the server has the device's time zone, so the schedule's local times mean the same there: then
 * sends the schedule, keeping the stored on/off state.
 */
class ScheduleTimezoneCallback(
    private val useCase: DndStatusUseCase,
    private val scheduleEnabled: Boolean,
    private val start: LocalTime,
    private val end: LocalTime,
    private val networkEid: String,
    private val userEid: String,
    private val onSuccess: (Dnd) -> Unit,
    private val onError: (Throwable, Dnd) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val dnd = useCase.getDndFromStorageWithFallback().copy(scheduleEnabled = scheduleEnabled, start = start, end = end)
        useCase.userRepository.setDndSchedule(
            networkEid, userEid, dnd, SetDndStatusSuccessListener(onSuccess), DndScheduleErrorListener(onError, useCase),
        )
    }
}

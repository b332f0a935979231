/*
 * Adapts a repository failure to the two-argument DND error callback, passing the stored Dnd or a
 * default one.
 */
package com.vallelix.usecase

import com.vallelix.model.Dnd
import com.vallelix.storage.repository.user.UserRepository

internal class DndScheduleErrorListener(
    private val onError: (Throwable, Dnd) -> Unit,
    private val useCase: DndStatusUseCase,
) : UserRepository.ErrorListener {
    override fun onFailure(error: Throwable) = onError(error, useCase.getDndFromStorageWithFallback())
}

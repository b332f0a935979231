package com.vallelix.usecase

import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.ReadableModel
import com.vallelix.storage.repository.message.MessageRepository
import io.reactivex.rxjava3.functions.Predicate
import javax.inject.Inject

class MarkMessageReadUseCase @Inject constructor(private val repository: MessageRepository) {
    /** Fire-and-forget: the stored read flag is set once the server confirms. */
    fun markRead(networkEid: String, messageEid: String) = repository.updateMessageMarkedRead(networkEid, messageEid)
}

/** Passes messages that still need marking: readable ones not read yet. */
fun markMessageReadPredicate() = Predicate<MessageModel> { it !is ReadableModel || !it.isRead }

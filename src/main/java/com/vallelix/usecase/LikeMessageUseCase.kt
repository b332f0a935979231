package com.vallelix.usecase

import com.vallelix.dagger.UiScheduler
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class LikeMessageUseCase @Inject constructor(
    private val likeMessageUseCaseRx: LikeMessageUseCaseRx,
    @UiScheduler private val uiScheduler: Scheduler,
) {

    interface Listener {
        fun onSuccess() = Unit

        /** isLiked: the state the message is back in, the opposite of the one requested. */
        fun onFailure(e: Throwable, isLiked: Boolean)
    }

    /** Likes or unlikes; the stored message changes at once and is rolled back if the server refuses. */
    fun likeMessage(networkEid: String?, messageEid: String?, like: Boolean, listener: Listener) {
        if (networkEid == null || messageEid == null) {
            listener.onFailure(IllegalArgumentException("No message to like"), !like)
            return
        }
        likeMessageUseCaseRx.execute(networkEid, messageEid, like)
            .observeOn(uiScheduler)
            .subscribe(listener::onSuccess) { listener.onFailure(it, !like) }
    }
}

/*
 * Outcomes of loading a poll: loading started or finished, a failure with its cause, or a loaded
 * poll model.
 */
package com.vallelix.viewmodel.polls

import com.vallelix.model.domain.PollModel
import com.vallelix.viewmodel.rx.Result

sealed class PollResult : Result {
    object LoadingStarted : PollResult()
    object LoadingFinished : PollResult()
    data class LoadingFailed(val throwable: Throwable) : PollResult()
    data class LoadingSucceed(val poll: PollModel) : PollResult()
}

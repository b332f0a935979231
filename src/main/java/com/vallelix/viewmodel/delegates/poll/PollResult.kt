/*
 * Poll results; its one result carries the poll returned after voting succeeds.
 */
package com.vallelix.viewmodel.delegates.poll

import com.vallelix.model.domain.PollModel
import com.vallelix.viewmodel.rx.Result

interface PollResult : Result {
    data class VoteSucceeded(val poll: PollModel) : PollResult
}

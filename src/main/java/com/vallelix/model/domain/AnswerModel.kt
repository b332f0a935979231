/*
 * Answer with its vote counts, zero by default, and the user's vote flag.
 */
package com.vallelix.model.domain

data class AnswerModel(
    val eid: String,
    val title: String,
    val numVotes: Int = 0,
    val percentageVotes: Int = 0,
    val hasUserVoted: Boolean = false
)

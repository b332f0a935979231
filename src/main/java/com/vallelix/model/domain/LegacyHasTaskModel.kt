/*
 * Maps a legacy Message's task type, completion state and counts into a task model, delegating
 * shared members to LegacyMessageModel.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

internal class LegacyHasTaskModel(message: Message) : HasTaskModel, MessageModel by LegacyMessageModel(message) {
    /**
     * Any task type not listed below falls back to UNKNOWN.
     */
    override val taskType = when (message.taskType) {
        Message.TaskType.INDIVIDUAL -> HasTaskModel.Type.INDIVIDUAL
        Message.TaskType.SHARED -> HasTaskModel.Type.SHARED
        Message.TaskType.SPLIT -> HasTaskModel.Type.SPLIT
        else -> HasTaskModel.Type.UNKNOWN
    }
    override val isCompleted = message.isCompleted
    override val completedAt = message.completedAt
    /**
     * Null when the completing user is not embedded.
     */
    override val completedBy = message.embedded?.completedBy?.toModel()
    override val numAssignees = message.numAssignees
    override val numCompleted = message.numCompleted
}

/*
 * Holds one task's display state, where both person labels may be null.
 */
package com.vallelix.ui.models

data class TaskUiModel(
    val eid: String,
    val title: String,
    val isCompleted: Boolean,
    val assignedToLabel: String?,
    val completedByLabel: String?,
    val isAssignedToMe: Boolean
)

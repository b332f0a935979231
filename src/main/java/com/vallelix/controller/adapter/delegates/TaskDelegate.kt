/*
 * Binds TaskUiModel items into task rows of a RecyclerView adapter built from delegates.
 * isForViewType selects this delegate, onCreateViewHolder inflates row_task, and bind fills in the
 * title, assignee and completion state. Checkbox toggles and taps on the completed-by label send
 * the task's eid to the two callbacks given to the constructor, which default to no-ops.
 */
package com.vallelix.controller.adapter.delegates

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.vallelix.extensions.inflate
import com.vallelix.extensions.setDrawableColorFilter
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.TaskUiModel
import com.vallelix.util.NetworkColors

import kotlinx.android.synthetic.main.row_task.view.*

import nl.vallelix.socrates.R

class TaskDelegate(
    private val updateTaskStatusClickListener: (String, Boolean) -> Unit = { _, _ -> },
    private val showTaskAssigneesClickListener: (String) -> Unit = {}
) : AdapterDelegate<TaskUiModel, TaskDelegate.ViewHolder> {

    // The row type is keyed by the model class hash, so any other delegate keyed on TaskUiModel
    // would collide with this one.
    override fun getViewType() = TaskUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is TaskUiModel

    override fun onCreateViewHolder(parent: ViewGroup) =
        ViewHolder(parent.inflate(R.layout.row_task))

    override fun onBindViewHolder(item: TaskUiModel, holder: ViewHolder) = holder.bind(item)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Read once, when the holder is created, and reused to tint the checkbox on every bind and
        // every toggle.
        private val toolbarBgColor = NetworkColors.getInstance().toolbarBgColor

        fun bind(task: TaskUiModel) {
            itemView.titleTextView.text = task.title
            itemView.recipientTextView.text = task.assignedToLabel
            // The assignee label is hidden when it is null or empty.
            itemView.recipientTextView.setVisible(!task.assignedToLabel.isNullOrEmpty())
            itemView.completedByTextView.text = task.completedByLabel
            itemView.completedByTextView.setVisible(!task.completedByLabel.isNullOrEmpty())
            itemView.completedByTextView.setOnClickListener { showTaskAssigneesClickListener(task.eid) }

            // Only tasks assigned to the current user can be toggled; all other tasks show their
            // completion state read-only.
            itemView.completedCheckBox.isEnabled = task.isAssignedToMe
            itemView.completedCheckBox.setOnCheckedChangeListener(null) // don't fire changes
            itemView.completedCheckBox.isChecked = task.isCompleted
            itemView.completedCheckBox.setDrawableColorFilter(toolbarBgColor)
            // The listener is attached only after isChecked is set, so setting the state during
            // bind never reaches updateTaskStatus; only a later user toggle does.
            itemView.completedCheckBox.setOnCheckedChangeListener { _, isChecked ->
                updateTaskStatus(task, isChecked)
            }
        }

        private fun updateTaskStatus(task: TaskUiModel, isChecked: Boolean) {
            // The tint is applied again after each toggle, before the callback receives the eid
            // and the new checked state.
            itemView.completedCheckBox.setDrawableColorFilter(toolbarBgColor)
            updateTaskStatusClickListener(task.eid, isChecked)
        }
    }
}

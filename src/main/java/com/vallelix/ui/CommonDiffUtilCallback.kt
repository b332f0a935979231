/*
 * Lets RecyclerView's DiffUtil work out inserts, removals, moves and changes between two lists
 * that may mix several row models; both lists are only read.
 */
package com.vallelix.ui

import androidx.recyclerview.widget.DiffUtil
import com.vallelix.ui.models.FileUiModel
import com.vallelix.ui.models.GroupItemUiModel
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.RecipientItemUiModel
import com.vallelix.ui.models.TaskUiModel
import com.vallelix.ui.models.UserUiModel
import com.vallelix.viewmodel.compose.ComposeAttachmentUiModel

/** Rows are the same item when they are of one class with one key (the eid where there is one); equal rows need no redraw. */
class CommonDiffUtilCallback(private val oldItems: List<Any>, private val newItems: List<Any>) : DiffUtil.Callback() {

    override fun getOldListSize() = oldItems.size

    override fun getNewListSize() = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldItems[oldItemPosition]
        val new = newItems[newItemPosition]
        // Checking the class first keeps rows of two kinds with the same eid, such as a message
        // and a task both keyed x1, from counting as one item.
        return old.javaClass == new.javaClass && key(old) == key(new)
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldItems[oldItemPosition] == newItems[newItemPosition]

    /**
     * An attachment uses its uploadId while it has one, else its eid; a row of any other class is
     * its own key, so it matches only an equal row.
     */
    private fun key(item: Any): Any = when (item) {
        is Message -> item.eid
        is UserUiModel -> item.eid
        is FileUiModel -> item.eid
        is GroupItemUiModel -> item.eid
        is RecipientItemUiModel -> item.eid
        is TaskUiModel -> item.eid
        is ComposeAttachmentUiModel -> item.uploadId ?: item.eid
        else -> item
    }
}

/*
 * Binds a list of users to the shared user row holder. Each User is turned into the row model
 * through the two toModel extensions, and bind also receives the item type and a response status.
 * setItems swaps the list reference and redraws everything, and the listener hears every bound
 * position.
 */
package com.vallelix.controller.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.UserAdapterDelegate
import com.vallelix.model.Message.RsvpStatus
import com.vallelix.model.User
import com.vallelix.model.domain.toModel
import com.vallelix.viewmodel.selectusers.toModel

/** A list of users of one kind; AUDIENCE rows show each user's response (else the one the list is filtered by). */
@Suppress("UNUSED_PARAMETER")
class UserListAdapter(
    context: Context?,
    private val onClick: (User) -> Unit,
    private val itemType: ItemType,
    private val rsvpFilter: RsvpStatus?
) : RecyclerView.Adapter<UserAdapterDelegate.ViewHolder>() {

    enum class ItemType { USERS, SELECTED, MENTIONS, AUDIENCE }

    interface ItemBoundedListener {
        fun onItemBound(position: Int)
    }

    private var users: List<User> = emptyList()
    private var itemBoundListener: ItemBoundedListener? = null

    fun setItems(items: List<User>) {
        users = items
        notifyDataSetChanged()
    }

    fun setItemBoundListener(listener: ItemBoundedListener) {
        itemBoundListener = listener
    }

    override fun getItemCount() = users.size

    /**
     * viewType is ignored, because every row uses the same holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = UserAdapterDelegate.ViewHolder(parent)

    override fun onBindViewHolder(holder: UserAdapterDelegate.ViewHolder, position: Int) {
        val user = users[position]
        val model = user.toModel().toModel(hasName = !user.fullName.isNullOrEmpty(), isSelected = false, isHighlighted = false)
        // A user's own response wins; if there is none, the list's filter is shown, and with
        // neither the status is null.
        holder.bind(model, itemType, user.meta?.rsvp ?: rsvpFilter, { onClick(user) }) {}
        itemBoundListener?.onItemBound(position)
    }
}

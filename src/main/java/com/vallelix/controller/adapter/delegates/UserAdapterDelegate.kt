/*
 * Shows users as rows of a RecyclerView list, with one delegate for each kind of list given by
 * UserListAdapter.ItemType. The delegate claims every UserUiModel item and inflates a row_user
 * ViewHolder. On each bind it passes its item type and click handlers to ViewHolder.bind, which
 * uses the type to decide which parts of the row show and whether the whole row or only its remove
 * button takes taps. setListener can swap the tap handler after the delegate is built.
 */
package com.vallelix.controller.adapter.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vallelix.controller.adapter.UserListAdapter
import com.vallelix.extensions.setVisible
import com.vallelix.model.Message.RsvpStatus
import com.vallelix.ui.models.UserUiModel
import com.vallelix.ui.view.imageView.AvatarWithStatusImageView
import nl.vallelix.socrates.R

/** A user row; SELECTED rows carry a remove button, the others are tapped as a whole. */
class UserAdapterDelegate(
    private val itemType: UserListAdapter.ItemType,
    private var onClick: (UserUiModel) -> Unit = {},
    private val onRemove: (UserUiModel) -> Unit = {}
) : AdapterDelegate<UserUiModel, UserAdapterDelegate.ViewHolder> {

    // Bound rows call onClick through a lambda that reads this field at tap time, so a new
    // listener also applies to rows already on screen.
    fun setListener(listener: (UserUiModel) -> Unit) {
        onClick = listener
    }

    // The view type comes only from the model class, so all of these delegates give the same value
    // whatever their itemType.
    override fun getViewType(): Int = UserUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is UserUiModel

    override fun onCreateViewHolder(parent: ViewGroup) = ViewHolder(parent)

    override fun onBindViewHolder(item: UserUiModel, holder: ViewHolder) =
        holder.bind(item, itemType, null, { onClick(it) }, onRemove)

    class ViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_user, parent, false)) {
        private val avatar: AvatarWithStatusImageView = itemView.findViewById(R.id.userAvatarImageView)
        private val name: TextView = itemView.findViewById(R.id.userNameTextView)
        private val jobTitle: TextView = itemView.findViewById(R.id.userJobTitleTextView)
        private val rsvp: TextView = itemView.findViewById(R.id.userRsvpTextView)
        private val check: View = itemView.findViewById(R.id.userCheckImageView)
        private val remove: View = itemView.findViewById(R.id.userRemoveImageView)

        fun bind(
            user: UserUiModel,
            itemType: UserListAdapter.ItemType,
            rsvpStatus: RsvpStatus?,
            onClick: (UserUiModel) -> Unit,
            onRemove: (UserUiModel) -> Unit
        ) {
            // In a SELECTED row the job title is hidden, the remove button shows and the row
            // itself gets no tap listener.
            val selectedRow = itemType == UserListAdapter.ItemType.SELECTED
            Glide.with(itemView).load(user.avatar).placeholder(R.drawable.icons_user_avatar_placeholder).circleCrop()
                .into(avatar.avatarImage)
            avatar.setBadge(false, user.isExternal)
            user.status?.let { avatar.updatePresenceState(it, user.isDnd) }
            name.text = user.name
            name.setTypeface(null, if (user.isHighlighted) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
            jobTitle.text = user.jobTitle
            // The job title shows only outside SELECTED and MENTIONS lists, and only when it is
            // neither null nor empty.
            jobTitle.setVisible(!selectedRow && itemType != UserListAdapter.ItemType.MENTIONS && !user.jobTitle.isNullOrEmpty())
            rsvp.setVisible(itemType == UserListAdapter.ItemType.AUDIENCE && rsvpStatus != null)
            rsvpStatus?.let { rsvp.setText(rsvpText(it)) }
            // The check mark shows only in USERS lists, and only for users marked as selected.
            check.setVisible(itemType == UserListAdapter.ItemType.USERS && user.isSelected)
            remove.setVisible(selectedRow)
            remove.setOnClickListener { onRemove(user) }
            // Holders are recycled, so passing null clears a row listener left over from an
            // earlier non-selected bind.
            itemView.setOnClickListener(if (selectedRow) null else View.OnClickListener { onClick(user) })
        }

        // The when covers all four RsvpStatus values and returns a string resource id.
        private fun rsvpText(status: RsvpStatus) = when (status) {
            RsvpStatus.YES -> R.string.EVENT_FILTER_PRESENCE_ATTENDING
            RsvpStatus.MAYBE -> R.string.EVENT_FILTER_PRESENCE_MAYBE
            RsvpStatus.NO -> R.string.EVENT_FILTER_PRESENCE_DECLINED
            RsvpStatus.UNSPECIFIED -> R.string.EVENT_FILTER_PRESENCE_NO_RESPONSE
        }
    }
}

/*
 * Renders one group row in a RecyclerView: avatar, name, a member-count subtitle with an optional
 * group-type label, and a trailing control chosen by the model's action. The delegate inflates the
 * row and passes each model to the holder's bind, which stores it so the click listeners set once
 * in init forward whatever item is currently bound. Membership rows show a ViewSwitcher whose icon
 * and tint follow the membership state and whose enabled flag blocks pending members and members
 * who cannot leave.
 */
package com.vallelix.controller.adapter.delegates

import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.api.GlideApp
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.getInflater
import com.vallelix.model.domain.GroupType
import com.vallelix.ui.models.GroupItemUiModel
import com.vallelix.ui.models.MembershipType
import com.vallelix.ui.view.imageView.AvatarImageView
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R.id

class GroupItemDelegate(
    private val groupClickListener: (GroupItemUiModel) -> Unit,
    private val groupMembershipClickListener: (GroupItemUiModel) -> Unit
) : AdapterDelegate<GroupItemUiModel, GroupItemDelegate.ViewHolder> {
    /**
     * Derived from the model class, so any delegate keyed on GroupItemUiModel the same way gets
     * this view type.
     */
    override fun getViewType() = GroupItemUiModel::class.java.hashCode()

    override fun isForViewType(model: Any, position: Int) = model is GroupItemUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = parent.context
            .getInflater()
            .inflate(R.layout.row_group_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(model: GroupItemUiModel, viewHolder: ViewHolder) {
        viewHolder.bind(model)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Assigned only in bind; a click handled before the first bind would throw
         * UninitializedPropertyAccessException.
         */
        lateinit var item: GroupItemUiModel

        init {
            // Listeners are attached once per holder and read item when clicked, so a recycled
            // holder reports the model it was last bound to.
            itemView.setOnClickListener { groupClickListener(item) }
            itemView.findViewById<ViewSwitcher>(id.groupMembershipStatus)
                .setOnClickListener { groupMembershipClickListener(item) }
        }

        fun bind(item: GroupItemUiModel) {
            this.item = item
            // && binds tighter than ||, so this is PENDING_MEMBERSHIP, or MEMBER with canLeave
            // false; MEMBER with canLeave true stays enabled.
            val isDisabled: Boolean = (item.membershipType == MembershipType.PENDING_MEMBERSHIP) ||
                (item.membershipType == MembershipType.MEMBER) && !item.canLeave

            GlideApp.with(itemView)
                .load(item.avatar)
                .placeholder(R.drawable.grey_circle)
                .circleCrop()
                .into(itemView.findViewById<AvatarImageView>(id.groupAvatar).target)

            itemView.findViewById<TextView>(id.groupNameTextView).text = item.name
            itemView.findViewById<TextView>(id.groupDesctiptionTextView)
                .text = generateDescription(item)

            // Every branch sets the visibility of both trailing views because holders are reused,
            // and a view left untouched would keep its state from the previous row.
            when (item.action) {
                GroupItemUiModel.Action.MEMBERSHIP -> {
                    setMembershipIcon(item)
                    itemView.findViewById<ViewSwitcher>(id.groupMembershipStatus).apply {
                        visibility = View.VISIBLE
                        isEnabled = !isDisabled
                        // Child index 1 is shown while a membership request is in progress, index
                        // 0 otherwise.
                        displayedChild = if (item.isRequestInProgress) 1 else 0
                    }
                    itemView.findViewById<ImageView>(id.nextIcon).visibility = View.GONE
                }
                GroupItemUiModel.Action.NEXT -> {
                    itemView.findViewById<ViewSwitcher>(id.groupMembershipStatus).visibility =
                        View.GONE
                    itemView.findViewById<ImageView>(id.nextIcon).visibility = View.VISIBLE
                }
                GroupItemUiModel.Action.NONE -> {
                    itemView.findViewById<ViewSwitcher>(id.groupMembershipStatus).visibility =
                        View.GONE
                    itemView.findViewById<ImageView>(id.nextIcon).visibility = View.GONE
                }
            }
        }

        private fun generateDescription(model: GroupItemUiModel): String {
            // The plural form is picked by membersCount, and the same count fills the format
            // argument.
            val subtitle = itemView.resources.getQuantityString(
                R.plurals.GROUP_SEARCH_CELL_SUBTITLE_TEXT,
                model.membersCount,
                model.membersCount
            )

            // With subtitle S and label L the result is "S - L"; when no label is found, S is
            // returned alone.
            return getGroupTypeLabel(model.groupType)?.let {
                String.format("%s - %s", subtitle, it)
            } ?: subtitle
        }

        /**
         * Any GroupType not listed yields null, which drops the label from the description.
         */
        private fun getGroupTypeLabel(type: GroupType) = when (type) {
            GroupType.PRIVATE -> itemView.resources.getString(R.string.GROUP_TYPE_PRIVATE)
            GroupType.RESTRICTED -> itemView.resources.getString(R.string.GROUP_TYPE_RESTRICTED)
            GroupType.PUBLIC -> itemView.resources.getString(R.string.GROUP_TYPE_PUBLIC)
            GroupType.SECRET -> itemView.resources.getString(R.string.GROUP_TYPE_SECRET)
            else -> null
        }

        private fun setMembershipIcon(model: GroupItemUiModel) {
            val membershipType = model.membershipType
            val drawableId: Int
            // -1 means no tint is applied
            val tintColor: Int
            // Only a MEMBER who can leave gets a tinted checkmark; pending shows the timelapse
            // icon, and every other type shows the plus icon untinted.
            when (membershipType) {
                MembershipType.PENDING_MEMBERSHIP -> {
                    drawableId = R.drawable.icons_timelapse_icon
                    tintColor = -1
                }
                MembershipType.MEMBER -> if (model.canLeave) {
                    drawableId = R.drawable.ic_checkmark
                    tintColor = itemView.context.getColorCompat(R.color.main_toolbar_background)
                } else {
                    drawableId = R.drawable.ic_checkmark
                    tintColor = -1
                }
                else -> {
                    drawableId = R.drawable.plus_icon
                    tintColor = -1
                }
            }
            itemView.findViewById<ImageView>(id.groupMembershipIcon).setImageResource(drawableId)

            // The filter is cleared explicitly so that a reused ImageView does not keep the tint
            // from an earlier binding.
            if (tintColor != -1) {
                itemView.findViewById<ImageView>(id.groupMembershipIcon)
                    .setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
            } else {
                itemView.findViewById<ImageView>(id.groupMembershipIcon).clearColorFilter()
            }
        }
    }
}

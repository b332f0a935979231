/*
 * Binds a single GroupMembershipTileUiModel into a card with an avatar, the group name, a label
 * for the group type and one action button whose taps go to onClick with the model. The button's
 * label and enabled state follow membershipType.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.GroupType
import com.vallelix.ui.models.GroupMembershipTileUiModel
import com.vallelix.ui.models.MembershipType
import nl.vallelix.socrates.R

/** Shown instead of a group's timeline to a non-member: the group and the way to join it. */
class GroupMembershipDelegate(
    private val context: Context,
    private val onClick: (GroupMembershipTileUiModel) -> Unit
) : AdapterDelegate<GroupMembershipTileUiModel, GroupMembershipDelegate.ViewHolder> {

    override fun getViewType(): Int = GroupMembershipTileUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is GroupMembershipTileUiModel

    /**
     * Inflates with the delegate's context rather than the parent's, so the layout takes that
     * context's theme.
     */
    override fun onCreateViewHolder(parent: ViewGroup) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.tile_group_membership, parent, false))

    override fun onBindViewHolder(item: GroupMembershipTileUiModel, holder: ViewHolder) = with(holder) {
        // The grey circle shows while the avatar loads.
        Glide.with(itemView).load(item.avatar).placeholder(R.drawable.grey_circle).circleCrop().into(avatar)
        name.text = item.name
        // Any other group type, or none, sets the text to null instead of keeping a recycled row's
        // text.
        type.text = when (item.groupType) {
            GroupType.PRIVATE -> context.getString(R.string.GROUP_TYPE_PRIVATE)
            GroupType.RESTRICTED -> context.getString(R.string.GROUP_TYPE_RESTRICTED)
            GroupType.PUBLIC -> context.getString(R.string.GROUP_TYPE_PUBLIC)
            GroupType.SECRET -> context.getString(R.string.GROUP_TYPE_SECRET)
            else -> null
        }
        // Members get no label and so no button. For example, PENDING_MEMBERSHIP shows the
        // submitted text on a disabled button.
        val label = when (item.membershipType) {
            MembershipType.JOIN_GROUP -> R.string.GROUP_TIMELINE_MEMBERSHIP_JOIN_ACTION
            MembershipType.REQUEST_MEMBERSHIP -> R.string.GROUP_ACTION_REQUEST_MEMBERSHIP
            MembershipType.PENDING_MEMBERSHIP -> R.string.GROUP_SEARCH_MEMBERSHIP_REQUEST_SUBMITTED_HUD
            MembershipType.MEMBER -> null
        }
        button.setVisible(label != null)
        label?.let { button.setText(it) }
        // A disabled button ignores taps, so onClick is never called while a request is pending.
        button.isEnabled = item.membershipType != MembershipType.PENDING_MEMBERSHIP
        button.setOnClickListener { onClick(item) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView = view.findViewById(R.id.groupMembershipAvatarImageView)
        val name: TextView = view.findViewById(R.id.groupMembershipNameTextView)
        val type: TextView = view.findViewById(R.id.groupMembershipTypeTextView)
        val button: Button = view.findViewById(R.id.groupMembershipButton)
    }
}

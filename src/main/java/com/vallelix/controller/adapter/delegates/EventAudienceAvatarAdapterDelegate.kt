/*
 * Shows one tile in an event's audience strip: either an invitee's circular avatar or a text tile
 * counting further invitees. Both views live in the same inflated layout, and binding sets the
 * visibility of each, so a recycled holder shows the correct view whichever item type it held
 * before. Taps on either view call the single click listener given to the delegate, which receives
 * no item.
 */
package com.vallelix.controller.adapter.delegates

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.api.GlideApp
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.inflater
import com.vallelix.model.domain.HasEventModel
import com.vallelix.ui.models.AudienceItem
import com.vallelix.ui.view.imageView.AvatarImageView
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R.id

class EventAudienceAvatarAdapterDelegate(private val clickListener: () -> Unit) :
    AdapterDelegate<AudienceItem, EventAudienceAvatarAdapterDelegate.AvatarViewHolder> {

    /**
     * Unlike the sibling delegates, the view type comes from this delegate class rather than from
     * the item class; it is one value for both User and Counter items.
     */
    override fun getViewType() = EventAudienceAvatarAdapterDelegate::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is AudienceItem

    override fun onCreateViewHolder(parent: ViewGroup) =
        parent.context.inflater
            .inflate(R.layout.view_event_avatar_tile, parent, false)
            .let { AvatarViewHolder(it) }

    override fun onBindViewHolder(item: AudienceItem, holder: AvatarViewHolder) = holder.onBind(item)

    inner class AvatarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Listeners are attached once per holder and do not depend on the bound item.
            itemView.findViewById<AvatarImageView>(id.invitee_image).setOnClickListener {
                clickListener.invoke()
            }
            itemView.findViewById<TextView>(id.extra_count_text).setOnClickListener {
                clickListener.invoke()
            }
        }

        fun onBind(item: AudienceItem) {
            when (item) {
                is AudienceItem.User -> showUserAvatar(item)
                is AudienceItem.Counter -> showInviteesCount(item)
            }
        }

        private fun showInviteesCount(counter: AudienceItem.Counter) {
            // The count is passed as the format argument of the extra-count string resource.
            val text = itemView.resources
                .getString(R.string.EVENT_AVATAR_LIST_EXTRA_COUNT, counter.count)
            itemView.findViewById<TextView>(id.extra_count_text).visibility = View.VISIBLE
            itemView.findViewById<TextView>(id.extra_count_text).text = text
            itemView.findViewById<AvatarImageView>(id.invitee_image).visibility = View.GONE
        }

        private fun showUserAvatar(user: AudienceItem.User) {
            itemView.findViewById<TextView>(id.extra_count_text).visibility = View.GONE
            itemView.findViewById<AvatarImageView>(id.invitee_image).visibility = View.VISIBLE
            GlideApp.with(itemView)
                .load(user.avatar)
                .placeholder(R.drawable.icons_user_avatar_placeholder)
                .circleCrop()
                .into(itemView.findViewById<AvatarImageView>(id.invitee_image).target)
            // Only attending users show the plain avatar; any other response draws the white_80
            // colour over it with SRC_ATOP. Clearing the filter matters because a recycled holder
            // may still carry it from an earlier non-attending user.
            if (user.status == HasEventModel.EventResponse.ATTEND) {
                itemView.findViewById<AvatarImageView>(id.invitee_image).clearColorFilter()
            } else {
                itemView.findViewById<AvatarImageView>(id.invitee_image).setColorFilter(
                    PorterDuffColorFilter(itemView.context.getColorCompat(R.color.white_80), PorterDuff.Mode.SRC_ATOP)
                )
            }
        }

    }

    companion object {
        const val ACTUAL_TILE_SIZE_DP = 27
    }
}

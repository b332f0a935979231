/*
 * Binds one row of a group notification settings list: the group name, a circular avatar, a status
 * indicator inside a view switcher, and a spacer. Click listeners are attached once in init and
 * read the model from a lateinit field, so bindTo must run before any tap is handled. Tapping the
 * row and tapping the switcher go to two separate callbacks. setNotificationStatus picks the
 * indicator drawable and tint for each status, or flips the switcher to its progress child.
 */
package com.vallelix.ui.fragments.settings.notification.group

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.recyclerview.widget.RecyclerView

import com.vallelix.api.GlideApp
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.GroupType
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.ui.view.imageView.AvatarImageView
import com.vallelix.util.NetworkColors

import nl.vallelix.socrates.R as SocratesR
import nl.vallelix.vallelix.R

class GroupNotificationSettingViewHolder(
    itemView: View,
    groupNotificationActionListener: (GroupNotificationUiModel.GroupNotificationItemUiModel) -> Unit,
    groupNotificationListener: (GroupNotificationUiModel.GroupNotificationItemUiModel) -> Unit
) : RecyclerView.ViewHolder(itemView) {
    /**
     * Holds the model from the latest bindTo; a click before the first bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var groupNotificationUiModel: GroupNotificationUiModel.GroupNotificationItemUiModel

    init {
        // Each listener is set once per holder and reads the field when clicked, so a recycled
        // holder reports the row it is currently bound to.
        itemView.setOnClickListener {
            groupNotificationListener.invoke(groupNotificationUiModel)
        }
        // The switcher has its own click listener, so taps on it reach the action callback and are
        // not passed to the row listener.
        itemView.findViewById<ViewSwitcher>(R.id.groupNotificationViewSwitcher).setOnClickListener {
            groupNotificationActionListener.invoke(groupNotificationUiModel)
        }
    }

    fun bindTo(groupNotificationUiModel: GroupNotificationUiModel.GroupNotificationItemUiModel) {
        this.groupNotificationUiModel = groupNotificationUiModel

        setName(groupNotificationUiModel.name)
        setAvatar(groupNotificationUiModel.avatar)
        setNotificationStatus(groupNotificationUiModel.notificationStatus)

        // The spacer shows only for local department groups outside business-unit search. A
        // LOCAL_DEPARTMENT group in MY_BUSINESS_UNITS_SEARCH gets no spacer.
        itemView.findViewById<Space>(R.id.groupNotificationSpace).setVisible(
            (
                groupNotificationUiModel.groupType == GroupType.LOCAL_DEPARTMENT &&
                    groupNotificationUiModel.groupCollectionType != GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH
                )
        )
    }

    fun setName(name: String) {
        itemView.findViewById<TextView>(R.id.groupNotificationName).text = name
    }

    fun setAvatar(url: String) {
        // The grey circle shows until the image loads, and the result goes into the avatar view's
        // target rather than the view itself.
        GlideApp.with(itemView)
            .load(url)
            .placeholder(SocratesR.drawable.grey_circle)
            .circleCrop()
            .into(itemView.findViewById<AvatarImageView>(R.id.groupNotificationAvatar).target)
    }

    // The view switcher shows the check box as child 0 and the progress bar as child 1.
    fun setNotificationStatus(notificationStatus: GroupNotificationUiModel.NotificationStatus) {
        when (notificationStatus) {
            GroupNotificationUiModel.NotificationStatus.ENABLED -> {
                itemView.findViewById<ImageView>(R.id.groupNotificationIndicator).apply {
                    setImageResource(SocratesR.drawable.ic_checkmark)
                    setColorFilter(NetworkColors.getInstance().toolbarBgColor, PorterDuff.Mode.SRC_ATOP)
                }
                itemView.findViewById<ViewSwitcher>(R.id.groupNotificationViewSwitcher).displayedChild = 0

            }
            GroupNotificationUiModel.NotificationStatus.DISABLED -> {
                itemView.findViewById<ImageView>(R.id.groupNotificationIndicator).apply {
                    setImageResource(SocratesR.drawable.background_notification_checkbox)
                    // The tint is cleared because a recycled view may still carry the tint from an
                    // ENABLED or NEUTRAL bind.
                    clearColorFilter()
                }
                itemView.findViewById<ViewSwitcher>(R.id.groupNotificationViewSwitcher).displayedChild = 0
            }
            GroupNotificationUiModel.NotificationStatus.NEUTRAL -> {
                itemView.findViewById<ImageView>(R.id.groupNotificationIndicator).apply {
                    setImageResource(SocratesR.drawable.ic_checkbox_neutral)
                    setColorFilter(NetworkColors.getInstance().toolbarBgColor, PorterDuff.Mode.SRC_ATOP)
                }
                itemView.findViewById<ViewSwitcher>(R.id.groupNotificationViewSwitcher).displayedChild = 0
            }
            GroupNotificationUiModel.NotificationStatus.IN_PROGRESS -> {
                // The indicator image is left as is, so it keeps the drawable from the previous
                // status while the progress child is shown.
                itemView.findViewById<ViewSwitcher>(R.id.groupNotificationViewSwitcher).displayedChild = 1
            }
        }
    }
}

/*
 * Shows one row of the group notification list: a label and a status indicator inside a view
 * switcher. The click listener is set up once in init and reads the model field only when a click
 * happens, so that field must be assigned first, by bindTo or by a payload bind. setText and
 * setNotificationStatus are also called on their own for partial payload updates.
 */
package com.vallelix.ui.fragments.settings.notification.group

import android.graphics.PorterDuff
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.vallelix.extensions.setVisible
import com.vallelix.ui.fragments.settings.notification.group.GroupNotificationUiModel.GroupNotificationHeaderUiModel
import com.vallelix.util.NetworkColors

import kotlinx.android.synthetic.main.item_settings_group_notification.view.*

import nl.vallelix.socrates.R

class GroupNotificationHeaderViewHolder(
    itemView: View,
    groupNotificationHeaderListener: (GroupNotificationHeaderUiModel) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Reading this before either bind path assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var groupNotificationHeaderUiModel: GroupNotificationHeaderUiModel

    init {
        // Because the model is read at click time, a recycled holder reports the item it currently
        // shows, not the one it was created for.
        itemView.groupNotificationViewSwitcher.setOnClickListener {
            groupNotificationHeaderListener(groupNotificationHeaderUiModel)
        }
    }

    fun bindTo(item: GroupNotificationHeaderUiModel) {
        this.groupNotificationHeaderUiModel = item
        // The header row hides the avatar and spacer views of the shared layout.
        itemView.groupNotificationAvatar.setVisible(false)
        itemView.groupNotificationSpace.setVisible(false)

        setText(item.text)
        setNotificationStatus(item.notificationStatus)
    }

    fun setText(text: String) {
        itemView.groupNotificationName.text = text
    }

    /**
     * Child 0 of the switcher shows the indicator image. ENABLED and NEUTRAL tint it with the
     * network toolbar color. DISABLED clears the tint, so a recycled holder does not keep an
     * earlier filter. IN_PROGRESS only switches to child 1 and leaves the image as it was.
     */
    fun setNotificationStatus(notificationStatus: GroupNotificationUiModel.NotificationStatus) {
        when (notificationStatus) {
            GroupNotificationUiModel.NotificationStatus.ENABLED -> {
                itemView.groupNotificationIndicator.setImageResource(R.drawable.ic_checkmark)
                itemView.groupNotificationIndicator.setColorFilter(NetworkColors.getInstance().toolbarBgColor, PorterDuff.Mode.SRC_ATOP)
                itemView.groupNotificationViewSwitcher.displayedChild = 0
            }
            GroupNotificationUiModel.NotificationStatus.DISABLED -> {
                itemView.groupNotificationIndicator.setImageResource(R.drawable.background_notification_checkbox)
                itemView.groupNotificationIndicator.clearColorFilter()
                itemView.groupNotificationViewSwitcher.displayedChild = 0
            }
            GroupNotificationUiModel.NotificationStatus.NEUTRAL -> {
                itemView.groupNotificationIndicator.setImageResource(R.drawable.ic_checkbox_neutral)
                itemView.groupNotificationIndicator.setColorFilter(NetworkColors.getInstance().toolbarBgColor, PorterDuff.Mode.SRC_ATOP)
                itemView.groupNotificationViewSwitcher.displayedChild = 0
            }
            GroupNotificationUiModel.NotificationStatus.IN_PROGRESS -> {
                itemView.groupNotificationViewSwitcher.displayedChild = 1
            }
            else -> { // do nothing
            }
        }
    }
}

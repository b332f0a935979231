/*
 * Creates and binds the group rows of the notification list, using the same layout as the header
 * row. Both listeners go to the holder. A full bind goes through bindTo. A payload bind reads a
 * Bundle whose keys may include name, avatar and notificationStatus, and updates only those parts.
 */
package com.vallelix.ui.fragments.settings.notification.group

import android.os.Bundle
import android.view.ViewGroup

import com.vallelix.controller.adapter.delegates.AdapterDelegateWithPayload
import com.vallelix.extensions.inflater
import com.vallelix.ui.fragments.settings.notification.group.GroupNotificationUiModel.GroupNotificationItemUiModel

import nl.vallelix.socrates.R

class GroupNotificationSettingDelegate(
    private val groupNotificationActionListener: (GroupNotificationItemUiModel) -> Unit,
    private val groupNotificationListener: (GroupNotificationItemUiModel) -> Unit
) : AdapterDelegateWithPayload<GroupNotificationItemUiModel, GroupNotificationSettingViewHolder> {

    override fun getViewType(): Int = GroupNotificationSettingDelegate::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean {
        return item is GroupNotificationItemUiModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): GroupNotificationSettingViewHolder {
        // The view type below comes from this class's hash code, not the header delegate's.
        val view = parent.context.inflater.inflate(R.layout.item_settings_group_notification, parent, false)
        return GroupNotificationSettingViewHolder(view, groupNotificationActionListener, groupNotificationListener)
    }

    override fun onBindViewHolder(
        item: GroupNotificationItemUiModel,
        holder: GroupNotificationSettingViewHolder,
        payloads: MutableList<Any>
    ) {
        // The model is assigned first, so the listeners receive the updated item after a partial
        // bind.
        holder.groupNotificationUiModel = item
        // Only the first payload is read, and it must be a Bundle. The !! on name and avatar
        // throws if a key is present with a null value. Keys not listed below are skipped.
        val payload = payloads[0] as Bundle
        payload.keySet().forEach {
            when (it) {
                "name" -> holder.setName(payload.getString(it)!!)
                "avatar" -> holder.setAvatar(payload.getString(it)!!)
                "notificationStatus" -> holder.setNotificationStatus(
                    payload.getSerializable(it) as GroupNotificationUiModel.NotificationStatus
                )
            }
        }
    }

    /**
     * This overload is used when there is no payload, and it rebinds every view.
     */
    override fun onBindViewHolder(item: GroupNotificationItemUiModel, holder: GroupNotificationSettingViewHolder) {
        holder.bindTo(item)
    }
}

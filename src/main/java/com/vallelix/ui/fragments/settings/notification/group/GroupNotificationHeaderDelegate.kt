/*
 * Creates and binds the header row of the group notification list. The row is inflated from the
 * layout that group rows also use, and the header listener goes to the holder, which calls it with
 * the current header model when the switcher is clicked. A full bind goes through bindTo. A
 * payload bind changes only the views named by the keys of a Bundle.
 */
package com.vallelix.ui.fragments.settings.notification.group

import android.os.Bundle
import android.view.ViewGroup

import com.vallelix.controller.adapter.delegates.AdapterDelegateWithPayload
import com.vallelix.extensions.inflater
import com.vallelix.ui.fragments.settings.notification.group.GroupNotificationUiModel.GroupNotificationHeaderUiModel

import nl.vallelix.socrates.R

class GroupNotificationHeaderDelegate(
    private val groupNotificationHeaderListener: (GroupNotificationHeaderUiModel) -> Unit
) : AdapterDelegateWithPayload<GroupNotificationHeaderUiModel, GroupNotificationHeaderViewHolder> {

    /**
     * The view type is the hash code of this delegate's class, so every instance of this delegate
     * reports the same type.
     */
    override fun getViewType(): Int = GroupNotificationHeaderDelegate::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean {
        return item is GroupNotificationHeaderUiModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): GroupNotificationHeaderViewHolder {
        val view = parent.context.inflater.inflate(R.layout.item_settings_group_notification, parent, false)
        return GroupNotificationHeaderViewHolder(view, groupNotificationHeaderListener)
    }

    override fun onBindViewHolder(item: GroupNotificationHeaderUiModel, holder: GroupNotificationHeaderViewHolder) {
        holder.bindTo(item)
    }

    /**
     * The model is replaced before the payload is applied, so a later click reports the new item
     * even though only the changed views are redrawn. Unknown keys are ignored.
     */
    override fun onBindViewHolder(
        item: GroupNotificationHeaderUiModel,
        holder: GroupNotificationHeaderViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.groupNotificationHeaderUiModel = item
        // Only the first payload is read, and it must be a Bundle. An empty list throws here.
        val payload = payloads[0] as Bundle
        payload.keySet().forEach {
            when (it) {
                "allText" -> holder.setText(payload.getString(it)!!)
                "notificationStatus" -> holder.setNotificationStatus(
                    payload.getSerializable(it) as GroupNotificationUiModel.NotificationStatus
                )
            }
        }
    }
}

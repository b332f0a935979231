/*
 * Compares two snapshots of the group notification list for DiffUtil. Items are matched by group
 * id and headers by collection type, and an item is never matched with a header. Models that are
 * equal count as unchanged. When they differ, getChangePayload builds a Bundle holding only the
 * changed tracked fields so the bound row can update just those views. If no tracked field
 * changed, it falls back to the default null payload, which causes a full rebind.
 */
package com.vallelix.ui.fragments.settings.notification.group

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil

class GroupNotificationSettingsDiffCallback(
    private val oldItems: List<GroupNotificationUiModel>,
    private val newItems: List<GroupNotificationUiModel>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldItems.size

    override fun getNewListSize() = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]

        return when {
            oldItem is GroupNotificationUiModel.GroupNotificationItemUiModel && newItem is GroupNotificationUiModel.GroupNotificationItemUiModel -> {
                oldItem.groupEid == newItem.groupEid
            }
            oldItem is GroupNotificationUiModel.GroupNotificationHeaderUiModel && newItem is GroupNotificationUiModel.GroupNotificationHeaderUiModel -> {
                // Headers are identified only by collection type, so a list holding two headers of
                // the same type would match both.
                oldItem.groupCollectionType == newItem.groupCollectionType
            }
            else -> false
        }
    }

    /**
     * Relies on the models' equals. If this reports a difference that none of the tracked fields
     * explain, the payload is null and the row is fully rebound.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition] == newItems[newItemPosition]


    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]

        if (oldItem is GroupNotificationUiModel.GroupNotificationItemUiModel && newItem is GroupNotificationUiModel.GroupNotificationItemUiModel) {
            val diffBundle = Bundle()

            // For example, if only the status toggled, the Bundle holds just notificationStatus,
            // and avatar and name are left out.
            if (oldItem.notificationStatus != newItem.notificationStatus) {
                diffBundle.putSerializable("notificationStatus", newItem.notificationStatus)
            }

            if (oldItem.avatar != newItem.avatar) {
                diffBundle.putString("avatar", newItem.avatar)
            }

            if (oldItem.name != newItem.name) {
                diffBundle.putString("name", newItem.name)
            }

            // An empty Bundle means only untracked fields differ, so the default null payload is
            // returned instead of an empty one.
            if (diffBundle.size() == 0) return super.getChangePayload(oldItemPosition, newItemPosition) else return diffBundle
        } else if(oldItem is GroupNotificationUiModel.GroupNotificationHeaderUiModel && newItem is GroupNotificationUiModel.GroupNotificationHeaderUiModel) {
            val diffBundle = Bundle()

            if (oldItem.notificationStatus != newItem.notificationStatus) {
                diffBundle.putSerializable("notificationStatus", newItem.notificationStatus)
            }

            if (oldItem.text != newItem.text) {
                // Header text is stored under the key allText, not text, so whatever reads the
                // payload must use that key.
                diffBundle.putString("allText", newItem.text)
            }

            if (diffBundle.size() == 0) return super.getChangePayload(oldItemPosition, newItemPosition) else return diffBundle
        }

        // Reached only for mixed pairs, which areItemsTheSame already rejects, so DiffUtil
        // normally never asks for their payload.
        return super.getChangePayload(oldItemPosition, newItemPosition)
    }
}

/*
 * Connects notification setting rows to a delegate-based list adapter. It claims every
 * NotificationSettingUiModel item, inflates the item_notification_setting layout and passes the
 * three callbacks to each new view holder, which then does all the binding.
 */
package com.vallelix.ui.activities.settings.notification

import android.view.ViewGroup
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.inflater
import com.vallelix.usecase.model.notification.NotificationSettings
import nl.vallelix.socrates.R

internal class NotificationSettingItemDelegate(
    private val switchListener: (item: NotificationItem, isChecked: Boolean) -> Unit,
    private val clickListener: (type: NotificationSection) -> Unit,
    private val privacyLevelClickListener: (NotificationSettings.PrivacyLevel) -> Unit
) : AdapterDelegate<NotificationSettingUiModel, NotificationSettingItemViewHolder> {

    /**
     * The view type comes from the model class's hash code, so it has to differ from the view
     * types of the other delegates in the same adapter.
     */
    override fun getViewType() = NotificationSettingUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is NotificationSettingUiModel

    override fun onCreateViewHolder(parent: ViewGroup): NotificationSettingItemViewHolder {
        // attachToRoot is false because the RecyclerView attaches the returned view itself.
        val view = parent.context.inflater.inflate(R.layout.item_notification_setting, parent, false)
        return NotificationSettingItemViewHolder(view, switchListener, clickListener, privacyLevelClickListener)
    }

    override fun onBindViewHolder(item: NotificationSettingUiModel, holder: NotificationSettingItemViewHolder) {
        holder.bindTo(item)
    }
}

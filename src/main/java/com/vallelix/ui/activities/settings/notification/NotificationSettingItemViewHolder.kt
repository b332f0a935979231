/*
 * Shows three kinds of notification setting rows in one SettingsItemView and sends user input back
 * through callbacks. bindTo must run before any click or switch change, because both read the item
 * it stores. A row click calls the section or privacy-level callback, depending on the bound kind.
 * A switch change goes to switchListener through onCheckedChanged.
 */
package com.vallelix.ui.activities.settings.notification

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.ui.activities.settings.notification.NotificationSettingUiModel.NotificationItemUiModel
import com.vallelix.ui.activities.settings.notification.NotificationSettingUiModel.NotificationSectionUiModel
import com.vallelix.ui.activities.settings.notification.NotificationSettingUiModel.PrivacyLevelUiModel
import com.vallelix.ui.view.SettingsItemView
import com.vallelix.usecase.model.notification.NotificationSettings
import nl.vallelix.vallelix.R

internal class NotificationSettingItemViewHolder(
    itemView: View,
    private val switchListener: (item: NotificationItem, isChecked: Boolean) -> Unit,
    clickListener: (type: NotificationSection) -> Unit,
    privacyLevelClickListener: (NotificationSettings.PrivacyLevel) -> Unit
) : RecyclerView.ViewHolder(itemView), CompoundButton.OnCheckedChangeListener {

    /**
     * Set by bindTo. Reading it before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var item: NotificationSettingUiModel

    init {
        itemView.setOnClickListener {
            // Copied into a local val so that the type checks below can smart-cast it, which a
            // lateinit var does not allow.
            val currentItem = item
            // A click on a switch row matches neither branch and does nothing here.
            if (currentItem is NotificationSectionUiModel) {
                clickListener(currentItem.type)
            } else if (currentItem is PrivacyLevelUiModel) {
                privacyLevelClickListener(currentItem.level)
            }
        }
    }

    fun bindTo(item: NotificationSettingUiModel) {
        this.item = item

        // Every branch sets the title, subtitle and indicator, so a recycled view does not keep
        // values from the kind of row it showed before.
        if (item is NotificationItemUiModel) {
            itemView.findViewById<SettingsItemView>(R.id.notificationSettingItemView).setTitle(item.text)
            itemView.findViewById<SettingsItemView>(R.id.notificationSettingItemView).setSubtitle(null)
            itemView.findViewById<SettingsItemView>(R.id.notificationSettingItemView).setChecked(item.enabled)
            // The holder itself is the listener, so each change reads whichever item is bound at
            // that moment.
            itemView.findViewById<SettingsItemView>(R.id.notificationSettingItemView)
                .findViewById<Switch>(R.id.itemSettingSwitch).setOnCheckedChangeListener(this)
            itemView.findViewById<SettingsItemView>(R.id.notificationSettingItemView).setIndicator(SettingsItemView.Indicator.SWITCH)
        } else if (item is NotificationSectionUiModel) {
            itemView.findViewById<SettingsItemView>(R.id.notificationSettingItemView).setTitle(item.title)
            itemView.findViewById<SettingsItemView>(R.id.notificationSettingItemView).setSubtitle(item.subTitle)
            itemView.findViewById<SettingsItemView>(R.id.notificationSettingItemView).setIndicator(SettingsItemView.Indicator.ARROW)
        }
        else if (item is PrivacyLevelUiModel) {
            itemView.findViewById<SettingsItemView>(R.id.notificationSettingItemView).setTitle(item.title)
            itemView.findViewById<SettingsItemView>(R.id.notificationSettingItemView).setSubtitle(item.levelText)
            itemView.findViewById<SettingsItemView>(R.id.notificationSettingItemView).setIndicator(SettingsItemView.Indicator.NONE)
        }
    }

    /**
     * Forwards switch state changes of the bound item to the switch listener.
     */
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // The cast requires the bound item to be a NotificationItemUiModel. If any other kind is
        // bound when this is called, it throws ClassCastException.
        val notificationItem = item as NotificationItemUiModel
        switchListener.invoke(notificationItem.item, isChecked)
    }
}

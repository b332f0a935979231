/*
 * Draws every message option row except UNPIN. Each row reuses the unpin row layout, binds its
 * icon, text and click, and hides the layout's secondary text and configure button. The click
 * handler receives the bound item, and iconOf picks the drawable by option type.
 */
package com.vallelix.ui.fragments.options.message

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.inflater
import com.vallelix.extensions.setVisible
import com.vallelix.usecase.OptionType
import nl.vallelix.socrates.R

/** Every option row but UNPIN, which UnpinOptionDelegate draws with its configure button. */
class MessageOptionDelegate(
    private val clickHandler: (MessageOption) -> Unit
) : AdapterDelegate<MessageOption, RecyclerView.ViewHolder> {

    /**
     * The view type comes from this class's hash code and must differ from those of the other
     * delegates in the same adapter, such as UnpinOptionDelegate.
     */
    override fun getViewType() = MessageOptionDelegate::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is MessageOption && item.optionType != OptionType.UNPIN

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(parent.context.inflater.inflate(R.layout.item_message_option_unpin, parent, false)) {}

    override fun onBindViewHolder(item: MessageOption, holder: RecyclerView.ViewHolder) = with(holder.itemView) {
        // The listener is set again on every bind, so a recycled row reports the item it currently
        // shows.
        setOnClickListener { clickHandler(item) }
        findViewById<ImageView>(R.id.messageOptionIcon).setImageResource(iconOf(item.optionType))
        findViewById<TextView>(R.id.messageOptionText).text = item.text
        // The unpin layout shows these two views, so they are hidden on every bind.
        findViewById<TextView>(R.id.messageOptionTextSecondary).setVisible(false)
        findViewById<View>(R.id.messageOptionConfiguration).setVisible(false)
    }

    /**
     * Types not listed here, including any added to OptionType later, fall back to the comment
     * icon.
     */
    private fun iconOf(type: OptionType) = when (type) {
        OptionType.DELETE -> R.drawable.ic_close
        OptionType.EDIT -> R.drawable.ic_menu_edit
        OptionType.EDIT_HISTORY -> R.drawable.icons_timelapse_icon
        OptionType.PIN -> R.drawable.ic_star_regular
        OptionType.LOCK, OptionType.UNLOCK -> R.drawable.ic_lock
        OptionType.NOTIFICATIONS_ON, OptionType.NOTIFICATIONS_OFF -> R.drawable.ic_menu_announcement
        OptionType.UN_VOTE, OptionType.END_POLL -> R.drawable.ic_polls_rounded
        OptionType.CANCEL_EVENT, OptionType.REINSTATE_EVENT -> R.drawable.ic_calendar_alt_regular
        else -> R.drawable.ic_comment
    }
}

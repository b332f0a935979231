/*
 * Adapter delegate that claims MessageOption items whose optionType is UNPIN, inflates the unpin
 * row and passes each bound item to UnpinOptionViewHolder with both click callbacks.
 */
package com.vallelix.ui.fragments.options.message

import android.view.ViewGroup
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.inflater
import com.vallelix.usecase.OptionType
import nl.vallelix.socrates.R

class UnpinOptionDelegate(
    private val clickHandler: (MessageOption) -> Unit,
    private val configureClickHandler: (MessageOption) -> Unit
) : AdapterDelegate<MessageOption, UnpinOptionViewHolder> {

    /**
     * The view type is the class's hashCode, so every instance of this delegate reports the same
     * type.
     */
    override fun getViewType() = UnpinOptionDelegate::class.java.hashCode()

    override fun isForViewType(item: Any, pos: Int) = item is MessageOption && item.optionType == OptionType.UNPIN

    override fun onCreateViewHolder(parent: ViewGroup): UnpinOptionViewHolder {
        val inflated = parent.context.inflater.inflate(R.layout.item_message_option_unpin, parent, false)
        return UnpinOptionViewHolder(inflated, clickHandler, configureClickHandler)
    }

    override fun onBindViewHolder(item: MessageOption, holder: UnpinOptionViewHolder) {
        holder.bindTo(item)
    }
}

/*
 * Row view for the unpin option. The container click and the configuration-icon click each pass
 * the bound MessageOption to their own callback. bindTo sets the icon, the main text and an
 * optional secondary line, then tints the configuration icon with the toolbar background colour.
 */
package com.vallelix.ui.fragments.options.message

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.extensions.ViewUtils
import com.vallelix.util.NetworkColors
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R.id

class UnpinOptionViewHolder(
    itemView: View, clickHandler: (MessageOption) -> Unit,
    configureClickHandler: (MessageOption) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    /**
     * bindTo must run before any click is handled, because both listeners read this lateinit
     * field.
     */
    private lateinit var messageOption: MessageOption

    /**
     * Listeners are set once per holder and read the field when clicked, so they act on whichever
     * option was bound last.
     */
    init {
        itemView.findViewById<LinearLayout>(id.unpinOptionContainer).setOnClickListener {
            clickHandler.invoke(messageOption)
        }

        itemView.findViewById<ImageView>(id.messageOptionConfiguration).setOnClickListener {
            configureClickHandler.invoke(messageOption)
        }
    }

    fun bindTo(messageOption: MessageOption) {
        this.messageOption = messageOption

        itemView.findViewById<ImageView>(id.messageOptionIcon).apply {
            setImageResource(R.drawable.ic_thumbtack_slash)
        }

        itemView.findViewById<TextView>(id.messageOptionText).apply {
            text = messageOption.text
        }

        itemView.apply {
            // The else branch shows the line again, because a reused row may still be hidden from
            // an earlier bind.
            if (messageOption.textSecondary == null) {
                ViewUtils.setVisible(findViewById<TextView>(R.id.messageOptionTextSecondary), false)
            } else {
                findViewById<TextView>(R.id.messageOptionTextSecondary).apply {
                    text = messageOption.textSecondary
                }
                ViewUtils.setVisible(findViewById<TextView>(R.id.messageOptionTextSecondary), true)
            }
        }

        itemView.findViewById<ImageView>(id.messageOptionConfiguration).apply {
           imageTintList = ColorStateList.valueOf(NetworkColors.getInstance().toolbarBgColor)
        }
    }
}

/*
 * Shows each entry of holders as a row with its name, an optional parent name, and either a
 * circular remote icon or an icon-font glyph; a tap hands the entry to the activity's
 * selectRecipient. Rows whose type is in LEVELS also show a next arrow. Each bind sets both the
 * shown and the hidden state of every view, because recycled holders keep the previous row's
 * state.
 */
package com.vallelix.controller.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vallelix.controller.recipient.RecipientViewHolder
import com.vallelix.extensions.setVisible
import com.vallelix.ui.activities.SelectRecipientActivity
import com.vallelix.util.TypefaceUtils
import nl.vallelix.socrates.R

/** The recipient picker's rows; a tap selects the row (or opens its level) in the activity. */
class RecipientAdapter(
    private val activity: SelectRecipientActivity,
    private val holders: List<RecipientViewHolder>
) : RecyclerView.Adapter<RecipientAdapter.ViewHolder>() {

    override fun getItemCount() = holders.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_recipient, parent, false))

    /**
     * Inside with(holder), parent is the holder's parent-name TextView, not the RecyclerView that
     * contains the row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = with(holder) {
        val recipient = holders[position]
        name.text = recipient.name
        parent.text = recipient.parentName
        parent.setVisible(!recipient.parentName.isNullOrEmpty())
        // The glyph shows only when there is no icon URL, so the image and the glyph never appear
        // together.
        iconText.setVisible(recipient.iconUrl == null)
        iconText.text = recipient.iconText
        if (recipient.iconUrl != null) {
            Glide.with(itemView).load(recipient.iconUrl).circleCrop().into(icon)
        } else {
            // Clearing cancels any load still running for this view and drops the previous row's
            // image.
            Glide.with(itemView).clear(icon)
        }
        next.setVisible(recipient.type in LEVELS)
        itemView.setOnClickListener { activity.selectRecipient(recipient) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.recipientIconImageView)
        val iconText: TextView = view.findViewById<TextView>(R.id.recipientIconTextView).apply {
            // Set once per holder, so each bind only changes the glyph text.
            typeface = TypefaceUtils.getTypefaceAwesome(view.context)
        }
        val name: TextView = view.findViewById(R.id.recipientNameTextView)
        val parent: TextView = view.findViewById(R.id.recipientParentTextView)
        val next: View = view.findViewById(R.id.recipientNextImageView)
    }

    private companion object {
        /** Rows that open a level of groups instead of being the recipient. */
        val LEVELS = setOf(
            RecipientViewHolder.Type.BUSINESS_UNITS_PARENT,
            RecipientViewHolder.Type.DEPARTMENTS_PARENT,
            RecipientViewHolder.Type.GROUPS_PARENT,
            RecipientViewHolder.Type.BUSINESS_UNIT,
        )
    }
}

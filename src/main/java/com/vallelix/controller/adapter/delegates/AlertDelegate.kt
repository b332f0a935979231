/*
 * Binds Alert items in a delegating adapter: the row loads the acting user's avatar, sets its text
 * from the injected format function and reports taps through onClick.
 */
package com.vallelix.controller.adapter.delegates

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vallelix.extensions.inflate
import com.vallelix.model.Alert
import kotlinx.android.synthetic.main.row_alert.view.*
import nl.vallelix.socrates.R

/** An alert row: the avatar of who acted and the alert's text; a tap hands the alert on. */
class AlertDelegate(
    private val format: (Alert) -> CharSequence,
    private val onClick: (Alert) -> Unit
) : AdapterDelegate<Alert, AlertDelegate.ViewHolder> {

    /**
     * The Alert class's hash code serves as the view type, so it must differ from every other
     * delegate's view type in the same adapter.
     */
    override fun getViewType() = Alert::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is Alert

    override fun onCreateViewHolder(parent: ViewGroup) = ViewHolder(parent.inflate(R.layout.row_alert))

    override fun onBindViewHolder(item: Alert, holder: ViewHolder) = holder.bind(item)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(alert: Alert) {
            // The first originator wins over the author; if both are missing, the avatar load gets
            // a null URL.
            val actor = alert.embedded?.originators?.firstOrNull() ?: alert.author
            Glide.with(itemView).load(actor?.avatarThumbnailUrl).placeholder(R.drawable.icons_user_avatar_placeholder).circleCrop()
                .into(itemView.alertAvatarImageView)
            itemView.alertTextView.text = format(alert)
            itemView.setOnClickListener { onClick(alert) }
        }
    }
}

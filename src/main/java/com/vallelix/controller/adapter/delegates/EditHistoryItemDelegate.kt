/*
 * Renders one version from a message's edit history as a RecyclerView row. The delegate claims
 * EditHistoryUiModel items and inflates the row layout. Each ViewHolder builds four renderers over
 * its item view once; bind then hands the model to every renderer, shows the edited overlay on all
 * but the latest version, and fills the timestamp line with a posted-on or edited-on text. Link
 * colour and timestamp icon visibility are set once at creation because they do not change from
 * item to item.
 */
package com.vallelix.controller.adapter.delegates

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.renderers.AttachmentRenderer
import com.vallelix.controller.adapter.delegates.renderers.BodyRenderer
import com.vallelix.controller.adapter.delegates.renderers.TileHeaderRenderer
import com.vallelix.controller.adapter.delegates.renderers.UserAuthorAvatarRenderer
import com.vallelix.extensions.inflater
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.EditHistoryUiModel
import com.vallelix.util.DateUtil
import com.vallelix.util.NetworkColors
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R.id

class EditHistoryItemDelegate : AdapterDelegate<EditHistoryUiModel, EditHistoryItemDelegate.ViewHolder> {
    override fun getViewType(): Int = EditHistoryUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is EditHistoryUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = parent.context.inflater.inflate(R.layout.item_edit_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(item: EditHistoryUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tileHeaderRenderer = TileHeaderRenderer<EditHistoryUiModel>(itemView)
        private val avatarRenderer = UserAuthorAvatarRenderer<EditHistoryUiModel>(itemView)
        private val bodyRenderer = BodyRenderer(itemView)
        /**
         * AttachmentRenderer needs a ViewGroup, so the row layout's root must be one or this cast
         * throws when the holder is created.
         */
        private val attachmentRenderer = AttachmentRenderer(itemView as ViewGroup)
        private var item: EditHistoryUiModel? = null

        init {
            itemView.apply {
                val networkColors = NetworkColors.getInstance()

                itemView.findViewById<TextView>(R.id.messageHeaderTextView)
                    .setLinkTextColor(networkColors.defaultPrimaryTextColor)

                itemView.findViewById<ImageView>(R.id.messageTimestampImageView).setVisible(true)
            }
        }

        fun bind(item: EditHistoryUiModel) {
            this.item = item

            bodyRenderer.render(item)
            attachmentRenderer.render(item)

            avatarRenderer.render(item)
            tileHeaderRenderer.render(item)

            // The overlay is shown on every older version and hidden only on the latest one.
            itemView.findViewById<View>(id.editedOverlay).setVisible(!item.isLatest)

            itemView.findViewById<TextView>(id.messageTimestampTextView).text = run {
                // Both strings receive the date and then the time of the same item.date, each from
                // the localized formatters; only the string resource differs between the original
                // post and later edits.
                if (item.isOriginal) itemView.context.getString(
                    R.string.MESSAGE_HISTORY_POSTED_ON,
                    DateUtil.DATE_FORMAT_LOCALIZED.format(item.date),
                    DateUtil.TIME_FORMAT_LOCALIZED.format(item.date)
                ) else itemView.context.getString(
                    R.string.MESSAGE_HISTORY_EDITED_ON,
                    DateUtil.DATE_FORMAT_LOCALIZED.format(item.date),
                    DateUtil.TIME_FORMAT_LOCALIZED.format(item.date)
                )
            }
        }
    }
}

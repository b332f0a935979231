/*
 * Lists files as clickable RecyclerView rows showing a title, an optional description and an icon
 * chosen from the file's MIME type. The delegate passes its listener into each holder, which
 * reports the currently bound file on click; the default listener ignores clicks.
 */
package com.vallelix.controller.adapter.delegates

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.extensions.inflater
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.FileUiModel
import com.vallelix.util.FileUtils
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R.id

class FileDelegate(
    private val listener: (file: FileUiModel) -> Unit = {}
) : AdapterDelegate<FileUiModel, FileDelegate.ViewHolder> {

    override fun getViewType(): Int = FileUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is FileUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(parent.context.inflater.inflate(R.layout.row_item_file_list, parent, false), listener)

    override fun onBindViewHolder(item: FileUiModel, holder: ViewHolder) = holder.bind(item)

    class ViewHolder(itemView: View, listener: (FileUiModel) -> Unit) : RecyclerView.ViewHolder(itemView) {
        // Set by bind before the row is shown; the click listener reads it at tap time, so a
        // recycled holder reports its latest file.
        private lateinit var item: FileUiModel

        init {
            itemView.setOnClickListener { listener(item) }
        }

        fun bind(file: FileUiModel) {
            item = file
            itemView.findViewById<TextView>(id.item_name).text = file.title
            itemView.findViewById<TextView>(id.item_description).text = file.description
            // The description view is shown only when the text is neither null nor empty.
            itemView.findViewById<TextView>(id.item_description).setVisible(!file.description.isNullOrEmpty())
            val fileIcon = FileUtils.getIconForMimeType(file.mimeType)
            itemView.findViewById<ImageView>(id.item_image).setImageResource(fileIcon.smallIconResId)
        }
    }
}

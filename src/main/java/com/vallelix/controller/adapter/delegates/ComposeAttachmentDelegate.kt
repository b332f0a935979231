package com.vallelix.controller.adapter.delegates

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vallelix.extensions.setVisible
import com.vallelix.viewmodel.compose.ComposeAttachmentUiModel
import nl.vallelix.socrates.R

/**
 * An attachment of a draft in the given layout: its preview, an upload spinner and a remove button that calls
 * listener; binder fills whatever else the layout shows.
 */
class ComposeAttachmentDelegate(
    @LayoutRes private val layout: Int,
    private val listener: (ComposeAttachmentUiModel) -> Unit = NoOpComposeAttachmentListener,
    private val binder: (View, ComposeAttachmentUiModel) -> Unit = NoOpComposeAttachmentBinder
) : AdapterDelegate<ComposeAttachmentUiModel, ComposeAttachmentDelegate.ViewHolder> {

    override fun getViewType(): Int = layout

    override fun isForViewType(item: Any, position: Int) = item is ComposeAttachmentUiModel

    override fun onCreateViewHolder(parent: ViewGroup) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))

    override fun onBindViewHolder(item: ComposeAttachmentUiModel, holder: ViewHolder) {
        holder.itemView.findViewById<View>(R.id.itemProgressBar).setVisible(item.isUploadInProgress)
        item.previewUri?.let { Glide.with(holder.itemView).load(it).centerCrop().into(holder.thumbnail) } ?: run {
            // No preview: a recycled row drops the last one and shows the layout's own image again.
            Glide.with(holder.itemView).clear(holder.thumbnail)
            holder.thumbnail.setImageDrawable(holder.defaultThumbnail)
        }
        holder.itemView.findViewById<View>(R.id.itemRemoveButton).setOnClickListener { listener(item) }
        binder(holder.itemView, item)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.itemThumbnailImageView)
        val defaultThumbnail: Drawable? = thumbnail.drawable
    }
}

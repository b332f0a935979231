/*
 * Shows an ImageSource in an ImageView: a local drawable is set directly, and a remote url goes
 * through Glide with a grey circle placeholder and a circle crop.
 */
package com.vallelix.ui.globalsearch.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.vallelix.ui.globalsearch.SearchItemUiModel
import nl.vallelix.socrates.R

/** Local images are set directly, remote ones load round through Glide. */
internal fun ImageView.loadSearchImage(image: SearchItemUiModel.ImageSource) {
    when (image) {
        is SearchItemUiModel.ImageSource.Local -> {
            // Clears any pending Glide request on this recycled view, so a late remote load cannot
            // replace the local image.
            Glide.with(this).clear(this)
            setImageResource(image.resId)
        }
        is SearchItemUiModel.ImageSource.Api -> Glide.with(this)
            .load(image.url)
            .placeholder(R.drawable.grey_circle)
            .circleCrop()
            .into(this)
    }
}

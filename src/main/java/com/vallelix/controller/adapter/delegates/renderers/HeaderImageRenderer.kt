/*
 * Loads the header image URL into the header image view with Glide, passing a null URL on to Glide
 * unchanged.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.ImageView
import com.vallelix.api.GlideApp
import nl.vallelix.vallelix.R

class HeaderImageRenderer(private val layout: View) : Rendererer<String?> {

    override fun render(headerUrl: String?) {
        GlideApp.with(layout)
            .load(headerUrl)
            .into(layout.findViewById<ImageView>(R.id.headerImageView))
    }
}

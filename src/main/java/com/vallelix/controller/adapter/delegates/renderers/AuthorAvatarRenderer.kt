/*
 * Loads a message author's avatar into the avatar view with Glide, choosing among three images. A
 * failed post takes priority and shows the alert drawable. Otherwise an item with an author id
 * gets its avatar URL cropped to a circle, with a placeholder while loading. An item without one
 * gets only the placeholder and an emptied header text.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import com.vallelix.api.GlideApp
import com.vallelix.ui.models.HasAuthor
import com.vallelix.ui.models.HasAvatar
import com.vallelix.ui.models.HasPostingFailed
import com.vallelix.ui.view.imageView.AvatarImageView
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R as AppR
import android.widget.TextView

class AuthorAvatarRenderer<T>(private val layout: View) : Rendererer<T> where T : HasAvatar, T : HasAuthor {

    override fun render(item: T) {
        // The early return keeps the author branches below from running for a failed post.
        if (item is HasPostingFailed && item.isPostingFailed) {
            GlideApp.with(layout)
                .load(R.drawable.avatar_alert)
                .into(layout.findViewById<AvatarImageView>(AppR.id.messageAvatarImageView).target)
            return
        }

        val authorEid = item.authorEid
        if (authorEid != null) {
            GlideApp.with(layout)
                .load(item.authorAvatar)
                .placeholder(R.drawable.icons_user_avatar_placeholder)
                .circleCrop()
                .into(layout.findViewById<AvatarImageView>(AppR.id.messageAvatarImageView).target)
        } else {
            GlideApp.with(layout)
                .load(R.drawable.icons_user_avatar_placeholder)
                .into(layout.findViewById<AvatarImageView>(AppR.id.messageAvatarImageView).target)

            // Only this branch clears the header text; the other branches leave it as set
            // elsewhere.
            layout.findViewById<TextView>(AppR.id.messageHeaderTextView).text = ""
        }
    }
}

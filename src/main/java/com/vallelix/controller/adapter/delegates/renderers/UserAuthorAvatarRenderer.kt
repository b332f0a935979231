/*
 * Flags the avatar view as external when the item also carries user-author data, then leaves the
 * rest of avatar rendering to AuthorAvatarRenderer.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import com.vallelix.ui.models.HasAuthor
import com.vallelix.ui.models.HasAvatar
import com.vallelix.ui.models.HasUserAuthor
import com.vallelix.ui.view.imageView.AvatarImageView
import nl.vallelix.vallelix.R

class UserAuthorAvatarRenderer<T>(private val layout: View) : Rendererer<T> where T : HasAvatar, T : HasAuthor {
    private val authorAvatarRenderer = AuthorAvatarRenderer<T>(layout)

    override fun render(item: T) {
        // Items without HasUserAuthor leave the external flag as it was last set.
        if (item is HasUserAuthor) {
            layout.findViewById<AvatarImageView>(R.id.messageAvatarImageView).setIsExternalUser(item.isExternalAuthor)
        }
        authorAvatarRenderer.render(item)
    }
}

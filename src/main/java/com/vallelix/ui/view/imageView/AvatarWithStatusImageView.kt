/*
 * Combines an avatar image with a status dot and with admin and external badges, all inflated from
 * view_avatar_with_presence into this frame. Construction first caches the child views. It then
 * reads style attributes that can add a padded border around the avatar and that set the size of
 * the status dot. Callers drive the dot through updatePresenceState, which either tints it via
 * TintedImageView or hides it, and they drive the badges through setBadge.
 */
package com.vallelix.ui.view.imageView

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.vallelix.extensions.setVisible
import com.vallelix.service.Status
import com.vallelix.ui.view.customView.TintedImageView

import nl.vallelix.socrates.R

class AvatarWithStatusImageView : FrameLayout {
    val avatarImage: ImageView
        get() = _avatarImage

    private lateinit var _avatarImage: ImageView
    private lateinit var statusTintedImageView: TintedImageView
    private lateinit var externalIndicator: ImageView
    private lateinit var adminIndicator: ImageView

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs, defStyleAttr)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init(attrs, defStyleAttr, defStyleRes)
    }

    private fun initView() {
        val view = inflate(context, R.layout.view_avatar_with_presence, this)
        _avatarImage = view.findViewById(R.id.avatarImageView)
        statusTintedImageView = view.findViewById(R.id.statusTintedImageView)
        externalIndicator = view.findViewById(R.id.external_user_icon)
        adminIndicator = view.findViewById(R.id.admin_user_icon)
    }

    private fun init(attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) {
        initView()
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.AvatarWithStatusImageView,
            defStyleAttr,
            defStyleRes
        )

        try {
            // These indices address the AvatarWithStatusImageView styleable array. A true value at
            // 1 enables the border, whose padding comes from 0 with a default of 0. Index 2 gives
            // the badge size.
            if (typedArray.getBoolean(1, false)) {
                val padding = typedArray.getDimensionPixelSize(0, 0)
                setAvatarBorder(padding)
            }
            val fallbackSize = context.resources.getDimensionPixelSize(R.dimen.navigation_drawer_status_badge_size)
            val badgeSize = typedArray.getDimensionPixelSize(2, fallbackSize)
            setBadgeSize(badgeSize)
        } finally {
            typedArray.recycle()
        }
    }

    fun updatePresenceState(status: Status, dnd: Boolean) {
        // Do-not-disturb overrides any status; otherwise offline and unknown give no colour, which
        // hides the dot. The when has no else branch, so a new Status subtype will not compile
        // until it is handled here.
        val color = if (dnd) {
            ContextCompat.getColor(context, R.color.status_dnd)
        } else {
            when (status) {
                is Status.Offline, is Status.Unknown -> null
                is Status.Online -> ContextCompat.getColor(context, R.color.status_online)
                is Status.Idle -> ContextCompat.getColor(context, R.color.status_idle)
            }
        }
        // showStatus returns Unit, never null, so hideStatus runs only when color is null.
        color?.let { showStatus(it) } ?: hideStatus()
    }

    fun setBadge(isAdmin: Boolean, isExternal: Boolean) {
        adminIndicator.setVisible(isAdmin)
        // Admin takes precedence: with isAdmin and isExternal both true, only the admin badge
        // shows.
        externalIndicator.setVisible(isExternal && !isAdmin)
    }

    private fun setBadgeSize(size: Int) {
        val layoutParams = statusTintedImageView.layoutParams
        layoutParams.width = size
        layoutParams.height = size
        // The layout params are changed in place, and that alone does not trigger a new layout
        // pass.
        statusTintedImageView.requestLayout()
    }

    private fun setAvatarBorder(padding: Int) {
        // Padding insets the image, so the background resource shows in the margin around it.
        _avatarImage.setPadding(padding, padding, padding, padding)
        _avatarImage.setBackgroundResource(R.drawable.white_circle_inner_space)
    }

    private fun showStatus(@ColorInt color: Int) {
        statusTintedImageView.setTintColor(color)
        statusTintedImageView.visibility = View.VISIBLE
    }

    private fun hideStatus() {
        statusTintedImageView.visibility = View.GONE
    }
}

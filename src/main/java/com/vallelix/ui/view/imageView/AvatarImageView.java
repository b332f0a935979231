/*
 * Custom frame layout that inflates a layout holding an avatar image, an external-user badge and a
 * loading spinner, then forwards a few small calls to those child views. Every constructor ends in
 * init, so the three child references are set before any public method can run; callers draw into
 * the image returned by getTarget and toggle the badge and spinner separately.
 */
package com.vallelix.ui.view.imageView;

import android.content.Context;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.widget.ContentLoadingProgressBar;

import nl.vallelix.socrates.R;

public class AvatarImageView extends FrameLayout {


    /**
     * Set once in init and never reassigned; all tint calls and getTarget act on this same view.
     */
    private ImageView avatarImage;
    private ImageView externalIndicator;
    private ContentLoadingProgressBar loadingIndicator;

    public AvatarImageView(Context context) {
        super(context);
        init();
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Passing this as the parent attaches the layout's children to this frame and returns this
        // frame, so the lookups below search this view's own subtree.
        View root = inflate(getContext(), R.layout.view_avatar, this);

        avatarImage = root.findViewById(R.id.avatar_image);
        externalIndicator = root.findViewById(R.id.external_user_icon);
        loadingIndicator = root.findViewById(R.id.loading_indicator);
    }

    public void setIsExternalUser(boolean isExternalUser) {
        // GONE rather than INVISIBLE, so a hidden badge takes no layout space.
        externalIndicator.setVisibility(isExternalUser ? View.VISIBLE : View.GONE);
    }

    public void showLoading() {
        // ContentLoadingProgressBar may delay showing the spinner, and hide may likewise be
        // deferred, so a very short load can finish without a visible flash.
        loadingIndicator.show();
    }

    public void hideLoading() {
        loadingIndicator.hide();
    }

    /**
     * Exposes the inner image so image loaders can set content on it directly instead of through
     * this frame.
     */
    public ImageView getTarget() {
        return avatarImage;
    }

    public void clearColorFilter() {
        avatarImage.clearColorFilter();
    }

    public void setColorFilter(PorterDuffColorFilter porterDuffColorFilter) {
        avatarImage.setColorFilter(porterDuffColorFilter);
    }
}

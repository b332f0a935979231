/*
 * Shows a ViewPager's position as a centred row of round dots, driven by PagerIndicator's
 * callbacks. populateWithAdapter rebuilds one 8dp dot with 4dp margins for each page.
 * toggleSelected repaints only the previous and the new dot. paint colours the selected dot with
 * the network's toolbar colour and every other dot grey.
 */
package com.vallelix.ui.view.infinitePager;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.vallelix.util.NetworkColors;
import com.vallelix.util.UiUtils;

import nl.vallelix.socrates.R;

/** One dot per page; the current page's dot has the network colour. */
public class BulletIndicator extends PagerIndicator {

    public BulletIndicator(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public BulletIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public BulletIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
    }

    @Override
    void populateWithAdapter(int selectedPosition, int totalItemCount) {
        // Old dots are removed first, so a rebuild after an adapter change doesn't add dots on top
        // of existing ones.
        removeAllViews();
        int size = UiUtils.convertDpsToPixels(getContext(), 8f);
        int margin = UiUtils.convertDpsToPixels(getContext(), 4f);
        for (int i = 0; i < totalItemCount; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            dot.setLayoutParams(params);
            // Each dot gets its own GradientDrawable, so setColor on one dot leaves the others
            // unchanged.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            dot.setBackground(circle);
            addView(dot);
            // paint runs after addView because it finds the dot by its child index.
            paint(i, i == selectedPosition);
        }
    }

    @Override
    void toggleSelected(int oldIndex, int newIndex) {
        paint(oldIndex, false);
        paint(newIndex, true);
    }

    private void paint(int index, boolean selected) {
        View dot = getChildAt(index);
        // An index with no child, such as one past the last page, is skipped.
        if (dot == null) return;
        int color = selected ? NetworkColors.getInstance().getToolbarBgColor() : ContextCompat.getColor(getContext(), R.color.grey_400);
        ((GradientDrawable) dot.getBackground()).setColor(color);
    }
}

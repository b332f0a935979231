/*
 * Page indicator that shows the position as one text label built from a string resource, in place
 * of per-page markers. Each constructor adds the label through init. populateWithAdapter stores
 * the total and rewrites the label, and toggleSelected reuses that stored total, so
 * populateWithAdapter must run before the first selection change.
 */
package com.vallelix.ui.view.infinitePager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vallelix.util.UiUtils;

import nl.vallelix.socrates.R;

public class NumberIndicator extends PagerIndicator {

    private TextView textView;
    /**
     * Cached because toggleSelected only receives indexes; it stays 0 until the first
     * populateWithAdapter call.
     */
    private int totalItemCount;

    public NumberIndicator(Context context) {
        super(context);
        init(context);
    }

    public NumberIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NumberIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // 6dp of padding on each side, converted to pixels for the current screen density.
        int padding = UiUtils.convertDpsToPixels(getContext(), 6.0F);
        textView = new TextView(context);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(textLayoutParams);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(ContextCompat.getColor(context, R.color.white));
        addView(textView);
    }

    @Override
    void populateWithAdapter(int selectedPosition, int totalItemCount) {
        this.totalItemCount = totalItemCount;
        // The position is zero-based and shifted by one for display: index 2 of 5 passes 3 and 5
        // to the string format.
        String labelText = getContext().getString(R.string.PROGRESS_INDICATOR_LABEL, selectedPosition + 1, totalItemCount);
        textView.setText(labelText);
    }

    @Override
    void toggleSelected(int oldIndex, int newIndex) {
        // oldIndex is not needed because the whole label is rebuilt from the new index.
        populateWithAdapter(newIndex, totalItemCount);
    }
}

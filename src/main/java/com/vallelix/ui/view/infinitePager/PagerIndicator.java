/*
 * Keeps an indicator in step with a ViewPager. setupWithViewPager detaches from any earlier pager
 * and adapter, then adds a page change listener and registers a data set observer on the pager's
 * current adapter. A page selection goes to toggleSelected with the previous and the new index,
 * while an adapter change rebuilds the whole indicator through populateWithAdapter. The selected
 * field, the last known page, is shared by both paths.
 */
package com.vallelix.ui.view.infinitePager;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/** Shows where a ViewPager is; subclasses draw the pages and move the selection. */
public abstract class PagerIndicator extends LinearLayout {

    private ViewPager viewPager;
    /**
     * The last page passed on as selected, read as oldIndex on the next page change.
     */
    private int selected;

    private final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            toggleSelected(selected, position);
            // Updated after the toggle, so the subclass still receives the previous index.
            selected = position;
        }
    };

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }
    };

    private PagerAdapter observedAdapter;

    public PagerIndicator(Context context) {
        super(context);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Follows the pager's position and its adapter's page count from now on. */
    public void setupWithViewPager(ViewPager pager) {
        if (viewPager != null) viewPager.removeOnPageChangeListener(pageListener);
        // Only the adapter present at setup is observed; an adapter set on the pager later gets no
        // observer.
        if (observedAdapter != null) observedAdapter.unregisterDataSetObserver(dataObserver);
        viewPager = pager;
        observedAdapter = pager.getAdapter();
        if (observedAdapter != null) observedAdapter.registerDataSetObserver(dataObserver);
        pager.addOnPageChangeListener(pageListener);
        populate();
    }

    private void populate() {
        PagerAdapter adapter = viewPager.getAdapter();
        // A rebuild resets selected to the pager's current page, so the next toggle starts from
        // the correct dot.
        selected = viewPager.getCurrentItem();
        // A pager without an adapter gives zero pages.
        populateWithAdapter(selected, adapter == null ? 0 : adapter.getCount());
    }

    abstract void populateWithAdapter(int selectedPosition, int totalItemCount);

    abstract void toggleSelected(int oldIndex, int newIndex);
}

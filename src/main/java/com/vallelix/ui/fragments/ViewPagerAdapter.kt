/*
 * Backs a ViewPager with a FragmentStatePagerAdapter whose pages come from a ViewPagerDelegate;
 * the second constructor builds a Pages list in a lambda. Only the current page is resumed. The
 * adapter also records which fragment sits at each instantiated position, so getFragmentPosition
 * can find a page's index, or -1 for a page not instantiated at the moment.
 */
package com.vallelix.ui.fragments

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/** Pages from a delegate, or from a list built with addFragment. */
class ViewPagerAdapter(fm: FragmentManager, private val delegate: ViewPagerDelegate) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    constructor(fm: FragmentManager, build: Pages.() -> Unit) : this(fm, Pages().apply(build))

    interface ViewPagerDelegate {
        fun createFragment(position: Int): Fragment
        fun getName(position: Int): String
        fun getCount(): Int
    }

    class Pages : ViewPagerDelegate {
        private val pages = mutableListOf<Pair<Fragment, String>>()

        fun addFragment(fragment: Fragment, title: String) {
            pages += fragment to title
        }

        /**
         * Returns the instance that was added, not a new one.
         */
        override fun createFragment(position: Int) = pages[position].first
        override fun getName(position: Int) = pages[position].second
        override fun getCount() = pages.size
    }

    /**
     * Maps position to fragment for the pages instantiated right now. A fragment here may be one
     * the manager restored rather than one made by getItem.
     */
    private val shown = mutableMapOf<Int, Fragment>()

    override fun getItem(position: Int) = delegate.createFragment(position)

    override fun getCount() = delegate.getCount()

    override fun getPageTitle(position: Int): CharSequence = delegate.getName(position)

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { shown[position] = it as Fragment }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        shown.remove(position)
        super.destroyItem(container, position, item)
    }

    /** The page showing fragment, or -1. */
    fun getFragmentPosition(fragment: Fragment) = shown.entries.firstOrNull { it.value === fragment }?.key ?: -1
}

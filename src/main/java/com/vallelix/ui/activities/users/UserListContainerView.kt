/*
 * Calls a user-list screen accepts: its title, tab visibility, list setup for a network from tab
 * descriptors, and a tab's title by index.
 */
package com.vallelix.ui.activities.users

interface UserListContainerView {
    fun setTitle(title: String)
    fun hideTabs()
    fun showTabs()
    fun configureLists(networkEid: String, tabDescriptors: List<TabDescriptor>)
    fun updateTabTitle(index: Int, title: String)
}

/*
 * Hosts a tabbed pager of user lists for a network and acts as the view of
 * UserListContainerPresenter. The presenter gets its collection parameters on attach, is bound and
 * initialized on each start, and is unbound on stop. Between those calls it calls back to set the
 * title, build one UserListFragment page per tab descriptor, retitle tabs, and show or hide the
 * tab strip. Showing or hiding the tabs also rebuilds the toolbar configuration from the last
 * title received and pushes it to the host through the activity's bridge view model when there is
 * one.
 */
package com.vallelix.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.activities.users.TabDescriptor
import com.vallelix.ui.activities.users.UserListContainerPresenter
import com.vallelix.ui.activities.users.UserListContainerView
import com.vallelix.ui.fragments.users.UserListFragment
import com.vallelix.ui.view.FabState
import com.vallelix.usecase.GetUsersUseCase
import com.vallelix.util.NetworkColors
import com.vallelix.util.UiUtils
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.frament_tabbed_user_list.*
import nl.vallelix.socrates.R

class TabbedUserListFragment : Fragment(), UserListContainerView {

    @Inject
    lateinit var presenter: UserListContainerPresenter

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    /**
     * Replaced with a new adapter each time configureLists is called.
     */
    private var adapter: ViewPagerAdapter? = null
    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null
    /**
     * Stays null until the presenter calls setTitle; createContainerConfiguration then uses an
     * empty title.
     */
    private var title: String? = null
    private var configuration: ActivityConfiguration? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frament_tabbed_user_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The tab strip follows the pager's adapter, so tabs appear once configureLists assigns
        // one.
        usersTabLayout.setupWithViewPager(usersViewPager)
        // Theme colors are applied once per view creation.
        initElementsWithThemeColors(NetworkColors.getInstance())
        initViewModel()
    }

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
        // Runs after injection so the presenter exists, and it precedes onStart, where initialize
        // relies on these parameters.
        presenter.setParameters(GetUsersUseCase.UsersCollectionType.NETWORK, null, 0)
    }

    override fun onStart() {
        super.onStart()
        // Binding comes before initialize so that the presenter's callbacks during initialization
        // reach this view.
        presenter.bindView(this)
        presenter.initialize()
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the bind in onStart, so the presenter holds this view only between start and
        // stop.
        presenter.unbind()
    }

    override fun setTitle(title: String) {
        this.title = title
    }

    override fun hideTabs() {
        usersTabLayout.visibility = View.GONE
        // With tabs hidden the toolbar gets elevation 4.0f; showTabs uses 0.0f, and the tab strip
        // is colored with the toolbar background.
        createContainerConfiguration(4.0f)
        // The configuration was just assigned, so this only unwraps the nullable field; the update
        // is skipped only when there is no bridge view model.
        configuration?.let { configuration ->
            fragmentBridgeViewModel?.updateActivityConfiguration(R.id.peopleScreen, configuration)
        }
    }

    override fun showTabs() {
        usersTabLayout.visibility = View.VISIBLE
        createContainerConfiguration(0.0f)
        configuration?.let { configuration ->
            fragmentBridgeViewModel?.updateActivityConfiguration(R.id.peopleScreen, configuration)
        }
    }

    override fun configureLists(networkEid: String, tabDescriptors: List<TabDescriptor>) {
        // One page per tab descriptor, each listing users of the given network
        adapter = ViewPagerAdapter(childFragmentManager) {
            tabDescriptors.forEach { tabDescriptor ->
                addFragment(UserListFragment.newInstance(networkEid, tabDescriptor), tabDescriptor.name)
            }
        }
        usersViewPager.adapter = adapter
    }

    override fun updateTabTitle(tabIndex: Int, title: String) {
        // Out-of-range indexes are ignored; with 3 tabs, index 3 or -1 changes nothing.
        if (tabIndex >= 0 && tabIndex < usersTabLayout.tabCount) {
            usersTabLayout.getTabAt(tabIndex)?.text = title
        }
    }

    private fun initViewModel() {
        val fragmentActivity = requireActivity()
        val viewModelProvider = ViewModelProvider(fragmentActivity, viewModelsFactory)

        if (fragmentActivity is BridgeViewModel) {
            fragmentBridgeViewModel = viewModelProvider.get(FragmentBridgeViewModel::class.java)
        }
    }

    private fun initElementsWithThemeColors(networkColors: NetworkColors) {
        val toolbarFg = networkColors.toolbarFgColor
        usersTabLayout.setBackgroundColor(networkColors.toolbarBgColor)
        // The selected tab uses the toolbar foreground directly, and the unselected color is
        // derived from it by UiUtils.
        usersTabLayout.setTabTextColors(UiUtils.getTabTextUnselectedColor(toolbarFg), toolbarFg)
    }

    /**
     * The title is captured when the configuration is built, so a later setTitle only takes effect
     * on the next showTabs or hideTabs.
     */
    private fun createContainerConfiguration(toolbarElevation: Float) {
        configuration = ActivityConfiguration(
            title = this.title ?: "",
            toolbarElevation = toolbarElevation,
            fabState = FabState.NONE,
            isToolbarVisible = false,
            showToolbarBackButton = true
        )
    }

    companion object {
        /**
         * The fully qualified class name, exposed to Java as a static field.
         */
        @JvmField
        val FULL_TAG: String = TabbedUserListFragment::class.java.name
    }
}

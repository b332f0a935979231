/*
 * Shows a tabbed list of the users linked to one message, such as its readers, acknowledgers,
 * likers or task assignees. Other screens build the launch intent with the companion factory
 * methods. onCreate reads the collection type, message id and count back from those extras and
 * passes them to the presenter before the layout exists. The presenter is bound in onStart and
 * released in onStop, and through the view interface it sets the title, shows or hides the tabs,
 * builds the pages in configureLists and rewrites tab titles. Each fragment reports its item count
 * here, and the activity forwards it with that fragment's tab index.
 */
package com.vallelix.ui.activities.users

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.appbar.AppBarLayout
import com.vallelix.ui.fragments.ViewPagerAdapter
import com.vallelix.ui.fragments.users.UserListFragment
import com.vallelix.usecase.GetUsersUseCase
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.UiUtils

import dagger.android.AndroidInjection

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_user_list.*

import nl.vallelix.socrates.R

class UserListActivity : AppCompatActivity(), UserListContainerView, UserListFragment.FragmentTitleUpdatable {

    /**
     * Set by the Dagger injection at the start of onCreate, so nothing may read it before that
     * call.
     */
    @Inject
    lateinit var presenter: UserListContainerPresenter

    /**
     * Stays null until configureLists runs, and onTabItemsCountUpdated treats null as no matching
     * tab.
     */
    private var adapter: ViewPagerAdapter? = null

    companion object {

        /**
         * These keys are shared by the factory methods and onCreate, so a key renamed on one side
         * only would lose that value.
         */
        private const val EXTRA_USER_COLLECTION_TYPE = "USER_COLLECTION_TYPE"
        private const val MESSAGE_EID = "MESSAGE_EID"
        private const val NEWS_READ_COUNT = "NEWS_READ_COUNT"
        private const val NEWS_ACKNOWLEDGE_COUNT = "NEWS_ACKNOWLEDGE_COUNT"

        /**
         * The read count is stored under its own key, and onCreate uses that key for every
         * collection type except acknowledgers.
         */
        @JvmStatic
        fun getReadersIntent(context: Context, parentEid: String, newsReadCount: Int): Intent =
            getAddresseesIntent(context, parentEid, GetUsersUseCase.UsersCollectionType.NEWS_READERS).apply {
                putExtra(NEWS_READ_COUNT, newsReadCount)
            }

        @JvmStatic
        fun getAcknowledgersIntent(context: Context, parentEid: String, newsAcknowledgeCount: Int) =
            getAddresseesIntent(context, parentEid, GetUsersUseCase.UsersCollectionType.NEWS_ACKNOWLEDGERS).apply {
                putExtra(NEWS_ACKNOWLEDGE_COUNT, newsAcknowledgeCount)
            }

        @JvmStatic
        fun getLikersIntent(context: Context, parentEid: String) =
            getAddresseesIntent(context, parentEid, GetUsersUseCase.UsersCollectionType.LIKERS)

        @JvmStatic
        fun getTaskAssigneesIntent(context: Context, parentEid: String) =
            getAddresseesIntent(context, parentEid, GetUsersUseCase.UsersCollectionType.TASK_COMPLETED)

        /**
         * Every public factory calls this, so each launch intent carries the message id and the
         * collection type that onCreate needs.
         */
        @JvmStatic
        private fun getAddresseesIntent(
            context: Context,
            messageEid: String,
            usersCollectionType: GetUsersUseCase.UsersCollectionType
        ): Intent {
            return Intent(context, UserListActivity::class.java).apply {
                putExtra(MESSAGE_EID, messageEid)
                putExtra(EXTRA_USER_COLLECTION_TYPE, usersCollectionType)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so the presenter exists before any framework
        // callback can use it.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        // The type extra is required: an intent built without these factories makes the non-null
        // assertion throw here.
        val collectionType =
            intent.getSerializableExtra(EXTRA_USER_COLLECTION_TYPE)!! as GetUsersUseCase.UsersCollectionType
        val messageEid = intent.getStringExtra(MESSAGE_EID)
        // Acknowledger intents pass their acknowledge count. Intents from the likers or task
        // factories carry no count, so 0 is passed for them.
        val newsReadCount = if (collectionType == GetUsersUseCase.UsersCollectionType.NEWS_ACKNOWLEDGERS) {
            intent.getIntExtra(NEWS_ACKNOWLEDGE_COUNT, 0)
        } else {
            intent.getIntExtra(NEWS_READ_COUNT, 0)
        }
        // Parameters are set here, before onStart binds and initializes the presenter.
        presenter.setParameters(collectionType, messageEid, newsReadCount)

        setContentView(R.layout.activity_user_list)
        // Links the tab strip to the pager, so tabs appear once configureLists gives the pager an
        // adapter.
        usersTabLayout.setupWithViewPager(usersViewPager)

        val networkColors = NetworkColors.getInstance()
        initElementsWithThemeColors(networkColors)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
    }

    /**
     * The tab strip takes the toolbar background, the selected tab text takes the toolbar
     * foreground, and unselected text uses a variant of that color from UiUtils.
     */
    private fun initElementsWithThemeColors(networkColors: NetworkColors) {
        val toolbarTextColor = networkColors.toolbarFgColor
        usersTabLayout.setBackgroundColor(networkColors.toolbarBgColor)
        usersTabLayout.setTabTextColors(UiUtils.getTabTextUnselectedColor(toolbarTextColor), toolbarTextColor)
    }

    override fun onStart() {
        super.onStart()
        // The view is bound before initialize so the presenter can call back into it, and onStop
        // unbinds it while the screen is hidden.
        presenter.bindView(this)
        presenter.initialize()
    }

    override fun onStop() {
        super.onStop()
        presenter.unbind()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow closes this activity instead of opening a parent screen.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun setTitle(title: String) {
        supportActionBar?.title = title
    }

    override fun hideTabs() {
        // With no scroll flags the toolbar stays pinned while the list scrolls.
        usersTabLayout.visibility = View.GONE
        (toolbar.layoutParams as AppBarLayout.LayoutParams).scrollFlags = 0
    }

    override fun showTabs() {
        // The toolbar scrolls away with the list, comes back on any upward scroll, and snaps fully
        // open or closed.
        usersTabLayout.visibility = View.VISIBLE
        (toolbar.layoutParams as AppBarLayout.LayoutParams).scrollFlags =
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
    }

    override fun configureLists(networkEid: String, tabDescriptors: List<TabDescriptor>) {
        // Pages are built lazily through the delegate, and each tab's position indexes
        // tabDescriptors.
        adapter = ViewPagerAdapter(supportFragmentManager, object : ViewPagerAdapter.ViewPagerDelegate {

            override fun createFragment(position: Int): Fragment {
                val tabDescriptor = tabDescriptors[position]
                return when (tabDescriptor.collectionType) {
                    // Network and business unit tabs use only the network id, while likers and
                    // addressee tabs also pass the descriptor's parentEid.
                    GetUsersUseCase.UsersCollectionType.NETWORK ->
                        UserListFragment.getNetworkUsersInstance(networkEid)
                    GetUsersUseCase.UsersCollectionType.BUSINESS_UNIT ->
                        UserListFragment.getBusinessUnitInstance(networkEid)
                    GetUsersUseCase.UsersCollectionType.LIKERS ->
                        UserListFragment.getLikersInstance(networkEid, tabDescriptor.parentEid)
                    // All read, acknowledge and task types, shown or not shown, open the same
                    // addressee list and differ only by collectionType. Any type not listed here
                    // throws.
                    GetUsersUseCase.UsersCollectionType.NEWS_READERS,
                    GetUsersUseCase.UsersCollectionType.NEWS_NON_READERS,
                    GetUsersUseCase.UsersCollectionType.NEWS_ACKNOWLEDGERS,
                    GetUsersUseCase.UsersCollectionType.NEWS_NON_ACKNOWLEDGERS,
                    GetUsersUseCase.UsersCollectionType.TASK_COMPLETED ,
                    GetUsersUseCase.UsersCollectionType.TASK_NOT_COMPLETED ->
                        UserListFragment.getAddresseesInstance(
                            networkId = networkEid,
                            messageEid = tabDescriptor.parentEid,
                            collectionType = tabDescriptor.collectionType
                        )
                    else -> throw IllegalArgumentException("Unsupported collection type")
                }
            }

            override fun getName(position: Int) = tabDescriptors[position].name

            override fun getCount() = tabDescriptors.size
        })

        usersViewPager.adapter = adapter
    }

    override fun onTabItemsCountUpdated(fragment: Fragment, itemsCount: Int) {
        // With no adapter, or a fragment the adapter does not place, the index is -1 and the count
        // is ignored.
        val indexOfFragment = adapter?.getFragmentPosition(fragment) ?: -1
        if (indexOfFragment >= 0) {
            presenter.onTitleCountUpdated(indexOfFragment, itemsCount)
        }
    }

    override fun updateTabTitle(index: Int, title: String) {
        // Out-of-range indexes are ignored: with two tabs, index 2 changes nothing.
        if (index >= 0 && index < usersTabLayout.tabCount) {
            usersTabLayout.getTabAt(index)?.text = title
        }
    }
}

/*
 * Hosts the more-menu screens in a Navigation component graph and picks the first screen from the
 * launch intent: a parcelled Navigation item, a URI string, or neither, in which case the activity
 * closes. Per-destination ActivityConfiguration maps come from FragmentBridgeViewModel, keyed by
 * destination id. The entry for the current destination sets the toolbar title, the elevation and
 * whether search is visible. Back presses go to the bridge view model when the current destination
 * overrides them; otherwise the nav back stack is popped, and the activity finishes once it is
 * empty. The view model and nav controller must be built in onCreate before any navigation.
 */
package com.vallelix.ui.activities.more.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.appbar.AppBarLayout
import com.vallelix.extensions.toUri
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.activities.featureannouncements.newfeatures.NewFeaturesActivity
import com.vallelix.ui.fragments.SettingsAboutFragment
import com.vallelix.ui.fragments.SettingsFragment
import com.vallelix.util.Logger
import com.vallelix.util.NavigationUtils
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.UiUtils
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R as AppR

/**
 * Extra key for a parcelled Navigation item; onCreate checks it before the URI key, so it wins
 * when both are present.
 */
private const val NAVIGATION_ITEM = "navigation_item"

private const val NAVIGATION_URI = "navigation_uri"

/**
 * Read only on the URI route; when true, the action bar is hidden for the whole session.
 */
private const val NAVIGATION_IS_ROUTER = "navigation_is_router"

private val TAG = MoreMenuNavigationActivity::class.java.simpleName

class MoreMenuNavigationActivity : AppCompatActivity(R.layout.activity_more_navigation), SettingsFragment.Listener, SettingsAboutFragment.SettingsAboutListener, BridgeViewModel {

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    private lateinit var fragmentBridgeViewModel: FragmentBridgeViewModel

    private lateinit var navController: NavController

    private lateinit var navHostFragment: NavHostFragment

    private lateinit var networkEid: String

    private var activityConfiguration: ActivityConfiguration? = null

    private var currentDestination: NavDestination? = null

    override fun onCreate(bundle: Bundle?) {
        // Injection runs before super.onCreate so viewModelsFactory and sharedStorageUtils are set
        // before anything else in this method touches them.
        AndroidInjection.inject(this)
        super.onCreate(bundle)

        val mainToolbar = findViewById<Toolbar>(AppR.id.main_toolbar)
        setSupportActionBar(mainToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, mainToolbar)

        initViewModel()

        // The observer is registered before any navigation, but updateActivityConfigurations
        // applies nothing until the destination listener has set currentDestination.
        fragmentBridgeViewModel.observeNavigationConfiguration(this, Observer { activityConfigurations ->
            updateActivityConfigurations(activityConfigurations)
        })

        mainToolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // The !! throws if storage holds no network eid; the value is later passed to
        // NewFeaturesActivity.
        networkEid = sharedStorageUtils.getNetworkEid()!!

        // The nav controller must exist before the navigate calls below.
        initNavigationComponent()

        if (intent.hasExtra(NAVIGATION_ITEM)) {
            val navigation = intent.getParcelableExtra<Navigation>(NAVIGATION_ITEM)!!
            navigateLegacyMenu(navigation)
        } else if (intent.hasExtra(NAVIGATION_URI)) {
            val navigationUri = intent.getStringExtra(NAVIGATION_URI)!!.toUri()
            navigateTo(navigationUri)

            if (intent.getBooleanExtra(NAVIGATION_IS_ROUTER, false)) {
                supportActionBar?.hide()
            }
        } else {
            // Neither extra is present, as with the no-argument getIntent, so there is nothing to
            // show.
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fragmentBridgeViewModel.onActivityResult(requestCode, resultCode, data)
    }

    private fun initViewModel() {
        fragmentBridgeViewModel = ViewModelProvider(this, viewModelsFactory)[FragmentBridgeViewModel::class.java]
    }

    private fun initNavigationComponent() {
        navHostFragment = supportFragmentManager.findFragmentById(R.id.navHostFragmentContainer) as NavHostFragment
        navController = navHostFragment.navController
        // The label title set here can be replaced by updateOnConfig once a configuration for this
        // destination arrives. The bridge is told before currentDestination is reassigned.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            supportActionBar?.title = destination.label
            this.onDestinationChanged(destination.id)
            currentDestination = destination
        }
    }

    private fun navigateTo(uri: Uri) {
        try {
            // Popping up to defaultScreen inclusively removes it from the stack, so a back press
            // on the deep-linked screen empties the stack and onBackPressed finishes the activity.
            navController.navigate(uri, NavOptions.Builder()
                .setPopUpTo(R.id.defaultScreen, true)
                .build())
        } catch (e: IllegalArgumentException) {
            // Not part of the nav graph: hand the URI over to the app launcher instead
            Logger.debug(TAG, "Destination $uri not found in the nav_graph.")
            // The URI goes out as a string; finish closes this host, since no destination was
            // opened.
            NavigationUtils.launchAndroidApp(this, uri.toString(), null, null)
            finish()
        }
    }

    private fun navigateLegacyMenu(navigation: Navigation) {
        // Only Files passes an argument, rootFolderEid as parentFolderEid. BasicGroups and
        // ExternalUserGroups both open the same groups screen without arguments.
        when (navigation) {
            is Navigation.Featured -> navController.navigate(R.id.action_to_featuredScreen)
            is Navigation.People -> navController.navigate(R.id.action_to_PeopleScreen)
            is Navigation.Files -> navController.navigate(R.id.action_to_filesScreen, Bundle().apply { putString("parentFolderEid", navigation.rootFolderEid) })
            is Navigation.BasicGroups -> navController.navigate(R.id.action_to_groupsScreen)
            is Navigation.ExternalUserGroups -> navController.navigate(R.id.action_to_groupsScreen)
            is Navigation.Events -> navController.navigate(R.id.action_to_eventsScreen)
            is Navigation.Organization -> navController.navigate(R.id.action_to_organizationScreen)
            is Navigation.Settings -> navController.navigate(R.id.action_to_settingsScreen)
            is Navigation.About -> navController.navigate(R.id.action_to_aboutScreen)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        NetworkColorUtils.setMenuIconsTint(menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val searchItem: MenuItem? = menu.findItem(R.id.action_search)
        val newFeatures: MenuItem = menu.findItem(R.id.action_feature_announcement)
        // The feature-announcement item is hidden on every menu preparation in this activity.
        newFeatures.isVisible = false

        // Search visibility is changed only once a configuration has been applied; until then the
        // item keeps its inflated state.
        if (activityConfiguration != null && searchItem != null) {
            searchItem.isVisible = activityConfiguration?.isSearchButtonEnabled ?: false
            return super.onPrepareOptionsMenu(menu)
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onBackPressed() {
        currentDestination?.let {
            // When the destination overrides back, the bridge gets the event and the return skips
            // popping the back stack.
            if (fragmentBridgeViewModel.isDestinationOverridingBackPress(it.id)) {
                fragmentBridgeViewModel.onBackPressed(it.id)
                return
            }
        }

        // popBackStack returns false when nothing is left to pop, for example after a URI route
        // removed defaultScreen.
        if (!navController.popBackStack()) {
            finish()
        }
    }

    private fun onDestinationChanged(destinationId: Int) {
        fragmentBridgeViewModel.onReshown(destinationId)
    }

    private fun updateActivityConfigurations(activityConfigurations: Map<Int, ActivityConfiguration>) {
        currentDestination?.let {
            // Only the current destination's entry is used: with a map holding only id A while
            // destination B is shown, nothing changes.
            activityConfigurations[it.id]?.let(::updateOnConfig)
        }
    }

    private fun updateOnConfig(activityConfiguration: ActivityConfiguration) {
        this.activityConfiguration = activityConfiguration

        supportActionBar?.setTitle(activityConfiguration.toolbarTitle)
        // toolbarElevation is in dp and is converted to pixels before it is set on the app bar.
        val elevation = UiUtils.convertDpsToPixels(this, activityConfiguration.toolbarElevation)

        ViewCompat.setElevation(findViewById<AppBarLayout>(AppR.id.main_appbar), elevation.toFloat())

        // This makes onPrepareOptionsMenu run again so that it reads the new
        // isSearchButtonEnabled.
        invalidateOptionsMenu()
    }

    override fun openLegalScreen() {
        navController.navigate(R.id.action_settingsScreen_to_legalScreen)
    }

    override fun openNewFeaturesScreen() {
        startActivity(NewFeaturesActivity.newIntent(this, networkEid))
    }

    companion object {

        /**
         * The Navigation item goes in as a parcelable extra, which onCreate routes through
         * navigateLegacyMenu.
         */
        fun getIntent(context: Context, navigation: Navigation): Intent {
            return Intent(context, MoreMenuNavigationActivity::class.java)
                .putExtra(NAVIGATION_ITEM, navigation)
        }

        /**
         * This intent carries no extra of its own, so onCreate finishes unless a caller adds a URI
         * extra.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, MoreMenuNavigationActivity::class.java)
        }
    }
}

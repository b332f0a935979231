/*
 * Drives the "more" screen: a profile header, a do-not-disturb checkbox and a NavigationView whose
 * entries are partly fixed and partly built from MoreMenuViewModel state. onAttach injects
 * dependencies and checks the host, then onViewCreated loads the current network, wires click
 * listeners, obtains the view models, subscribes to them and pushes the toolbar configuration to
 * the host. Each MoreMenuState emission redraws the header, rebuilds the dynamic menu group,
 * toggles the loading skeleton and the fixed items, and may open a user profile. Menu taps are
 * routed by item id to screen intents, network selection, logout, external apps or an intent
 * stored on the item. DND state arrives from DndViewModel, and user toggles go back to it through
 * a debouncer.
 */
package com.vallelix.ui.activities.more

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.navigation.NavigationView
import com.vallelix.api.GlideApp
import com.vallelix.extensions.setVisible
import com.vallelix.model.Network
import com.vallelix.service.NavigationService
import com.vallelix.service.Status
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.menu.MenuRepository
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.activities.SelectNetworkActivity
import com.vallelix.ui.activities.more.navigation.MoreMenuNavigationActivity
import com.vallelix.ui.activities.more.navigation.Navigation
import com.vallelix.ui.activities.profile.user.UserActivity
import com.vallelix.ui.fragments.settings.dnd.DndViewModel
import com.vallelix.ui.models.MenuItemUiModel
import com.vallelix.ui.models.MenuItemUiModel.LegacyExternalAppEntry
import com.vallelix.ui.models.MenuItemUiModel.MenuIcon
import com.vallelix.ui.models.MenuItemUiModel.MenuItemWithUri
import com.vallelix.ui.state.banners.BannerUiState
import com.vallelix.ui.view.Debouncer
import com.vallelix.ui.view.FabState
import com.vallelix.ui.view.imageView.AvatarWithStatusImageView
import com.vallelix.usecase.SubmitStatusUseCase
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.DebounceCheckedListener
import com.vallelix.util.FontAwesome
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.delegates.messageactions.NavigateToUser
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.vallelix.R
import nl.vallelix.socrates.R as SocratesR

/**
 * The fragment is its own observer of MoreMenuState, so onChanged below is where every state
 * update lands.
 */
class MoreMenuFragment : Fragment(SocratesR.layout.fragment_more), Observer<MoreMenuState> {

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var viewModelProviderFactory: ViewModelProvider.Factory

    @Inject
    lateinit var analyticsWrapper: AnalyticsWrapper

    @Inject
    lateinit var navigationService: NavigationService

    @Inject
    lateinit var fontAwesome: FontAwesome

    @Inject
    lateinit var submitStatusUseCase: SubmitStatusUseCase

    @Inject
    lateinit var dbHandler: IDBHandler

    private lateinit var viewModel: MoreMenuViewModel
    private lateinit var fragmentBridgeViewModel: FragmentBridgeViewModel
    /**
     * Stays null when the database has no network for the eid, which hides Files and makes the
     * Files and Groups taps do nothing.
     */
    private var network: Network? = null
    private lateinit var networkEid: String
    /**
     * Dynamic entries keyed by their menu item id, so a tap can be mapped back to its model;
     * replaced on every state update.
     */
    private var mainMenuEntries: Map<Int, MenuItemUiModel> = mapOf()
    private lateinit var dndViewModel: DndViewModel
    /**
     * DndViewModel emits general banner states, and only the DND variant is used here.
     */
    private val dndObserver = Observer<BannerUiState> { state ->
        if (state is BannerUiState.DndUiState) {
            onDndChanged(state)
        }
    }
    /**
     * Toggles reach DndViewModel through the debouncer's onActivated, while the lambda passes the
     * new checked value to updateDndView to redraw the checkbox and avatar.
     */
    private val dndCheckedListener = DebounceCheckedListener(
        (
            object : Debouncer<Boolean>() {
                override fun onActivated(value: Boolean?) {
                    // A null value carries no checked state, so nothing is sent.
                    value ?: return
                    // The device's 24-hour setting is sent with the new status.
                    dndViewModel.setDndStatus(value, DateFormat.is24HourFormat(requireContext()))
                }
            }
            ),
        { dndCheckedChanged -> updateDndView(dndCheckedChanged) }
    )

    override fun onAttach(context: Context) {
        // Injection comes before super.onAttach so the fields are set before any lifecycle work
        // reads them.
        AndroidSupportInjection.inject(this)
        // The host activity must implement BridgeViewModel; any other host fails at once with a
        // RuntimeException.
        if (context !is BridgeViewModel) {
            throw RuntimeException("$TAG requires BridgeViewModel implementation")
        }
        super.onAttach(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Requires a stored network eid; the non-null assertion throws a NullPointerException if
        // none is saved.
        networkEid = sharedStorageUtils.networkEid!!
        network = dbHandler.getNetwork(networkEid)

        // initView only registers listeners, which read viewModel when clicked, so it can run
        // before initViewModel assigns it.
        initView()
        initViewModel()
        // Must follow initViewModel, which assigns fragmentBridgeViewModel.
        onUpdateRequired()
    }

    override fun onResume() {
        super.onResume()
        // The menu is requested again on every resume, so changes made on other screens show up on
        // return.
        viewModel.refreshMenu(networkEid)
    }

    override fun onChanged(state: MoreMenuState?) {
        // A null emission leaves the screen unchanged.
        if (state == null) return

        updateHeader(state.userProfile)
        val navigationView = requireView().findViewById<NavigationView>(R.id.navigationView)
        // The dynamic group is rebuilt before the fixed items' visibility is applied below.
        initDynamicMenuItems(navigationView.menu, state.menuItems)
        updateSkeletonVisibility(state)
        // With no entries the list is hidden and the shimmer skeleton takes its place.
        navigationView.setVisible(state.menuItems.isNotEmpty())

        updateMenuItemVisibility(MenuRepository.MenuItems.ORGANIZATION.uiId, state.isOrganizationItemVisible)
        updateMenuItemVisibility(MenuRepository.MenuItems.EVENTS.uiId, state.isEventsItemVisible)
        // Files needs both the state flag and a non-blank root folder; a true flag with a root
        // folder eid of "" still hides it.
        updateMenuItemVisibility(
            MenuRepository.MenuItems.FILES.uiId,
            state.isFilesItemVisible && !network?.rootFolderEid.isNullOrBlank()
        )

        // Only NavigateToUser opens a screen; any other navigation value is ignored.
        state.navigateTo.get(state)?.let { navigateTo ->
            when (navigateTo) {
                is NavigateToUser -> navigateToProfile(navigateTo.userEid)
                else -> Unit
            }
        }
    }

    private fun initView() {
        requireView().findViewById<MaterialCardView>(R.id.coverCardView).setOnClickListener {
            viewModel.openProfile()
        }
        requireView().findViewById<MaterialButton>(R.id.settingsButton).setOnClickListener {
            showSettingsFragment()
        }
        // Returning true tells NavigationView the selection is handled.
        requireView().findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener { menuItem ->
            handleNavigationItemSelected(menuItem)
            true
        }
    }

    private fun initViewModel() {
        // This view model is scoped to the fragment, while the DND and bridge view models come
        // from the activity and are shared with its other screens.
        viewModel = ViewModelProvider(this, viewModelProviderFactory).get(MoreMenuViewModel::class.java)
        val activity = requireActivity()
        dndViewModel = ViewModelProvider(activity, viewModelProviderFactory).get(DndViewModel::class.java)
        fragmentBridgeViewModel = ViewModelProvider(activity, viewModelProviderFactory).get(FragmentBridgeViewModel::class.java)

        // The fragment is both lifecycle owner and observer here, unlike the DND observer, which
        // uses viewLifecycleOwner.
        viewModel.observeUiState(this, this)
        viewModel.subscribe(networkEid)

        dndViewModel.observeUiState(viewLifecycleOwner, dndObserver)
        // The debouncer follows the fragment lifecycle as an observer.
        lifecycle.addObserver(dndCheckedListener.debouncer)
    }

    private fun handleNavigationItemSelected(item: MenuItem) {
        // Fixed item ids are matched first; any other id is treated as a dynamic entry added by
        // addMenuItem.
        when (item.itemId) {
            MenuRepository.MenuItems.FEATURED.uiId -> showFeaturedFragment()
            MenuRepository.MenuItems.FILES.uiId -> showNetworkFilesFragment(network)
            MenuRepository.MenuItems.PEOPLE.uiId -> showUserListFragment()
            MenuRepository.MenuItems.GROUPS.uiId -> showGroupListFragment(network)
            MenuRepository.MenuItems.EVENTS.uiId -> showEventsListFragment()
            MenuRepository.MenuItems.ORGANIZATION.uiId -> showOrganizationFragment()
            SocratesR.id.drawer_networks -> {
                // The user is marked offline before the network picker opens.
                submitStatusUseCase.execute(SubmitStatusUseCase.UserStatus.Offline())
                // 3 is the request code for the network selection screen
                startActivityForResult(SelectNetworkActivity.getStartIntent(requireActivity(), false, false), 3)
            }
            SocratesR.id.drawer_about -> showAboutFragment()
            SocratesR.id.drawer_logout -> navigationService.logOut()
            else -> {
                // Legacy app entries open through NavigationService; every other dynamic entry
                // starts the intent set on it in addMenuItem.
                when (val bundle = mainMenuEntries[item.itemId]) {
                    is LegacyExternalAppEntry -> loadApp(bundle)
                    else -> navigateDeepLink(deepLinkIntent = item.intent)
                }
            }
        }
    }

    private fun navigateDeepLink(deepLinkIntent: Intent) {
        startActivity(deepLinkIntent)
    }

    private fun loadApp(entry: LegacyExternalAppEntry) {
        val context = requireActivity()
        // Opens the app entry for the current network, then logs the click with its appId.
        navigationService.navigateToApp(context, networkEid, entry.appEntry, entry.title)
        analyticsWrapper.logEvent(Event.SimpleEvent("Click menu item: App", mapOf("appId" to entry.appEntry.appId)))
    }

    private fun showAboutFragment() {
        startActivity(MoreMenuNavigationActivity.getIntent(requireContext(), Navigation.About))
    }

    private fun showSettingsFragment() {
        startActivity(MoreMenuNavigationActivity.getIntent(requireContext(), Navigation.Settings))
    }

    private fun showOrganizationFragment() {
        startActivity(MoreMenuNavigationActivity.getIntent(requireContext(), Navigation.Organization))
    }

    private fun showEventsListFragment() {
        startActivity(MoreMenuNavigationActivity.getIntent(requireContext(), Navigation.Events))
    }

    private fun showGroupListFragment(network: Network?) {
        // Without a loaded network there is no permission to check, so the tap does nothing.
        network ?: return

        // Users holding the groups permission get the basic groups screen; others get the external
        // user groups screen.
        if (network.hasPermission("access_network_groups")) {
            showBasicGroupsFragment()
        } else {
            showExternalUserGroupsFragment()
        }
    }

    private fun showExternalUserGroupsFragment() {
        startActivity(MoreMenuNavigationActivity.getIntent(requireContext(), Navigation.ExternalUserGroups))
    }

    private fun showBasicGroupsFragment() {
        startActivity(MoreMenuNavigationActivity.getIntent(requireContext(), Navigation.BasicGroups))
    }

    private fun showUserListFragment() {
        startActivity(MoreMenuNavigationActivity.getIntent(requireContext(), Navigation.People))
    }

    private fun showNetworkFilesFragment(network: Network?) {
        val networkFilesId = network?.rootFolderEid
        // Same rule as the Files visibility check in onChanged, so a stale visible item still
        // cannot open an empty folder.
        if (networkFilesId.isNullOrBlank()) return

        startActivity(MoreMenuNavigationActivity.getIntent(requireContext(), Navigation.Files(networkFilesId)))
    }

    private fun showFeaturedFragment() {
        startActivity(MoreMenuNavigationActivity.getIntent(requireContext(), Navigation.Featured))
    }

    // region View updates

    private fun updateSkeletonVisibility(state: MoreMenuState) {
        // The shimmer runs only while there are no entries and is stopped as soon as some arrive.
        if (state.menuItems.isEmpty()) {
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerSkeletonLayout).startShimmer()
        } else {
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerSkeletonLayout).stopShimmer()
        }
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerSkeletonLayout).setVisible(state.menuItems.isEmpty())
    }

    private fun updateHeader(userProfile: UserProfileUiModel) {
        // If the header image fails, a second request for the default header URL is used; when
        // that URL is null no fallback is set.
        GlideApp.with(this)
            .load(userProfile.headerBackgroundUrl)
            .error(userProfile.defaultHeaderBackgroundUrl?.let { GlideApp.with(this).load(it) })
            .into(requireView().findViewById<ImageView>(R.id.headerBackground))
        GlideApp.with(this)
            .load(userProfile.avatarUrl)
            .circleCrop()
            .into(requireView().findViewById<AvatarWithStatusImageView>(R.id.avatarView).avatarImage)
        requireView().findViewById<TextView>(R.id.userNameLabel).text = userProfile.fullName
        requireView().findViewById<TextView>(R.id.jobDescriptionLabel).text = userProfile.jobTitle
        // The network name only matters when the user has several networks; with a count of 1 the
        // label is removed from layout.
        if (sharedStorageUtils.networkCount > 1) {
            requireView().findViewById<TextView>(R.id.networkNameLabel).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.networkNameLabel).text = userProfile.networkName
        } else {
            requireView().findViewById<TextView>(R.id.networkNameLabel).visibility = View.GONE
        }

        // Asks for the local DND state after each header update; the reply comes back through
        // dndObserver.
        dndViewModel.requestLocalDnd()
    }

    private fun updateMenuItemVisibility(menuItemId: Int, isVisible: Boolean) {
        val navigationView = requireView().findViewById<NavigationView>(R.id.navigationView)
        // Ids not present in the menu give null from findItem and are skipped.
        navigationView.menu.findItem(menuItemId)?.isVisible = isVisible
    }

    private fun initDynamicMenuItems(menu: Menu, menuItems: Map<Int, MenuItemUiModel>) {
        // The map is stored first so taps match the newly built items.
        mainMenuEntries = menuItems
        // Items from the previous state are cleared so repeated emissions do not duplicate
        // entries; addMenuItem uses this same group id.
        menu.removeGroup(SocratesR.id.entries_menu_group)
        menuItems.forEach { entry ->
            addMenuItem(menu, entry.key, entry.value)
        }
    }

    private fun addMenuItem(menu: Menu, key: Int, menuItemUiModel: MenuItemUiModel) {
        // The map key becomes the item id, which handleNavigationItemSelected uses to look the
        // entry back up.
        val menuItem = menu.add(MENU_GROUP_ID, key, Menu.NONE, menuItemUiModel.title)
        if (menuItemUiModel is MenuItemWithUri) {
            // Entries with a URI get an intent to the navigation activity carrying the URI as a
            // string, and app entries are also flagged as routed.
            menuItem.intent = MoreMenuNavigationActivity.getIntent(requireContext()).apply {
                putExtra("navigation_uri", menuItemUiModel.uri.toString())
            }
            if (menuItemUiModel is MenuItemUiModel.MenuItemAppEntry) {
                menuItem.intent.putExtra("navigation_is_router", true)
            }
        }

        // URL icons load asynchronously as bitmaps with the placeholder shown meanwhile, on error
        // and when the load is cleared; the other icon kinds are set at once.
        when (val icon = menuItemUiModel.icon) {
            is MenuIcon.UrlIcon ->
                Glide.with(this)
                    .asBitmap()
                    .load(icon.url)
                    .placeholder(menuItemIconPlaceholder)
                    .error(menuItemIconPlaceholder)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            menuItem.setIcon(BitmapDrawable(resources, resource))
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            menuItem.setIcon(menuItemIconPlaceholder)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                            menuItem.setIcon(menuItemIconPlaceholder)
                        }
                    })
            is MenuIcon.ResourceIcon -> menuItem.setIcon(icon.resourceId)
            is MenuIcon.UnicodeIcon -> menuItem.setIcon(getMenuItemIconByUnicode(icon.unicode))
            is MenuIcon.FontAwesomeIcon -> menuItem.setIcon(getMenuItemIconByName(icon.name))
            is MenuIcon.NoIcon -> menuItem.setIcon(menuItemIconPlaceholder)
        }
    }

    private fun getMenuItemIconByUnicode(unicode: String): Drawable {
        // Builds an icon drawable from a unicode glyph at the shared icon sizes.
        return fontAwesome.createDrawableFromUnicode(unicode, ICON_DP_SIZE, ICON_TEXT_SIZE)
    }

    private fun getMenuItemIconByName(iconName: String): Drawable {
        // Same as above, but looks the glyph up by name.
        return fontAwesome.createDrawableFromName(iconName, ICON_DP_SIZE, ICON_TEXT_SIZE)
    }

    /**
     * A getter, so each access builds a new placeholder drawable from the solid circle glyph.
     */
    private val menuItemIconPlaceholder: Drawable
        get() = getMenuItemIconByUnicode(getString(SocratesR.string.fa_circle_solid))

    // endregion

    // region Navigation

    private fun navigateToProfile(userEid: String) {
        // Opens the profile of the given user within the current network.
        startActivity(UserActivity.getStartIntent(requireActivity(), networkEid, userEid))
    }

    // endregion

    // region DND

    private fun onDndChanged(state: BannerUiState.DndUiState) {
        // A state without DND data leaves the checkbox untouched.
        state.dnd?.let { updateDndView(it.dndEnabled) }
    }

    private fun updateDndView(enabled: Boolean) {
        val text = getString(if (enabled) SocratesR.string.DO_NOT_DISTURB_SHORT_ON else SocratesR.string.DO_NOT_DISTURB_SHORT_OFF)
        requireView().findViewById<CheckBox>(R.id.dndStatusCheckBox).text = text
        // The listener is detached while isChecked is set, so the change made here does not send
        // the value back to DndViewModel.
        requireView().findViewById<AppCompatCheckBox>(R.id.dndStatusCheckBox).setOnCheckedChangeListener(null)
        requireView().findViewById<CheckBox>(R.id.dndStatusCheckBox).isChecked = enabled
        requireView().findViewById<AppCompatCheckBox>(R.id.dndStatusCheckBox).setOnCheckedChangeListener(dndCheckedListener)
        // Presence is always drawn as online, with the DND flag deciding the badge.
        requireView().findViewById<AvatarWithStatusImageView>(R.id.avatarView).updatePresenceState(Status.Online, enabled)
    }

    // endregion

    fun onUpdateRequired() {
        // Tells the host to show this screen with an empty toolbar title, an app bar elevation of
        // 4, no FAB, no attachment and no network switcher.
        fragmentBridgeViewModel.updateActivityConfiguration(
            destinationId = SocratesR.id.moreMenuScreen,
            activityConfiguration = ActivityConfiguration(
                toolbarTitle = "",
                appBarLayoutElevation = 4f,
                fabState = FabState.NONE,
                shouldShowAttachment = false,
                shouldShowNetworks = false
            )
        )
    }

    companion object {
        @JvmField
        val TAG: String = MoreMenuFragment::class.java.simpleName

        /**
         * Equals the group removed in initDynamicMenuItems, which keeps the rebuild from leaving
         * old entries behind.
         */
        @JvmField
        val MENU_GROUP_ID = SocratesR.id.entries_menu_group

        /**
         * Icon size and glyph text size passed to FontAwesome for every generated menu icon.
         */
        const val ICON_DP_SIZE = 24f
        const val ICON_TEXT_SIZE = 48f
    }
}

/*
 * Shows a screen of group lists split into tabs backed by a ViewPager, for either basic groups or
 * organization groups depending on the launch argument. onAttach runs first: it injects
 * dependencies, reads the current network and list type, checks the network's group permission to
 * decide between one and two pages, and collects the business unit and department labels.
 * onViewCreated then builds the tabs and pager from that state, paints them with the network's
 * toolbar colors, and sends a title and configuration to the activity's shared view model. The
 * pager's delegate reads pageCount, listType and the labels when pages and tab names are
 * requested.
 */
package com.vallelix.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.vallelix.model.GroupType;
import com.vallelix.storage.IDBHandler;
import com.vallelix.ui.activities.ActivityConfiguration;
import com.vallelix.ui.activities.users.SearchActivity;
import com.vallelix.ui.view.FabState;
import com.vallelix.usecase.StringProvider;
import com.vallelix.util.NetworkColors;
import com.vallelix.util.SharedStorageUtils;
import com.vallelix.util.UiUtils;
import com.vallelix.viewmodel.BridgeViewModel;
import com.vallelix.viewmodel.FragmentBridgeViewModel;

import javax.inject.Inject;

import dagger.android.support.AndroidSupportInjection;

import nl.vallelix.socrates.R;

public class TabbedGroupListFragment extends Fragment {
    /**
     * Position of the first tab, which always holds the user's own groups; any other position is
     * treated as the second tab.
     */
    private static final int PAGE_MY_GROUPS = 0;
    private static final int PAGE_COUNT = 2;

    /**
     * Starts at two pages and is reduced to one in onAttach for a user without group access.
     */
    private int pageCount = PAGE_COUNT;

    private boolean isExternalUser;
    /**
     * Always equal to isExternalUser. It hides the tab strip and chooses the 4f value passed in
     * the activity configuration.
     */
    private boolean isSingleTab;

    private String businessUnitLabel;
    private String departmentLabel;
    private String groupListType;
    private String networkEid;

    private TabLayout groupTabs;
    private ViewPager groupsPager;
    private ViewPagerAdapter adapter;
    private FragmentBridgeViewModel viewModel;

    @Inject
    IDBHandler dbHandler;

    @Inject
    SharedStorageUtils sharedStorageUtils;

    @Inject
    ViewModelProvider.Factory viewModelsFactory;

    @Inject
    StringProvider stringProvider;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_list_container, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // initViewModel must run before createContainerConfiguration, or viewModel is still null
        // and no configuration reaches the activity.
        super.onViewCreated(view, savedInstanceState);
        initViewModel();
        setHasOptionsMenu(true);

        groupTabs = view.findViewById(R.id.groups_tab_layout);
        groupsPager = view.findViewById(R.id.groups_view_pager);
        // The tabs are linked to the pager before configurePager sets the adapter. The tab labels
        // then come from whatever adapter the pager ends up with.
        groupTabs.setupWithViewPager(groupsPager);
        groupTabs.setVisibility(isSingleTab ? View.GONE : View.VISIBLE);

        configurePager(networkEid, groupListType);
        initElementsWithThemeColors(NetworkColors.getInstance());
        createContainerConfiguration();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Injection happens before super.onAttach and before any field use below, because
        // dbHandler and sharedStorageUtils are read right away.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);

        // Network from shared storage, list type from the launch arguments
        networkEid = sharedStorageUtils.getNetworkEid();
        groupListType = getArguments().getString(getString(R.string.NAV_ARG_GROUP_LIST_TYPE));

        // A network without the "access_network_groups" permission marks the user as external.
        // External users get a single page and no visible tabs.
        isExternalUser = !dbHandler.getNetwork(networkEid).hasPermission("access_network_groups");
        isSingleTab = isExternalUser;

        pageCount = isExternalUser ? 1 : PAGE_COUNT;

        // taking department label and business unit label
        for (GroupType gType : dbHandler.getGroupTypes(networkEid)) {
            if (gType.getId().equals("business_unit")) {
                businessUnitLabel = gType.getName();
            } else if (gType.getId().equals("department")) {
                departmentLabel = gType.getName();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int selectedResId = item.getItemId();
        // The search action opens group search for the current network and consumes the event; any
        // other item goes to the default handling.
        if (selectedResId == R.id.action_search) {
            startActivity(SearchActivity.getGroupsSearchIntent(requireActivity(), networkEid));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createContainerConfiguration() {
        // Any list type other than "basic" gets the organization title and organization screen id,
        // matching the "organization" branch used by the pager.
        boolean isBasic = groupListType.equals("basic");
        String title = getString(isBasic ? R.string.MENU_ITEM_GROUPS : R.string.MENU_ITEM_ORGANIZATION);

        ActivityConfiguration activityConfiguration = new ActivityConfiguration(
            title,
            isSingleTab ? 4f : 0f,
            FabState.NONE.INSTANCE,
            false,
            true
        );
        // viewModel stays null when the activity does not implement BridgeViewModel, and the
        // configuration is then silently skipped.
        if (viewModel != null) {
            viewModel.updateActivityConfiguration(isBasic ? R.id.groupsScreen : R.id.organizationScreen, activityConfiguration);
        }
    }

    private void initElementsWithThemeColors(NetworkColors networkColors) {
        int textColorOnToolbar = networkColors.getToolbarFgColor();

        groupTabs.setBackgroundColor(networkColors.getToolbarBgColor());
        // Unselected tabs use a color derived from the toolbar foreground, and the selected tab
        // uses that foreground color unchanged.
        groupTabs.setTabTextColors(UiUtils.getTabTextUnselectedColor(textColorOnToolbar), textColorOnToolbar);
    }

    // Create Pager Adapter and set titles
    private void configurePager(String networkEid, String listType) {
        adapter = new ViewPagerAdapter(getChildFragmentManager(), new ViewPagerAdapter.ViewPagerDelegate() {
            @Override
            public int getCount() {
                // Read at call time, so it reflects the value set in onAttach.
                return pageCount;
            }

            @Override
            public Fragment createFragment(int position) {
                // An unknown list type falls through to the basic lists. For example, a user with
                // access on "basic" gets page 0 as my basic groups and page 1 as all network
                // groups.
                switch (listType) {
                    case "organization":
                        return createEnterpriseGroupFragment(networkEid, position);
                    case "basic":
                    default:
                        return createBasicGroupFragment(networkEid, position, isExternalUser);
                }
            }

            @Override
            public String getName(int position) {
                return getTabName(listType, position);
            }
        });

        groupsPager.setAdapter(adapter);
    }

    private Fragment createBasicGroupFragment(String networkEid, int position, boolean isExternalUser) {
        // Any position other than 0 shows all network groups. For an external user only position 0
        // exists, because pageCount is 1, and it shows their own groups.
        if (position != PAGE_MY_GROUPS) {
            return GroupsListFragment.ofNetwork(networkEid);
        } else if (isExternalUser) {
            return GroupsListFragment.ofMyGroups(networkEid);
        }
        return GroupsListFragment.ofMyBasicGroups(networkEid);
    }

    private Fragment createEnterpriseGroupFragment(String networkEid, int position) {
        // Page 0 lists the user's enterprise groups and page 1 lists enterprise teams.
        return position != PAGE_MY_GROUPS
                ? GroupsListFragment.ofMyEnterpriseTeams(networkEid)
                : GroupsListFragment.ofMyEnterpriseGroups(networkEid);
    }

    private String getTabName(String listType, int position) {
        switch (listType) {
            case "organization":
                // For organization lists, page 0 is titled with the business unit label and page 1
                // with the department label, both read in onAttach.
                if (position == PAGE_MY_GROUPS) {
                    return stringProvider.getMyOrganizationLabel(businessUnitLabel);
                } else {
                    return stringProvider.getMyOrganizationLabel(departmentLabel);
                }
            case "basic":
            default:
                return position == PAGE_MY_GROUPS
                        ? getString(R.string.GROUP_SEARCH_MY_SEGMENT)
                        : getString(R.string.GROUP_SEARCH_ALL_SEGMENT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViewModel() {
        // The provider is scoped to the activity, so the view model it returns is shared with the
        // activity and its other fragments. It is only fetched when the activity implements
        // BridgeViewModel.
        ViewModelProvider viewModelProvider = new ViewModelProvider(requireActivity(), viewModelsFactory);

        if (requireActivity() instanceof BridgeViewModel) {
            viewModel = viewModelProvider.get(FragmentBridgeViewModel.class);
        }
    }
}

/*
 * Sets a user-list screen's title and tab layout from a collection type, then keeps tab titles in
 * step with counts reported back later. Callers bind a view, call setParameters, then initialize.
 * initialize picks a title and one configure routine, and each routine builds the tab descriptors
 * and passes them to the view with the network id. onTitleCountUpdated then renames a single tab
 * in both the view and the stored descriptor, and all view calls are skipped while no view is
 * bound.
 */
package com.vallelix.ui.activities.users

import com.vallelix.model.Network.Subscription.Type.ENTERPRISE
import com.vallelix.usecase.GetGroupTypesUseCase
import com.vallelix.usecase.GetMyGroupsUseCase
import com.vallelix.usecase.GetNetworkUseCase
import com.vallelix.usecase.GetUsersUseCase.UsersCollectionType
import com.vallelix.usecase.GetUsersUseCase.UsersCollectionType.LIKERS
import com.vallelix.usecase.GetUsersUseCase.UsersCollectionType.NEWS_ACKNOWLEDGERS
import com.vallelix.usecase.GetUsersUseCase.UsersCollectionType.NEWS_READERS
import com.vallelix.usecase.GetUsersUseCase.UsersCollectionType.TASK_COMPLETED
import com.vallelix.usecase.StringProvider
import com.vallelix.util.Logger
import com.vallelix.util.SharedStorageUtils
import java.text.NumberFormat
import javax.inject.Inject

class UserListContainerPresenter @Inject constructor(
    private val networkUseCase: GetNetworkUseCase,
    private val groupsUseCase: GetMyGroupsUseCase,
    private val groupTypesUseCase: GetGroupTypesUseCase,
    private val sharedStorageUtils: SharedStorageUtils,
    private val stringProvider: StringProvider,
    private val numberFormat: NumberFormat,
    private val logger: Logger,
) {
    /**
     * networkEid and collectionType are set only in setParameters, so calling initialize or
     * onTitleCountUpdated first throws on the uninitialized lateinit.
     */
    private lateinit var networkEid: String
    private var parentEid: String? = null
    private lateinit var collectionType: UsersCollectionType
    private var addresseesCount = 0
    /**
     * Once set, initialize does nothing, even if a new view is bound afterwards.
     */
    private var isInitialized = false
    /**
     * Kept so onTitleCountUpdated can rename the same descriptor objects the view was configured
     * with.
     */
    private var tabDescriptors: List<TabDescriptor>? = null
    private var view: UserListContainerView? = null

    fun bindView(view: UserListContainerView) {
        this.view = view
    }

    fun unbind() {
        view = null
    }

    fun setParameters(collectionType: UsersCollectionType, parentEid: String?, addresseesCount: Int) {
        // The !! throws if shared storage holds no network id at this point.
        networkEid = sharedStorageUtils.networkEid!!
        this.parentEid = parentEid
        this.collectionType = collectionType
        this.addresseesCount = addresseesCount
    }

    fun initialize() {
        if (isInitialized) return

        val customTitle: String = when (collectionType) {
            LIKERS -> stringProvider.likersTitle
            NEWS_READERS -> stringProvider.readersTitle
            NEWS_ACKNOWLEDGERS -> stringProvider.acknowledgersTitle
            TASK_COMPLETED -> stringProvider.taskAssigneesTitle
            else -> stringProvider.peopleTitle
        }

        view?.setTitle(customTitle)

        when (collectionType) {
            LIKERS -> configureLikersTab()
            NEWS_READERS -> configureReadersTab()
            NEWS_ACKNOWLEDGERS -> configureAcknowledgersTab()
            TASK_COMPLETED -> configureTaskCompletedTab()
            else -> configureDefaultTab()
        }

        // Set only after configuration finishes, so if a use case throws, the next initialize call
        // runs again.
        isInitialized = true
    }

    fun onTitleCountUpdated(position: Int, count: Int) {
        // Negative counts are dropped without touching any title.
        if (count < 0) return

        val numberString = numberFormat.format(count)
        // In each two-tab layout, position 0 is the positive tab (read, acknowledged, completed)
        // and any other position is the negative one. Task titles take the raw count, while the
        // others take the formatted string. Any other collection type returns before the view is
        // touched.
        val customTitle: String = when (collectionType) {
            NEWS_READERS -> {
                if (position == 0) {
                    stringProvider.getReadersReadCountTitle(numberString)
                } else {
                    stringProvider.getReadersUnreadCountTitle(numberString)
                }
            }
            NEWS_ACKNOWLEDGERS -> {
                if (position == 0) {
                    stringProvider.getAcknowledgersCountTitle(numberString)
                } else {
                    stringProvider.getNotAcknowledgersCountTitle(numberString)
                }
            }
            TASK_COMPLETED -> {
                if (position == 0) {
                    stringProvider.getCompletedTaskCountTitle(count)
                } else {
                    stringProvider.getNotCompletedTaskCountTitle(count)
                }
            }
            else -> return
        }

        view?.updateTabTitle(position, customTitle)
        // Positions at or past the list size only update the view; for example, position 2 with
        // two tabs leaves the descriptors unchanged.
        tabDescriptors?.takeIf { position < it.size }?.get(position)?.apply {
            name = customTitle
        }
    }

    private fun configureDefaultTab() {
        val network = networkUseCase.getNetwork(networkEid)
        val type = network?.subscriptionType

        // Enterprise networks get the business-unit tab first and the "all" tab second. With two
        // or more units, the tab is labelled from the group type name. With exactly one unit, it
        // uses that unit's name. With none, only the "all" tab remains and the tab bar is hidden.
        tabDescriptors = if (type == ENTERPRISE) {
            val myBusinessType = "business_unit"

            val myBusinessUnits = groupsUseCase.getGroups(myBusinessType)
            val organizationsTab = TabDescriptor.ofNetwork(stringProvider.allLabel)
            val businessUnitTab: TabDescriptor?
            if (myBusinessUnits.size > 1) {
                view?.showTabs()

                // Falls back to the raw group type key when no display name is known
                val name = groupTypesUseCase.getGroupTypeName(networkEid, myBusinessType) ?: run {
                    logger.report("Using fallback Group type name for group type businessUnit.")
                    myBusinessType
                }
                val businessUnit = stringProvider.getMyOrganizationLabel(name)
                businessUnitTab = TabDescriptor.ofOrganization(businessUnit)
            } else if (myBusinessUnits.isNotEmpty()) {
                view?.showTabs()

                businessUnitTab = TabDescriptor.ofOrganization(myBusinessUnits[0].name)
            } else {
                view?.hideTabs()

                businessUnitTab = null
            }

            businessUnitTab?.let { listOf(it, organizationsTab) } ?: listOf(organizationsTab)
        } else {
            view?.hideTabs()
            // Covers non-enterprise networks and a network the use case does not return, since a
            // null type is not ENTERPRISE.
            listOf(TabDescriptor(collectionType, "", parentEid))
        }
        // tabDescriptors was just assigned a non-null list, so the elvis return only satisfies the
        // nullable property type.
        view?.configureLists(networkEid, tabDescriptors ?: return)
    }

    private fun configureReadersTab() {
        // Only the read tab shows the addressee count at start; the unread tab keeps a plain title
        // until a count is reported.
        val numberString = numberFormat.format(addresseesCount)
        val readByTitle = stringProvider.getReadersReadCountTitle(numberString)
        val readByTab = TabDescriptor.ofReadersWhoRead(readByTitle, parentEid)

        val unreadTitle = stringProvider.unreadTitle
        val notReadTab = TabDescriptor.ofReadersWhoHaveNotRead(unreadTitle, parentEid)

        tabDescriptors = listOf(readByTab, notReadTab)
        view?.showTabs()
        view?.configureLists(networkEid, tabDescriptors ?: return)
    }

    private fun configureAcknowledgersTab() {
        val numberString = numberFormat.format(addresseesCount)
        val acknowledgedByTitle = stringProvider.getAcknowledgersCountTitle(numberString)
        val acknowledgedByTab = TabDescriptor.ofReadersWhoAcknowledged(acknowledgedByTitle, parentEid)

        val notAcknowledgedTitle = stringProvider.notAcknowledgersTitle
        val notAcknowledgedByTab = TabDescriptor.ofReadersWhoHaveNotAcknowledged(notAcknowledgedTitle, parentEid)

        tabDescriptors = listOf(acknowledgedByTab, notAcknowledgedByTab)
        view?.showTabs()
        view?.configureLists(networkEid, tabDescriptors ?: return)
    }

    private fun configureTaskCompletedTab() {
        // Both task tabs start at a count of 0; real counts arrive through onTitleCountUpdated.
        val completedTitle = stringProvider.getCompletedTaskCountTitle(0)
        val completedTab = TabDescriptor.ofAssigneesCompleted(completedTitle, parentEid)

        val notCompletedTitle = stringProvider.getNotCompletedTaskCountTitle(0)
        val notCompletedTab = TabDescriptor.ofAssigneesNotCompleted(notCompletedTitle, parentEid)

        tabDescriptors = listOf(completedTab, notCompletedTab)
        view?.showTabs()
        view?.configureLists(networkEid, tabDescriptors ?: return)
    }

    private fun configureLikersTab() {
        // Likers get a single untitled tab with the tab bar hidden, and onTitleCountUpdated never
        // renames it.
        tabDescriptors = listOf(TabDescriptor(LIKERS, "", parentEid))
        view?.hideTabs()
        view?.configureLists(networkEid, tabDescriptors ?: return)
    }
}

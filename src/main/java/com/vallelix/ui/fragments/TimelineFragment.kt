/*
 * Shows a scrollable timeline of messages for the current network, or for one group or one user
 * when the matching argument is set. onViewCreated injects dependencies, reads the network id,
 * builds a DelegatableAdapter whose tile callbacks either call TimelineViewModel or start
 * activities, and then starts observing the view model. Each TimelineState arrives in onChanged,
 * which diffs the items into the adapter, chooses which layout is visible, pushes an
 * ActivityConfiguration to the host, and acts on that state's one-shot fields such as navigation,
 * pin feedback, errors and poll animation. The DnD and platform announcement view models share one
 * banner observer, which routes their states into applyBannerVisibilityPriority. The fragment also
 * serves as the listener for the FAB, the message options sheet and the event reminder dialog, and
 * each of these paths ends in a view model call or an activity start.
 */
package com.vallelix.ui.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.AppUpdateTileDelegate
import com.vallelix.controller.adapter.delegates.EventTileDelegate
import com.vallelix.controller.adapter.delegates.GroupMembershipDelegate
import com.vallelix.controller.adapter.delegates.NewsTileDelegate
import com.vallelix.controller.adapter.delegates.PollTileDelegate
import com.vallelix.controller.adapter.delegates.UpdateTileDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.setVisible
import com.vallelix.extensions.toUri
import com.vallelix.extensions.visible
import com.vallelix.model.domain.MessageModel.Type
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.activities.ActivityConfigurationReceiver
import com.vallelix.ui.activities.EditHistoryActivity
import com.vallelix.ui.activities.EventDetailActivity
import com.vallelix.ui.activities.FullscreenImageActivity
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.activities.InboxActivity
import com.vallelix.ui.activities.NewsDetailActivity
import com.vallelix.ui.activities.RecipientListActivity
import com.vallelix.ui.activities.SimpleFragmentContainerActionListener
import com.vallelix.ui.activities.UpdateDetailActivity
import com.vallelix.ui.activities.VideoActivity
import com.vallelix.ui.activities.compose.ComposeNewsActivity
import com.vallelix.ui.activities.compose.ComposePollActivity
import com.vallelix.ui.activities.polls.PollDetailActivity
import com.vallelix.ui.activities.profile.user.UserActivity
import com.vallelix.ui.activities.users.UserListActivity
import com.vallelix.ui.fragments.options.message.MessageOptionsFragment
import com.vallelix.ui.fragments.settings.dnd.DndViewModel
import com.vallelix.ui.fragments.settings.eventreminders.DefaultEventReminderSettingsActivity
import com.vallelix.ui.fragments.settings.eventreminders.eventremindersettings.EventReminderSettingsDialogFragment
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.GroupMembershipTileUiModel
import com.vallelix.ui.models.HasDate
import com.vallelix.ui.models.Message
import com.vallelix.ui.rendererers.PlatformAnnouncementRenderer
import com.vallelix.ui.state.UiStateRender
import com.vallelix.ui.state.banners.BannerUiState
import com.vallelix.ui.view.ComposeMessageActivity
import com.vallelix.ui.view.FabAction
import com.vallelix.ui.view.FabState
import com.vallelix.usecase.OptionType
import com.vallelix.usecase.StringProvider
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.util.LoadMoreListener
import com.vallelix.util.Logger
import com.vallelix.util.PermissionUtil
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.argumentOrNull
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.delegates.messageactions.NavigateToCompose
import com.vallelix.viewmodel.delegates.messageactions.NavigateToEdit
import com.vallelix.viewmodel.delegates.messageactions.NavigateToGroup
import com.vallelix.viewmodel.delegates.messageactions.NavigateToRecipients
import com.vallelix.viewmodel.delegates.messageactions.NavigateToUser
import com.vallelix.viewmodel.delegates.messageactions.NavigateToUserFailed
import com.vallelix.viewmodel.delegates.messageactions.ReasonNavigateFailed
import com.vallelix.viewmodel.platformannouncement.PlatformAnnouncementViewModel
import com.vallelix.viewmodel.timeline.TimelineRestriction
import com.vallelix.viewmodel.timeline.TimelineState
import com.vallelix.viewmodel.timeline.TimelineViewModel

import dagger.android.support.AndroidSupportInjection

import javax.inject.Inject

import kotlinx.android.synthetic.main.fragment_timeline.*

import nl.vallelix.socrates.R

/**
 * Implements the state observer and the listener interfaces itself, so the same instance is passed
 * to the view model, the options sheet, the reminder dialog and the host container as their
 * callback target.
 */
class TimelineFragment :
    Fragment(),
    UiStateRender<TimelineState>,
    Observer<TimelineState>,
    SimpleFragmentContainerActionListener,
    MessageOptionsFragment.ActionsListener,
    EventReminderSettingsDialogFragment.Listener {

    /**
     * Selects which container showView makes visible; EMPTY and RESTRICTED share emptyLayout and
     * differ only in the texts that renderEmptyView writes first.
     */
    enum class ViewState {
        EMPTY, ERROR, LOADING, CONTENT, RESTRICTED
    }

    /**
     * Read and written through the argumentOrNull delegate; the companion factories set at most
     * one of these, and when both are null the fragment shows the network timeline.
     */
    private var groupEid: String? by argumentOrNull()
    private var userEid: String? by argumentOrNull()

    @Inject
    lateinit var stringProvider: StringProvider

    @Inject
    lateinit var analytics: AnalyticsWrapper

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    /**
     * Only assigned when the host activity is a BridgeViewModel, so every use goes through a
     * null-safe call and is skipped for other hosts.
     */
    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null

    private lateinit var viewModel: TimelineViewModel
    private lateinit var dndViewModel: DndViewModel
    private lateinit var platformAnnouncementViewModel: PlatformAnnouncementViewModel

    /**
     * Assigned in onViewCreated from shared storage with a non-null assertion, so a missing stored
     * value throws there; every view model call passes it, so none of them may run before
     * onViewCreated.
     */
    private lateinit var networkEid: String

    private lateinit var adapter: DelegatableAdapter
    private lateinit var loadMoreListener: LoadMoreListener

    /**
     * Stays null until the host calls onUpdateRequired(receiver); configuration updates sent
     * before that reach only the bridge view model, if any.
     */
    private var receiver: ActivityConfigurationReceiver? = null

    /**
     * Gates the search flag in the activity configuration and whether platform announcements are
     * observed at all.
     */
    private val isNetworkTimeline: Boolean
        get() = groupEid == null && userEid == null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_timeline, container, false)

    /**
     * The order of steps matters: injection must come before sharedStorageUtils and
     * viewModelsFactory are read, the adapter must exist before LoadMoreListener wraps it, and
     * initViewModel must run before onUpdateRequired, the bridge observer and the state observer,
     * all of which use the view models.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Injection happens here rather than in onAttach, so no injected field may be touched by
        // an earlier lifecycle callback.
        AndroidSupportInjection.inject(this)

        val context = requireContext()
        networkEid = sharedStorageUtils.networkEid!!

        // Pull-to-refresh and the retry button do the same work: reload the compose options, which
        // feed the FAB state, and then reload the timeline data from the start.
        pullToRefresh.setOnRefreshListener {
            viewModel.loadComposeOptions(networkEid, groupEid, userEid)
            viewModel.loadData(networkEid, groupEid, userEid)
        }
        retryButton.setOnClickListener {
            viewModel.loadComposeOptions(networkEid, groupEid, userEid)
            viewModel.loadData(networkEid, groupEid, userEid)
        }

        recyclerView.layoutManager = LinearLayoutManager(context)

        adapter = setupAdapter(context)
        recyclerView.adapter = adapter

        // Pages by date: the cursor is the sortedDate of the last item that implements HasDate, so
        // trailing items without a date are skipped. For example, with items [A dated t1, B dated
        // t2, G with no date] the call passes t2; if no item has a date it passes null.
        loadMoreListener = LoadMoreListener(adapter) {
            val lastItem = adapter.items.lastOrNull { it is HasDate } as HasDate?
            viewModel.loadMore(networkEid, groupEid, userEid, lastItem?.sortedDate)
        }
        recyclerView.addOnScrollListener(loadMoreListener)

        // Must precede onUpdateRequired, which pushes a configuration through
        // fragmentBridgeViewModel and calls viewModel.loadComposeOptions.
        initViewModel()
        onUpdateRequired()
        // FAB taps made in the host activity reach this fragment through the bridge view model and
        // are routed to onFabClicked; without a bridge, FAB actions come only through the
        // SimpleFragmentContainerActionListener call.
        fragmentBridgeViewModel?.observeActivityCalls(viewLifecycleOwner) {
            it.fabAction.get(it)?.let(this::onFabClicked)
        }
        // The observer is attached before initTimeline, so the states produced by initialising the
        // timeline are delivered to onChanged.
        viewModel.observeUiState(viewLifecycleOwner, this)
        viewModel.initTimeline(networkEid, groupEid, userEid)

        setupBanners()
    }

    /**
     * Only a successful return from a compose screen scrolls the list to the top, so a newly
     * posted message is shown; results for the other request codes used by the detail screens are
     * ignored here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == COMPOSE_MESSAGE_REQUEST_CODE) {
            recyclerView.smoothScrollToPosition(0)
        }
    }

    private fun initViewModel() {
        // The provider is scoped to the activity, so these view models are shared with other
        // fragments of the same activity and outlive this fragment's view.
        with(ViewModelProvider(requireActivity(), viewModelsFactory)) {
            viewModel = get(TimelineViewModel::class.java)
            dndViewModel = get(DndViewModel::class.java)
            platformAnnouncementViewModel = get(PlatformAnnouncementViewModel::class.java)
            if (requireActivity() is BridgeViewModel) {
                fragmentBridgeViewModel = get(FragmentBridgeViewModel::class.java)
            }
        }
    }

    /**
     * A null state is ignored. Otherwise the items are rendered first, so that the visibility
     * choice and the poll animation below work on the updated adapter list.
     */
    override fun onChanged(state: TimelineState?) {
        if (state != null) {
            // Mirrors the loading flag into the scroll listener so that scrolling does not request
            // another page while one is already loading.
            loadMoreListener.isLoading = state.isLoading
            renderItems(state.items)
            // This line can only switch the spinner off: it stays on only while it was already
            // spinning and the state is still loading (true && false gives false); starting it is
            // left to the user's pull gesture.
            pullToRefresh.isRefreshing = pullToRefresh.isRefreshing && state.isLoading

            // Only a non-null FAB state produces a configuration: timeline title, the fixed 4f
            // value, the FAB state, search only on the network timeline when the state enables it,
            // and a flag for any timeline restriction. The configuration is sent to both the
            // bridge view model and the receiver.
            state.fabState.get(state)?.let {
                val configuration = ActivityConfiguration(
                    getString(R.string.MENU_ITEM_TIMELINE),
                    4f,
                    it,
                    false,
                    isNetworkTimeline && state.isSearchEnabled,
                    state.timelineRestriction != TimelineRestriction.Unrestricted
                )
                fragmentBridgeViewModel?.updateActivityConfiguration(R.id.timelineScreen, configuration)
                receiver?.update(configuration)
            }

            // Order of precedence: existing items win over everything, so a reload keeps the list
            // visible; loading comes next, and a restriction outranks an error. For example, no
            // items, not loading, restricted and errored gives RESTRICTED.
            if (state.items.isNotEmpty()) {
                showView(ViewState.CONTENT)
            } else if (state.isLoading) {
                showView(ViewState.LOADING)
            } else if (state.timelineRestriction != TimelineRestriction.Unrestricted) {
                renderEmptyView(ViewState.RESTRICTED, state.timelineRestriction)
            } else if (state.isError) {
                showView(ViewState.ERROR)
            } else {
                renderEmptyView(ViewState.EMPTY)
            }

            // The navigation event comes from view model actions such as openRecipients,
            // openComposeScreen and openEditMessage; event types not listed here are ignored.
            state.navigateTo.get(state)?.let { nt ->
                when (nt) {
                    is NavigateToUser -> navigateToUserScreen(nt.userEid)
                    is NavigateToUserFailed ->
                        if (nt.reasonNavigateFailed is ReasonNavigateFailed.UserAnonymized) {
                            Toast.makeText(context, R.string.CONVERSATION_DELETED_USER_BANNER, Toast.LENGTH_LONG).show()
                        }
                    is NavigateToGroup -> navigateToGroupScreen(nt.groupEid)
                    is NavigateToCompose -> navigateToComposeActivity(nt.messageType, nt.recipientEid, nt.isSingleRecipient)
                    is NavigateToEdit -> navigateToEditActivity(nt.messageType, nt.messageEid)
                    is NavigateToRecipients -> navigateToRecipientsScreen(nt.messageEid)
                    else -> Unit
                }
            }

            // The pin feedback text is shown as a short snackbar only while the fragment still has
            // a view.
            state.pinMessage.get(state)?.let { message ->
                view?.let { Snackbar.make(it, message, Snackbar.LENGTH_SHORT).show() }
            }

            // Errors are passed to ErrorHandler together with the host activity, which must be
            // attached when this runs.
            state.error.get(state)?.let { ErrorHandler.handleError(requireActivity(), it) }

            // Locates the voted poll by eid among the adapter items, treating every item as a
            // Message, and forces a rebind of that row so it redraws even if the diff sees no
            // change; when no eid matches, indexOfFirst yields -1 and that value is passed on
            // unchanged.
            state.animateVotedPoll.get(state)?.let { poll ->
                val position = adapter.items.indexOfFirst { poll.eid == (it as Message).eid }
                adapter.updateItem(poll, position, forceUpdate = true)
            }
        }
    }

    /**
     * Writes the title and description for the empty or restricted case and then shows the empty
     * layout; the restriction argument is read only for RESTRICTED.
     */
    private fun renderEmptyView(emptyViewState: ViewState, timelineRestriction: TimelineRestriction? = null) {
        when (emptyViewState) {
            ViewState.EMPTY -> {
                emptyTitleTextView.text = getString(R.string.NO_DATA_TITLE)
                emptyDescriptionTextView.text = getString(R.string.TIMELINE_EMPTY_TEXT)
            }

            ViewState.RESTRICTED -> {
                // Restrictions other than these two leave whatever texts the empty layout last
                // held.
                when (timelineRestriction) {
                    TimelineRestriction.BlockedForExternalUser -> {
                        emptyTitleTextView.text = getString(R.string.PROFILE_NO_ACCESS_TITLE)
                        emptyDescriptionTextView.text = getString(R.string.PROFILE_NO_ACCESS_TEXT)
                    }

                    TimelineRestriction.AnonymizedProfile -> {
                        emptyTitleTextView.text = getString(R.string.PROFILE_NO_ACCESS_ANONYMIZED_USER_TITLE)
                        emptyDescriptionTextView.text = getString(R.string.PROFILE_NO_ACCESS_ANONYMIZED_USER_TEXT)
                    }

                    else -> {
                        // No special content for other restrictions
                    }
                }
            }
            else -> { /* no-op */ }
        }

        showView(emptyViewState)
    }

    /**
     * Replaces the list through a diff and keeps the user pinned to the top when a new first item
     * arrives, but only if they were already looking at the top.
     */
    private fun renderItems(messages: List<Message>) {
        val firstItem = (adapter.items.firstOrNull() as? Message)
        val firstNewItem = messages.firstOrNull()

        // The old list is captured before setItemsWithDiffs so the diff callback compares the
        // previous contents with the new ones.
        val oldItems = adapter.items
        adapter.setItemsWithDiffs(messages, CommonDiffUtilCallback(oldItems, messages))

        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        // Compares with Message equality, so a first item whose contents changed in place also
        // counts as changed, not only a newly prepended one.
        val firstItemHasChanged = firstItem != firstNewItem
        val firstItemVisibleIsZero = layoutManager.findFirstVisibleItemPosition() == 0
        // findViewByPosition returns null when row 0 is not laid out, which counts as not at the
        // top. Example: a 100px row with top -20 gives -top 20 < 50, so it counts as mostly
        // visible; top -60 does not.
        val firstItemViewTop = layoutManager.findViewByPosition(0)?.let {
            // More than 50% of the first item is visible
            it.top <= 0 && -it.top < it.height / 2
        } ?: false

        // All three checks must hold; a user who has scrolled down, or who sees less than half of
        // row 0, keeps their position when new items arrive.
        if (firstItemHasChanged && firstItemVisibleIsZero && firstItemViewTop) {
            recyclerView.scrollToPosition(0)
        }
    }

    /**
     * The host hands over its receiver; it is stored first so that the baseline configuration
     * below reaches it.
     */
    override fun onUpdateRequired(receiver: ActivityConfigurationReceiver) {
        this.receiver = receiver
        onUpdateRequired()
    }

    /**
     * Pushes a baseline configuration with FabState.NONE to the receiver and the bridge, then asks
     * for compose options. The FAB stays at NONE until a later state carries a FAB state and
     * onChanged sends a new configuration.
     */
    private fun onUpdateRequired() {
        val configuration = ActivityConfiguration(
            getString(R.string.MENU_ITEM_TIMELINE),
            4f,
            FabState.NONE,
            false
        )
        receiver?.update(configuration)
        fragmentBridgeViewModel?.updateActivityConfiguration(R.id.timelineScreen, configuration)
        viewModel.loadComposeOptions(networkEid, groupEid, userEid)
    }

    /**
     * Maps FAB actions to message types and ignores any other action. The view model decides where
     * to go, and the result comes back to onChanged as a NavigateToCompose event.
     */
    override fun onFabClicked(fabAction: FabAction) {
        val newMessageType = when (fabAction) {
            FabAction.UPDATE -> Type.UPDATE
            FabAction.POLL -> Type.POLL
            FabAction.NEWS -> Type.NEWS
            FabAction.PRIVATE -> Type.PRIVATE
            else -> null
        }

        if (newMessageType != null) {
            viewModel.openComposeScreen(newMessageType, networkEid, groupEid, userEid)
        }
    }

    /**
     * Handles a choice from the options sheet. The legacy type value is converted through
     * Type.fromLegacy, and most options become a view model call scoped to the network. VIEW opens
     * the detail screen unpinned and scrolled to comments, EDIT_HISTORY opens its own activity,
     * and unlisted options do nothing.
     */
    override fun applyMessageAction(actionData: MessageOptionsFragment.ActionsListener.ActionData) {
        val messageEid = actionData.messageEid
        val messageType = Type.fromLegacy(actionData.messageType)

        when (actionData.optionType) {
            OptionType.EDIT -> viewModel.openEditMessage(messageEid, messageType)
            OptionType.VIEW -> handleMessageClicked(messageEid, messageType, false, true)
            OptionType.DELETE -> viewModel.delete(networkEid, messageEid, messageType)
            OptionType.NOTIFICATIONS_ON -> viewModel.changeSubscribed(networkEid, messageEid, true)
            OptionType.NOTIFICATIONS_OFF -> viewModel.changeSubscribed(networkEid, messageEid, false)
            OptionType.COMMENTABLE -> viewModel.changeCommentable(networkEid, messageEid, true)
            OptionType.NOT_COMMENTABLE -> viewModel.changeCommentable(networkEid, messageEid, false)
            OptionType.LOCK -> viewModel.changeLocked(networkEid, messageEid, messageType, false)
            OptionType.UNLOCK -> viewModel.changeLocked(networkEid, messageEid, messageType, true)
            OptionType.PIN -> viewModel.pin(networkEid, messageEid, actionData.chosenDate, messageType)
            OptionType.UNPIN -> viewModel.unpin(networkEid, messageEid)
            OptionType.UN_VOTE -> viewModel.retractVote(networkEid, messageEid)
            OptionType.END_POLL -> viewModel.endPoll(networkEid, messageEid)
            OptionType.CANCEL_EVENT -> viewModel.cancelEvent(networkEid, messageEid)
            OptionType.REINSTATE_EVENT -> viewModel.reinstateEvent(networkEid, messageEid)
            OptionType.EDIT_HISTORY -> startActivity(EditHistoryActivity.getIntent(requireContext(), networkEid, messageEid))
            OptionType.REMOVE_TRANSLATION -> viewModel.removeTranslation(messageEid)
            else -> Unit
        }
    }

    /**
     * requireNotNull(view) throws if the reminder result arrives after the view is destroyed; the
     * snackbar action opens the default reminder settings for this network.
     */
    override fun onEventReminderSetSuccess(message: String) {
        Snackbar.make(requireNotNull(view), message, Snackbar.LENGTH_LONG)
            .setAction(R.string.EVENT_REMINDER_DEFAULT_SETTINGS) {
                startActivity(DefaultEventReminderSettingsActivity.newIntent(requireContext(), networkEid))
            }
            .setActionTextColor(requireContext().getColorCompat(R.color.event_reminder_snackbar_action_color))
            .show()
    }

    /**
     * Shows exactly one of four containers; the content list lives inside pullToRefresh, so hiding
     * it also hides the list.
     */
    private fun showView(viewState: ViewState) {
        pullToRefresh.setVisible(viewState == ViewState.CONTENT)
        errorLayout.setVisible(viewState == ViewState.ERROR)
        loadingLayout.setVisible(viewState == ViewState.LOADING)
        emptyLayout.setVisible(viewState == ViewState.EMPTY || viewState == ViewState.RESTRICTED)
    }

    /**
     * Registers one delegate per tile kind. On every message tile, a normal click and a pinned
     * click differ only in the pinned flag; like and recipient taps go to the view model, while
     * likers, users and attachments navigate directly.
     */
    private fun setupAdapter(context: Context): DelegatableAdapter {
        val adapter = DelegatableAdapter()

        adapter.addDelegate(
            EventTileDelegate(
                context,
                onMessageClicked = { message -> handleMessageClicked(message.eid, message.type, pinned = false) },
                onMessageOptionsClicked = { handleMessageOptions(it) },
                onPinnedMessageClicked = { message -> handleMessageClicked(message.eid, message.type, pinned = true) },
                onAnswerClicked = { event, status -> viewModel.changeEventStatus(networkEid, event, status) },
                onRecipientsClicked = { viewModel.openRecipients(networkEid, it.eid) },
                onLikeClicked = { viewModel.changeLike(networkEid, it) },
                onLikersClicked = { navigateToLikersScreen(it.eid) },
                onReminderClicked = ::navigateToReminderSettingsDialog
            )
        )
        adapter.addDelegate(
            NewsTileDelegate(
                context,
                stringProvider,
                onMessageClicked = { message -> handleMessageClicked(message.eid, message.type, pinned = false) },
                onMessageOptionsClicked = { handleMessageOptions(it) },
                onIdentityClicked = { navigateToUserScreen(it) },
                onPinnedMessageClicked = { message -> handleMessageClicked(message.eid, message.type, pinned = true) },
                onRecipientsClicked = { viewModel.openRecipients(networkEid, it.eid) },
                onLikeClicked = { viewModel.changeLike(networkEid, it) },
                onLikersClicked = { navigateToLikersScreen(it.eid) }
            )
        )
        adapter.addDelegate(
            UpdateTileDelegate(
                context,
                stringProvider,
                onMessageClicked = { message -> handleMessageClicked(message.eid, message.type, pinned = false) },
                onMessageOptionsClicked = { handleMessageOptions(it) },
                onIdentityClicked = { navigateToUserScreen(it) },
                onPinnedMessageClicked = { message -> handleMessageClicked(message.eid, message.type, pinned = true) },
                onRecipientsClicked = { viewModel.openRecipients(networkEid, it.eid) },
                onLikeClicked = { viewModel.changeLike(networkEid, it) },
                onLikersClicked = { navigateToLikersScreen(it.eid) },
                onAttachmentClicked = ::handleAttachmentClick,
                onSliderClicked = ::navigateToSliderScreen
            )
        )
        adapter.addDelegate(
            AppUpdateTileDelegate(
                context,
                stringProvider,
                onMessageClicked = { message -> handleMessageClicked(message.eid, message.type, pinned = false) },
                onMessageOptionsClicked = { handleMessageOptions(it) },
                onIdentityClicked = { navigateToUserScreen(it) },
                onAppClicked = { navigateToAppScreen(it) },
                onPinnedMessageClicked = { message -> handleMessageClicked(message.eid, message.type, pinned = true) },
                onRecipientsClicked = { viewModel.openRecipients(networkEid, it.eid) },
                onLikeClicked = { viewModel.changeLike(networkEid, it) },
                onLikersClicked = { navigateToLikersScreen(it.eid) },
                onAttachmentClicked = ::handleAttachmentClick,
                onSliderClicked = ::navigateToSliderScreen
            )
        )
        adapter.addDelegate(
            PollTileDelegate(
                context,
                stringProvider,
                onAnswerClicked = { messageEid, answerEid, hasVoted ->
                    handleAnswerClick(hasVoted, messageEid, answerEid)
                },
                onMessageClicked = { message -> handleMessageClicked(message.eid, message.type, pinned = false) },
                onMessageOptionsClicked = { handleMessageOptions(it) },
                onIdentityClicked = { navigateToUserScreen(it) },
                onPinnedMessageClicked = { message -> handleMessageClicked(message.eid, message.type, pinned = true) },
                onRecipientsClicked = { viewModel.openRecipients(networkEid, it.eid) },
                onLikeClicked = { viewModel.changeLike(networkEid, it) },
                onLikersClicked = { navigateToLikersScreen(it.eid) }
            )
        )

        // Group membership tile clicks are forwarded to the host activity only if it implements
        // PinnedMessageListener; with any other host the click is dropped.
        adapter.addDelegate(GroupMembershipDelegate(context) {
            (activity as? PinnedMessageListener)?.onPinnedMessageClicked(it)
        })

        return adapter
    }

    /**
     * Tapping an answer after voting does not change the vote: it asks for confirmation and
     * retracts the vote on the positive button, ignoring answerEid. Cancel only closes the dialog,
     * and a first vote goes straight to the view model.
     */
    private fun handleAnswerClick(hasVoted: Boolean, messageEid: String, answerEid: String) {
        if (hasVoted) {
            AlertDialog.Builder(
                requireContext(),
                R.style.AppCompatAlertDialogStyle
            ).apply {
                setTitle(getString(R.string.CONFIRM_RETRACT_VOTE))
                setMessage(getString(R.string.CONFIRM_RETRACT_VOTE_DESCRIPTION))
                setPositiveButton(getString(R.string.RETRACT)) { _, _ -> viewModel.retractVote(networkEid, messageEid) }
                setNegativeButton(getString(R.string.ACTION_CANCEL), null)
            }.create().show()
        } else {
            viewModel.vote(networkEid, messageEid, answerEid)
        }
    }

    /**
     * Wires both banner sources through one TimelineBannerObserver bound to this fragment, which
     * makes its states go through applyBannerVisibilityPriority. Announcement links open in
     * whatever app handles ACTION_VIEW for the link.
     */
    private fun setupBanners() {
        val platformCardView = platformAnnouncementCardView
        val dismissClickListener = View.OnClickListener {
            platformAnnouncementViewModel.dismissAnnouncement()
        }
        val renderer = PlatformAnnouncementRenderer(
            platformCardView,
            dismissClickListener,
            onLinkClicked = { link ->
                val intent = Intent(Intent.ACTION_VIEW, link.toUri())
                requireActivity().startActivity(intent)
            }
        )
        // One observer serves both the DnD and the announcement view models, and every state goes
        // through the priority check.
        val bannerObserver = TimelineBannerObserver(this, renderer)

        // DnD state is observed on every timeline, but announcements only on the network timeline,
        // where subscribe runs after the observer is attached so the first state is not missed.
        dndViewModel.observeUiState(viewLifecycleOwner, bannerObserver)

        if (isNetworkTimeline) {
            platformAnnouncementViewModel.observeUiState(viewLifecycleOwner, bannerObserver)
            platformAnnouncementViewModel.subscribe()
        }
    }

    /**
     * Turns DnD off, passing whether the device uses 24-hour time.
     */
    fun turnOffDnd() = dndViewModel.setDndStatus(false, DateFormat.is24HourFormat(requireContext()))

    /**
     * Decides which banner is shown; a platform announcement takes priority over the DnD banner.
     */
    fun applyBannerVisibilityPriority(state: BannerUiState) {
        // An announcement with a model hides the DnD container. Without a model, the DnD state is
        // re-posted so the DnD banner can be judged again, and the card's visibility follows the
        // model's presence. A DnD state shows its container only when DnD is enabled and the card
        // is not visible at that moment.
        when (state) {
            is BannerUiState.PlatformAnnouncementUiState -> {
                if (state.platformAnnouncementUiModel != null) {
                    dndContainer.setVisible(false)
                } else {
                    dndViewModel.rePostDndUiState()
                }
                platformAnnouncementCardView.setVisible(state.platformAnnouncementUiModel != null)
            }

            is BannerUiState.DndUiState -> {
                dndContainer.setVisible(state.dnd?.dndEnabled == true && !platformAnnouncementCardView.visible)
            }
        }
    }

    /**
     * Opens the detail screen for the message type with its own request code. The nullable scroll
     * flag is turned into a Boolean with == true for polls and updates and passed unchanged for
     * news. Unsupported types are only logged.
     */
    private fun handleMessageClicked(messageEid: String, type: Type, pinned: Boolean, scrollToCommentSection: Boolean? = false) {
        when (type) {
            Type.UPDATE -> navigateToUpdate(messageEid, pinned, scrollToCommentSection)
            Type.NEWS -> startActivityForResult(
                NewsDetailActivity.getIntent(requireContext(), networkEid, messageEid, pinned, scrollToCommentSection),
                6
            )
            Type.POLL -> startActivityForResult(
                PollDetailActivity.getIntent(requireContext(), networkEid, messageEid, scrollToCommentSection == true),
                7
            )
            Type.EVENT -> startActivityForResult(
                EventDetailActivity.getIntent(requireContext(), networkEid, messageEid, pinned),
                5
            )
            else -> Logger.reportWarning(TAG, "not implemented: $type")
        }
    }

    /**
     * Opens the update detail for a result; a null scroll flag is treated as false.
     */
    private fun navigateToUpdate(messageEid: String, pinned: Boolean, scrollToCommentSection: Boolean? = false) {
        startActivityForResult(
            UpdateDetailActivity.getIntent(requireContext(), networkEid, messageEid, scrollToCommentSection == true),
            2
        )
    }

    private fun navigateToGroupScreen(groupEid: String) {
        startActivity(GroupActivity.getStartIntent(requireContext(), networkEid, groupEid))
    }

    private fun navigateToUserScreen(userEid: String) {
        startActivity(UserActivity.getStartIntent(requireContext(), networkEid, userEid))
    }

    private fun navigateToAppScreen(appEid: String) {
    }

    private fun navigateToRecipientsScreen(messageEid: String) {
        startActivity(RecipientListActivity.getStartIntent(requireContext(), networkEid, messageEid))
    }

    /**
     * Opens the list of users who liked the message; this intent carries no network id.
     */
    private fun navigateToLikersScreen(messageEid: String) {
        val context = requireContext()
        val intent = UserListActivity.getLikersIntent(context, messageEid)
        requireContext().startActivity(intent)
    }

    /**
     * The fragment registers itself as the dialog's listener, which is how
     * onEventReminderSetSuccess gets called.
     */
    private fun navigateToReminderSettingsDialog(eid: String) {
        EventReminderSettingsDialogFragment.newInstance(networkEid, eid)
            .apply { setListener(this@TimelineFragment) }
            .show(requireFragmentManager(), EventReminderSettingsDialogFragment.TAG)
    }

    /**
     * Only polls and updates can be edited from here; an edit event for any other type does
     * nothing.
     */
    private fun navigateToEditActivity(messageType: Type, messageEid: String) {
        when (messageType) {
            Type.POLL -> navigateToEditPoll(messageEid)
            Type.UPDATE -> navigateToEditMessage(messageEid)
            else -> Unit
        }
    }

    /**
     * Private messages open a chat in the inbox without waiting for a result; the other types
     * start for COMPOSE_MESSAGE_REQUEST_CODE so onActivityResult can scroll to the top. The update
     * and poll intents receive the negated single-recipient flag, while news receives it as is.
     */
    private fun navigateToComposeActivity(messageType: Type, recipientEid: String, isSingleRecipient: Boolean) {
        when (messageType) {
            Type.UPDATE -> navigateToComposeUpdateActivity(recipientEid, isSingleRecipient)
            Type.PRIVATE -> navigateToConversationActivity(recipientEid)
            Type.POLL -> navigateToComposePollActivity(recipientEid, isSingleRecipient)
            Type.NEWS -> navigateToComposeNewsActivity(recipientEid, isSingleRecipient)
            else -> Logger.reportWarning(TAG, "not implemented: $messageType")
        }
    }

    private fun navigateToConversationActivity(recipientEid: String) {
        startActivity(InboxActivity.getStartChatIntent(requireContext(), recipientEid))
    }

    private fun navigateToComposeNewsActivity(recipient: String, isSingleRecipient: Boolean) {
        startActivityForResult(
            ComposeNewsActivity.newNewsIntent(requireContext(), networkEid, recipient, isSingleRecipient),
            COMPOSE_MESSAGE_REQUEST_CODE
        )
    }

    private fun navigateToComposeUpdateActivity(recipient: String, isSingleRecipient: Boolean) {
        startActivityForResult(
            ComposeMessageActivity.newUpdateIntent(requireContext(), networkEid, recipient, !isSingleRecipient),
            COMPOSE_MESSAGE_REQUEST_CODE
        )
    }

    private fun navigateToComposePollActivity(recipient: String, isSingleRecipient: Boolean) {
        startActivityForResult(
            ComposePollActivity.newPollIntent(requireContext(), networkEid, recipient, !isSingleRecipient),
            COMPOSE_MESSAGE_REQUEST_CODE
        )
    }

    private fun navigateToEditMessage(messageEid: String) {
        startActivity(ComposeMessageActivity.editUpdateIntent(requireContext(), networkEid, messageEid))
    }

    private fun navigateToEditPoll(messageEid: String) {
        startActivity(ComposePollActivity.editPollIntent(requireContext(), networkEid, messageEid))
    }

    /**
     * URLs and names are mapped in the same order, so startPosition indexes both lists alike.
     */
    private fun navigateToSliderScreen(
        pageAttachment: AttachmentUiModel.Slider,
        startPosition: Int
    ) {
        val urls = pageAttachment.attachments.map { it.url }
        val names = pageAttachment.attachments.map { it.name }

        startActivity(FullscreenImageActivity.getStartIntent(requireContext(), startPosition, urls, names))
    }

    /**
     * Images, videos and links open in viewers. A file is downloaded through the view model only
     * when ensureStoragePermission returns true, so with no permission the tap does nothing at
     * that moment.
     */
    private fun handleAttachmentClick(item: AttachmentUiModel) {
        when (item) {
            is AttachmentUiModel.Image -> {
                startActivity(FullscreenImageActivity.getStartIntent(requireContext(), item.url, item.name))
            }

            is AttachmentUiModel.File -> {
                if (PermissionUtil.ensureStoragePermission(requireActivity())) {
                    viewModel.downloadFile(networkEid, item)
                }
            }

            is AttachmentUiModel.Video -> {
                startActivity(VideoActivity.getStartIntent(activity, item.hls, item.url, item.name))
            }

            is AttachmentUiModel.Url -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.url)))
            }

            else -> Unit
        }
    }

    /**
     * The options sheet always hides REMOVE_TRANSLATION and reports back to applyMessageAction. It
     * is shown only while fragmentManager is non-null, and unsupported types are logged.
     */
    private fun handleMessageOptions(message: Message) {
        when (message.type) {
            Type.EVENT, Type.PRIVATE, Type.UPDATE, Type.POLL, Type.NEWS -> {
                val optionsFragment = MessageOptionsFragment
                    .newInstance(
                        message.eid,
                        message.type.type,
                        networkEid,
                        optionsToHide = listOf(OptionType.REMOVE_TRANSLATION)
                    )
                    .apply { setListener(this@TimelineFragment) }
                fragmentManager?.let { optionsFragment.show(it, MessageOptionsFragment.TAG) }
            }

            else -> Logger.reportWarning(TAG, "not implemented: ${message.type}")
        }
    }

    /**
     * Implemented by host activities that want group membership tile clicks; see the
     * GroupMembershipDelegate callback.
     */
    interface PinnedMessageListener {
        fun onPinnedMessageClicked(message: GroupMembershipTileUiModel)
    }

    companion object {

        private val TAG = TimelineFragment::class.java.simpleName

        @JvmField
        val FULL_TAG: String = TimelineFragment::class.java.name

        /**
         * Shared by all three compose-for-result starts and the only request code checked in
         * onActivityResult.
         */
        const val COMPOSE_MESSAGE_REQUEST_CODE = 1

        /**
         * Factories set exactly one id each; a fragment built with neither shows the network
         * timeline.
         */
        @JvmStatic
        fun getGroupTimelineInstance(groupEid: String): TimelineFragment {
            return TimelineFragment().apply { this.groupEid = groupEid }
        }

        @JvmStatic
        fun getUserTimelineInstance(userEid: String): TimelineFragment {
            return TimelineFragment().apply { this.userEid = userEid }
        }
    }
}

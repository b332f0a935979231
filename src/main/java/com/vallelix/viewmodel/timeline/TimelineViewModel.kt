/*
 * Runs a timeline of messages, for a network and optionally a group or user, through RxViewModel.
 * Public methods post timeline, message detail, poll and event actions; event actions go through a
 * delegate that shares this view model's postAction. The reducer turns loaded messages into tiles
 * and prepends a membership tile when the group lacks the VIEW_GROUP_TIMELINE permission. It also
 * maps compose options to the floating button state and pin outcomes to messages, and wraps
 * one-time events in OneShots. loadedTimeline lets initTimeline skip a repeated load, and
 * currentUserEid keeps the user of the last load for mapping voted polls.
 */
package com.vallelix.viewmodel.timeline

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.GroupModel
import com.vallelix.model.domain.GroupPermission
import com.vallelix.model.domain.GroupRole
import com.vallelix.model.domain.MessageModel
import com.vallelix.ui.models.AppUpdateTileUiModel
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.EventTileUiModel
import com.vallelix.ui.models.GroupMembershipTileUiModel
import com.vallelix.ui.models.MembershipType
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.NewsTileUiModel
import com.vallelix.ui.models.PollTileUiModel
import com.vallelix.ui.models.UpdateTileUiModel
import com.vallelix.ui.models.mappers.CommonMappers
import com.vallelix.ui.view.FabAction
import com.vallelix.ui.view.FabState
import com.vallelix.usecase.ComposeOption
import com.vallelix.usecase.StringProvider
import com.vallelix.viewmodel.delegates.event.EventActionsViewModelDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailAction
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.delegates.messageactions.PinResult
import com.vallelix.viewmodel.delegates.poll.PollAction
import com.vallelix.viewmodel.delegates.poll.PollResult
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.Result
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import org.threeten.bp.LocalDateTime
import java.util.Date
import javax.inject.Inject

/**
 * Takes the event delegate as a parameter so the class can both delegate
 * EventActionsViewModelDelegate to it and keep a reference for wiring it in init.
 */
class TimelineViewModel private constructor(
    interactor: TimelineInteractor,
    private val commonMappers: CommonMappers,
    private val stringProvider: StringProvider,
    uiScheduler: Scheduler,
    computationScheduler: Scheduler,
    private val eventActions: EventActionsViewModelDelegate.Impl
) : RxViewModel<Action, Result, TimelineState>(interactor, uiScheduler, computationScheduler),
    EventActionsViewModelDelegate by eventActions {

    /**
     * The injected constructor creates the delegate itself, so callers never supply one.
     */
    @Inject
    constructor(
        interactor: TimelineInteractor,
        commonMappers: CommonMappers,
        stringProvider: StringProvider,
        @UiScheduler uiScheduler: Scheduler,
        @ComputationScheduler computationScheduler: Scheduler
    ) : this(interactor, commonMappers, stringProvider, uiScheduler, computationScheduler, EventActionsViewModelDelegate.Impl())

    init {
        // Gives the delegate this view model's postAction, so event actions enter the same action
        // stream, which starts on the first post.
        eventActions.postAction = { postAction(it) }
    }

    /**
     * Holds the last LoadData posted by loadData; only initTimeline reads it.
     */
    private var loadedTimeline: TimelineAction.LoadData? = null

    /**
     * Written and read only inside the reducer: LoadingSucceed sets it, and VoteSucceeded uses it,
     * so a voted poll is mapped for the same user the tiles were built for.
     */
    @Volatile
    private var currentUserEid: String? = null

    /**
     * The getter rebuilds the state on each read; RxViewModel reads it as the scan seed when the
     * stream starts.
     */
    override val defaultState: TimelineState
        get() = TimelineState(
            isLoading = true, isError = false, items = emptyList(), isSearchEnabled = false,
            timelineRestriction = TimelineRestriction.Unrestricted, fabState = OneShot.empty(), navigateTo = OneShot.empty(),
            pinMessage = OneShot.empty(), error = OneShot.empty(), animateVotedPoll = OneShot.empty()
        )

    /**
     * Runs on computationScheduler, so the mappers and the string provider are called off the UI
     * thread. LoadingSucceed lifts any restriction but leaves isLoading for LoadingFinished to
     * clear. Unhandled results return the same instance, which RxViewModel's identity check drops.
     */
    override fun stateReducer(): (TimelineState, Result) -> TimelineState = { state, result ->
        when (result) {
            TimelineResult.LoadingStarted -> state.copy(isLoading = true, isError = false)
            TimelineResult.LoadingFinished -> state.copy(isLoading = false)
            is TimelineResult.LoadingFailed -> state.copy(isLoading = false, isError = true, error = OneShot(result.throwable))
            is TimelineResult.ComposeOptions -> state.copy(fabState = OneShot(result.options.toFabState()))
            is TimelineResult.SearchEnabledResult -> state.copy(isSearchEnabled = result.isSearchEnabled)
            is TimelineResult.TimelineRestricted -> state.copy(isLoading = false, timelineRestriction = result.restriction, items = emptyList())
            is TimelineResult.LoadingSucceed -> {
                // A side effect inside the reducer: later VoteSucceeded results map their poll
                // with this eid.
                currentUserEid = result.currentUserEid
                // For example, a group lacking the permission plus three messages gives the
                // membership tile followed by up to three tiles, since tile may return null and
                // mapNotNull drops those. A null group, or one that has the permission, gives
                // message tiles only.
                val membership = result.group?.takeUnless { it.hasPermission(VIEW_GROUP_TIMELINE) }?.toMembershipTile()
                state.copy(
                    items = listOfNotNull(membership) + result.items.mapNotNull { commonMappers.tile(it, result.currentUserEid) },
                    timelineRestriction = TimelineRestriction.Unrestricted
                )
            }
            is PollResult.VoteSucceeded -> state.copy(animateVotedPoll = OneShot(commonMappers.pollTile(result.poll, currentUserEid)))
            is MessageDetailResult.Navigation -> state.copy(navigateTo = OneShot(result.navigateTo))
            is MessageDetailResult.Error -> state.copy(error = OneShot(result.throwable))
            is MessageDetailResult.PinFinished -> state.copy(pinMessage = OneShot(
                when (val pin = result.pinResult) {
                    is PinResult.PinOptimisticSuccess -> stringProvider.getPinSuccess(pin.chosenDate, pin.messageType)
                    PinResult.PinFail -> stringProvider.pinFail
                    PinResult.UnpinOptimisticSuccess -> stringProvider.unpinSuccess
                    PinResult.UnpinFail -> stringProvider.unpinFail
                }
            ))
            else -> state
        }
    }

    /**
     * Keeps the order of the options. For example, [ComposeUpdate, ComposePoll] gives
     * MULTIPLE([UPDATE, POLL]), [ComposeNews] gives SINGLE(NEWS), and an empty list gives NONE.
     */
    private fun List<ComposeOption>.toFabState(): FabState {
        val actions = map {
            when (it) {
                ComposeOption.ComposeUpdate -> FabAction.UPDATE
                ComposeOption.ComposePoll -> FabAction.POLL
                ComposeOption.ComposeNews -> FabAction.NEWS
                ComposeOption.ComposePrivateMessage -> FabAction.PRIVATE
            }
        }
        return when (actions.size) {
            0 -> FabState.NONE
            1 -> FabState.SINGLE(actions.first())
            else -> FabState.MULTIPLE(actions)
        }
    }

    /**
     * An empty emblem thumbnail URL falls back to the default one, while a blank one is kept as it
     * is.
     */
    private fun GroupModel.toMembershipTile() = GroupMembershipTileUiModel(
        eid, name, emblemThumbnailUrl.ifEmpty { defaultEmblemThumbnailUrl }, groupType,
        when {
            // This check must come before the next one: PENDING is itself one of
            // GroupRole.values(), so a pending user would otherwise count as a member.
            endUserMetadata?.role == GroupRole.PENDING.role -> MembershipType.PENDING_MEMBERSHIP
            GroupRole.values().any { it.role == endUserMetadata?.role } -> MembershipType.MEMBER
            // A user with no matching role gets JOIN_GROUP when the group grants the join
            // permission, and REQUEST_MEMBERSHIP otherwise.
            hasPermission(GroupPermission.JOIN.permission) -> MembershipType.JOIN_GROUP
            else -> MembershipType.REQUEST_MEMBERSHIP
        }
    )

    /** Loads the timeline once; the same fragment shown again keeps the loaded state. */
    fun initTimeline(networkEid: String, groupEid: String?, userEid: String?) {
        // Compares a new LoadData with the last one by equals. The same network, group and user
        // post nothing, while any difference, or no earlier load, reloads.
        if (loadedTimeline == TimelineAction.LoadData(networkEid, groupEid, userEid)) return
        loadData(networkEid, groupEid, userEid)
    }

    fun loadData(networkEid: String, groupEid: String?, userEid: String?) {
        val load = TimelineAction.LoadData(networkEid, groupEid, userEid)
        // Recorded before posting, so refreshes made through loadData also count for initTimeline.
        loadedTimeline = load
        postAction(load)
        // LoadMore with a null date follows LoadData through the same subject, so the interactor
        // receives them in that order.
        loadMore(networkEid, groupEid, userEid, null)
    }

    fun loadComposeOptions(networkEid: String, groupEid: String?, userEid: String?) =
        postAction(TimelineAction.LoadComposeOptions(networkEid, groupEid, userEid))

    fun loadMore(networkEid: String, groupEid: String?, userEid: String?, loadBeforeDate: Date?) =
        postAction(TimelineAction.LoadMore(networkEid, groupEid, userEid, loadBeforeDate))

    fun openComposeScreen(type: MessageModel.Type, networkEid: String, groupEid: String?, userEid: String?) =
        postAction(TimelineAction.OpenComposeScreen(type, networkEid, groupEid, userEid))

    fun openEditMessage(messageEid: String, type: MessageModel.Type) =
        postAction(MessageDetailAction.OpenEditComposeMessage(type, messageEid))

    fun delete(networkEid: String, messageEid: String, type: MessageModel.Type) =
        postAction(MessageDetailAction.Delete(networkEid, messageEid, type))

    fun changeSubscribed(networkEid: String, messageEid: String, isSubscribe: Boolean) =
        postAction(MessageDetailAction.ChangeSubscribe(networkEid, messageEid, isSubscribe))

    fun changeCommentable(networkEid: String, messageEid: String, isCommentable: Boolean) =
        postAction(MessageDetailAction.AllowComments(networkEid, messageEid, isCommentable))

    /** isLocked is the message's current state; the call toggles it. */
    fun changeLocked(networkEid: String, messageEid: String, type: MessageModel.Type, isLocked: Boolean) =
        postAction(MessageDetailAction.Lock(networkEid, messageEid, type, !isLocked))

    /**
     * PinMessage takes the message eid before the network eid, the reverse of this method's
     * parameter order; chosenDate may be null.
     */
    fun pin(networkEid: String, messageEid: String, chosenDate: LocalDateTime?, type: MessageModel.Type) =
        postAction(MessageDetailAction.PinMessage(messageEid, networkEid, chosenDate, type))

    /**
     * Uses the same eid order as PinMessage.
     */
    fun unpin(networkEid: String, messageEid: String) = postAction(MessageDetailAction.UnpinMessage(messageEid, networkEid))

    fun vote(networkEid: String, messageEid: String, answerEid: String) = postAction(PollAction.VotePoll(networkEid, messageEid, answerEid))

    fun retractVote(networkEid: String, messageEid: String) = postAction(PollAction.UnVotePoll(networkEid, messageEid))

    fun endPoll(networkEid: String, messageEid: String) = postAction(PollAction.EndPoll(networkEid, messageEid))

    fun removeTranslation(messageEid: String) = postAction(MessageDetailAction.RemoveTranslation(messageEid))

    fun openRecipients(networkEid: String, messageEid: String) = postAction(MessageDetailAction.OpenRecipients(networkEid, messageEid))

    /** Likes the tile, or takes the like back when it is liked already. */
    fun changeLike(networkEid: String, message: Message) {
        // Only these five tile types carry interactions; any other Message returns without posting
        // anything.
        val isLiked = when (message) {
            is UpdateTileUiModel -> message.interactions.isLiked
            is AppUpdateTileUiModel -> message.interactions.isLiked
            is PollTileUiModel -> message.interactions.isLiked
            is NewsTileUiModel -> message.interactions.isLiked
            is EventTileUiModel -> message.interactions.isLiked
            else -> return
        }
        // The action takes the wanted state, so the tile's current flag is negated here.
        postAction(MessageDetailAction.ChageLike(networkEid, message.eid, !isLiked))
    }

    /**
     * DownloadFile takes the file's URL, name and MIME type first and the network eid last.
     */
    fun downloadFile(networkEid: String, file: AttachmentUiModel.File) =
        postAction(MessageDetailAction.DownloadFile(file.url, file.name, file.mimeType, networkEid))

    private companion object {
        // Names the permission checked on the loaded group; without it, the reducer prepends the
        // membership tile.
        const val VIEW_GROUP_TIMELINE = "view_group_time"
    }
}

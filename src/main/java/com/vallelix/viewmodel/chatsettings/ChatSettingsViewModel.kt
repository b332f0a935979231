/*
 * Turns chat settings screen calls into ChatSettingsAction values posted to the RxViewModel base
 * together with ChatSettingsInteractor, and folds the ChatSettingsResult values that come back
 * into ChatSettingsState. Public methods only post actions; all state change happens in
 * stateReducer, which copies the previous state and changes just the fields one result covers. The
 * header is derived from the loaded chat and the current user in header, with StringProvider
 * building generated group titles.
 */
package com.vallelix.viewmodel.chatsettings

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.ChatModel
import com.vallelix.model.domain.UserModel
import com.vallelix.usecase.StringProvider
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import com.vallelix.viewmodel.selectusers.toModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class ChatSettingsViewModel @Inject constructor(
    interactor: ChatSettingsInteractor,
    private val stringProvider: StringProvider,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<ChatSettingsAction, ChatSettingsResult, ChatSettingsState>(interactor, uiScheduler, computationScheduler) {

    /**
     * Built anew on each read; isLoading starts true before any LoadingStarted result arrives.
     */
    override val defaultState: ChatSettingsState
        get() = ChatSettingsState(
            isLoading = true, hasMoreParticipants = false, avatar = null, title = null, participantsCount = 0,
            participants = emptyList(), isInEditMode = false, error = OneShot.empty(), navigateToUser = OneShot.empty(),
            blockNavigateToAnonymizedUser = OneShot.empty(), navigateToAddParticipants = OneShot.empty()
        )

    override fun stateReducer(): (ChatSettingsState, ChatSettingsResult) -> ChatSettingsState = { state, result ->
        when (result) {
            ChatSettingsResult.LoadingStarted -> state.copy(isLoading = true)
            // Both end loading the same way; LoadingError sets no error, and Error in turn leaves
            // isLoading as it was.
            ChatSettingsResult.LoadingFinished, ChatSettingsResult.LoadingError -> state.copy(isLoading = false)
            ChatSettingsResult.BlockNavigateToAnonymizedUser -> state.copy(blockNavigateToAnonymizedUser = OneShot(Unit))
            is ChatSettingsResult.Error -> state.copy(error = OneShot(result.error))
            is ChatSettingsResult.ChatLoaded -> header(state, result.chat, result.currentUser)
            is ChatSettingsResult.HasMoreChanged -> state.copy(hasMoreParticipants = result.hasMore)
            is ChatSettingsResult.NavigateToUser -> state.copy(navigateToUser = OneShot(result.userEid))
            is ChatSettingsResult.ParticipantEidsLoaded -> state.copy(navigateToAddParticipants = OneShot(result.eids))
            is ChatSettingsResult.ParticipantsLoaded -> state.copy(participants = result.users.map { (user, status, isDnd) ->
                user.toModel(hasName = true, isSelected = false, isHighlighted = false).copy(status = status, isDnd = isDnd)
            })
            is ChatSettingsResult.EditModeChanges -> state.copy(isInEditMode = result.isInEditMode)
        }
    }

    /** A group chat shows its own title and icon; a one-to-one chat shows the other participant. */
    private fun header(state: ChatSettingsState, chat: ChatModel, currentUser: UserModel): ChatSettingsState {
        // Everyone but the current user, compared by eid; feeds both the fallback group title and
        // the one-to-one header.
        val others = chat.participants.filter { it.eid != currentUser.eid }
        return when (val details = chat.details) {
            is ChatModel.ChatDetails.Group -> state.copy(
                avatar = details.iconThumbnailUrl,
                title = details.title ?: when (others.size) {
                    // A group holding only the current user shows that user's own name.
                    0 -> currentUser.name.fullName
                    1 -> others[0].name.fullName
                    2 -> stringProvider.getGroupChatTitle(others[0].name.fullName, others[1].name.fullName)
                    else -> stringProvider.getGroupChatTitle(others[0].name.fullName, others.size - 1)
                },
                participantsCount = details.numParticipants
            )
            // With no other participant, avatar and title both become null; the count here is the
            // full participant list including the current user, while groups use numParticipants.
            ChatModel.ChatDetails.Single -> state.copy(
                avatar = others.firstOrNull()?.avatarUrl,
                title = others.firstOrNull()?.name?.fullName,
                participantsCount = chat.participants.size
            )
        }
    }

    fun loadData(networkEid: String, chatEid: String) {
        // Header first, then the first participant page at offset 0, posted in this order.
        postAction(ChatSettingsAction.LoadHeader(networkEid, chatEid))
        postAction(ChatSettingsAction.LoadParticipants(networkEid, chatEid, 0))
    }

    fun loadMoreParticipants(networkEid: String, chatEid: String, offset: Int) =
        postAction(ChatSettingsAction.LoadParticipants(networkEid, chatEid, offset))

    fun onUserClicked(networkEid: String, userEid: String) = postAction(ChatSettingsAction.NavigateToUser(networkEid, userEid))

    /**
     * Asks for every participant eid; the reducer wraps the returned list into
     * navigateToAddParticipants.
     */
    fun onAddParticipantsClicked(networkEid: String, chatEid: String) =
        postAction(ChatSettingsAction.LoadAllParticipantsEids(networkEid, chatEid))

    fun addParticipants(networkEid: String, chatEid: String, usersToAdd: List<String>) =
        postAction(ChatSettingsAction.AddParticipants(networkEid, chatEid, usersToAdd))

    fun startEditMode() = postAction(ChatSettingsAction.StartEditMode)

    fun endEditModeWithoutChanges() = postAction(ChatSettingsAction.FinishEditMode)

    fun endEditMode(networkEid: String, chatEid: String, title: String) {
        // The new title is posted before FinishEditMode; endEditModeWithoutChanges posts only
        // FinishEditMode.
        postAction(ChatSettingsAction.UpdateTitle(networkEid, chatEid, title))
        postAction(ChatSettingsAction.FinishEditMode)
    }

    fun uploadChatAvatar(uri: String, networkEid: String, chatEid: String) =
        postAction(ChatSettingsAction.UploadAvatar(networkEid, chatEid, uri))
}

/*
 * Drives the update detail screen through RxViewModel. The public methods turn UI calls into
 * actions for the interactor, and stateReducer folds the results that come back into an
 * UpdateState. A successful load maps the update or the app update into tiles that include the
 * translation. Navigation and errors are carried as one-shot values, so the screen consumes each
 * of them once. Message actions such as like, pin or delete reuse the shared MessageDetailAction
 * types.
 */
package com.vallelix.viewmodel.update

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.MessageModel
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.mappers.CommonMappers
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailAction
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.Result
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import org.threeten.bp.LocalDateTime
import javax.inject.Inject

class UpdateDetailViewModel @Inject constructor(
    interactor: UpdateInteractor,
    private val commonMappers: CommonMappers,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<Action, Result, UpdateState>(interactor, uiScheduler, computationScheduler) {

    /**
     * The getter builds a new value on each read. The screen starts in the loading state with no
     * content and with empty one-shots.
     */
    override val defaultState: UpdateState
        get() = UpdateState(isLoading = true, isError = false, update = null, appUpdate = null, error = OneShot.empty(), navigateTo = OneShot.empty())

    /**
     * A result with no case here leaves the state unchanged.
     */
    override fun stateReducer(): (UpdateState, Result) -> UpdateState = { state, result ->
        when (result) {
            // A new load clears an earlier error flag but keeps the current tiles until a success
            // result replaces them.
            UpdateResult.LoadingStarted -> state.copy(isLoading = true, isError = false)
            // LoadingSucceed below replaces only the content and does not touch isLoading, which
            // is cleared only by this result or a failure.
            UpdateResult.LoadingFinished -> state.copy(isLoading = false)
            is UpdateResult.LoadingFailed -> state.copy(isLoading = false, isError = true, error = OneShot(result.throwable))
            is UpdateResult.LoadingSucceed -> state.copy(
                update = result.update?.let { commonMappers.updateTile(it, null, result.translation) },
                appUpdate = result.appUpdate?.let { commonMappers.appUpdateTile(it, null, result.translation) }
            )
            is MessageDetailResult.Navigation -> state.copy(navigateTo = OneShot(result.navigateTo))
            is MessageDetailResult.Error -> state.copy(error = OneShot(result.throwable))
            else -> state
        }
    }

    fun loadUpdate(networkEid: String, updateEid: String, withTranslation: Boolean) =
        postAction(UpdateAction.LoadData(networkEid, updateEid, withTranslation))

    fun translate(networkEid: String, messageEid: String) {
        // The translate action is posted first. The reload that follows then asks for the update
        // with withTranslation set to true.
        postAction(MessageDetailAction.TranslateMessage(networkEid, messageEid))
        loadUpdate(networkEid, messageEid, true)
    }

    fun removeTranslation(messageEid: String) = postAction(MessageDetailAction.RemoveTranslation(messageEid))

    fun openRecipients(networkEid: String, messageEid: String) = postAction(MessageDetailAction.OpenRecipients(networkEid, messageEid))

    fun changeLike(networkEid: String, messageEid: String, isLike: Boolean) =
        postAction(MessageDetailAction.ChageLike(networkEid, messageEid, isLike))

    fun delete(networkEid: String, messageEid: String, type: MessageModel.Type) =
        postAction(MessageDetailAction.Delete(networkEid, messageEid, type))

    fun changeLocked(networkEid: String, messageEid: String, type: MessageModel.Type, shouldLock: Boolean) =
        postAction(MessageDetailAction.Lock(networkEid, messageEid, type, shouldLock))

    fun changeCommentable(networkEid: String, messageEid: String, isCommentable: Boolean) =
        postAction(MessageDetailAction.AllowComments(networkEid, messageEid, isCommentable))

    fun changeSubscribed(networkEid: String, messageEid: String, isSubscribe: Boolean) =
        postAction(MessageDetailAction.ChangeSubscribe(networkEid, messageEid, isSubscribe))

    fun openEditMessage(messageEid: String, type: MessageModel.Type) =
        postAction(MessageDetailAction.OpenEditComposeMessage(type, messageEid))

    /**
     * The action takes the message id before the network id, the reverse of this method's
     * parameter order. unpin below does the same.
     */
    fun pin(networkEid: String, messageEid: String, chosenDate: LocalDateTime?, type: MessageModel.Type) =
        postAction(MessageDetailAction.PinMessage(messageEid, networkEid, chosenDate, type))

    fun unpin(networkEid: String, messageEid: String) = postAction(MessageDetailAction.UnpinMessage(messageEid, networkEid))

    /**
     * Only the file's url, name and mime type are passed on, together with the network.
     */
    fun downloadFile(networkEid: String, file: AttachmentUiModel.File) =
        postAction(MessageDetailAction.DownloadFile(file.url, file.name, file.mimeType, networkEid))
}

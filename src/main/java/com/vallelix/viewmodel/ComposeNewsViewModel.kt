/*
 * Keeps the compose-news screen state and sends edits as ComposeActions through a subject into the
 * interactor's action processor, whose ComposeResults come back on the UI scheduler to onResult.
 * Body, recipient and uploads live in the interactor's draft, and its MessageLoaded results
 * refresh the attachments and the recipient shown. Title, options and cover image stay here until
 * they go out with Send. Screen output is split into uiState for lasting state and one-shot
 * Events. initialize must run first; later calls are ignored, so a recreated view keeps its draft.
 */
package com.vallelix.viewmodel

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.vallelix.api.error.ApiError
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.LocalAttachment
import com.vallelix.model.api.request.NewsFields
import com.vallelix.model.domain.MessageModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.ui.event.Event
import com.vallelix.ui.event.EventObserver
import com.vallelix.ui.fragments.options.AttachmentOption
import com.vallelix.ui.state.composenews.ComposeNewsUiEvent
import com.vallelix.ui.state.composenews.ComposeNewsUiState
import com.vallelix.usecase.FilesStringProvider
import com.vallelix.usecase.LoadDefaultRecipientUseCase
import com.vallelix.usecase.UploadNewsCoverUseCase
import com.vallelix.viewmodel.compose.ComposeAction
import com.vallelix.viewmodel.compose.ComposeAttachmentUiModel
import com.vallelix.viewmodel.compose.ComposeMessageInteractor
import com.vallelix.viewmodel.compose.ComposeResult
import com.vallelix.viewmodel.compose.toComposeAttachments
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.File
import java.io.Serializable
import java.util.UUID
import javax.inject.Inject
import com.vallelix.model.domain.RecipientModel as DomainRecipientModel

/**
 * Composes a news item as a draft of the compose interactor (body, uploads, recipient) and sends
 * it with it. The cover image is uploaded as a news header file.
 */
class ComposeNewsViewModel @Inject constructor(
    private val interactor: ComposeMessageInteractor,
    private val loadDefaultRecipientUseCase: LoadDefaultRecipientUseCase,
    private val uploadNewsCoverUseCase: UploadNewsCoverUseCase,
    private val featureToggleRepository: FeatureToggleRepository,
    private val filesStringProvider: FilesStringProvider,
    @UiScheduler private val uiScheduler: Scheduler
) : ViewModel(), ViewModelUiState<ComposeNewsUiState>, ViewModelUiEvents<ComposeNewsUiEvent> {

    /**
     * Lasting screen state, replayed to each new observer.
     */
    private val uiState = MutableLiveData<ComposeNewsUiState>()
    /**
     * One-shot events, each wrapped in Event so that it is handled once.
     */
    private val events = MutableLiveData<Event<ComposeNewsUiEvent>>()
    /**
     * A PublishSubject does not buffer, so actions sent before initialize subscribes are lost.
     * onBodyTextChanged guards against this.
     */
    private val actions = PublishSubject.create<ComposeAction>()
    private val disposables = CompositeDisposable()

    private lateinit var networkEid: String
    /**
     * One draft id for the ViewModel's whole life. Every action on this draft carries it.
     */
    private val messageEid = UUID.randomUUID().toString()
    private var isSingleRecipient = false
    private var title = ""
    private var body = ""
    private var isCommentable = true
    private var isAcknowledgeable = false
    private var hasRecipient = false
    private var selectedParentName: String? = null
    private var attachments: List<ComposeAttachmentUiModel> = emptyList()
    private var coverImageUri: String? = null
    private var coverImageEid: String? = null
    private var capturedCoverFile: File? = null
    /**
     * Null until first computed, so the first updateSendButton always emits. The last value is
     * replayed to a recreated options menu.
     */
    private var sendEnabled: Boolean? = null

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<ComposeNewsUiState>) = uiState.observe(owner, observer)

    override fun observeEvents(owner: LifecycleOwner, observer: EventObserver<ComposeNewsUiEvent>) = events.observe(owner, observer)

    fun initialize(networkEid: String, recipientEid: String?, isSingleRecipient: Boolean) {
        // Only the first call counts. A second call with other arguments changes nothing.
        if (::networkEid.isInitialized) return
        this.networkEid = networkEid
        this.isSingleRecipient = isSingleRecipient
        // The pipeline is subscribed before LoadData is sent, so the draft's first result is not
        // missed.
        disposables.add(actions.compose(interactor.actionProcessor()).observeOn(uiScheduler).subscribe(::onResult))
        // The acknowledgeable option reaches the UI only when its toggle changes. Errors from the
        // toggle stream are ignored.
        disposables.add(featureToggleRepository.observeCombinedToggles().map { it.acknowledgeableNews }.distinctUntilChanged()
            .observeOn(uiScheduler).subscribe({ uiState.value = ComposeNewsUiState.Acknowledgeable(it) }, {}))
        // The draft is loaded under the given recipient, or under the network if there is none.
        actions.onNext(ComposeAction.LoadData(messageEid, MessageModel.Type.NEWS, recipientEid ?: networkEid, null))
        // A recipient passed in has no known type or name. Its display name comes from the next
        // MessageLoaded.
        if (recipientEid != null) setRecipient(recipientEid, null, null) else loadDefaultRecipient()
    }

    private fun loadDefaultRecipient() {
        // The first component of the result is the group. A null group leaves the news without a
        // recipient, which the UI shows as not available.
        disposables.add(loadDefaultRecipientUseCase.execute(networkEid, MessageModel.Type.NEWS).observeOn(uiScheduler).subscribe({ (group, _) ->
            if (group == null) {
                uiState.value = ComposeNewsUiState.RecipientNotAvailable
            } else {
                setRecipient(group.eid, group.type, group.name)
            }
        }, ::onRecipientError))
    }

    private fun setRecipient(eid: String, type: String?, name: String?) {
        // Set before the action, so the resulting MessageLoaded updates the recipient display.
        hasRecipient = true
        actions.onNext(ComposeAction.UpdateRecipient(networkEid, messageEid, MessageModel.Type.NEWS, eid, type?.let { DomainRecipientModel.Type.fromString(it) }, name, false))
        updateSendButton()
    }

    private fun onResult(result: ComposeResult) {
        when (result) {
            is ComposeResult.MessageLoaded -> {
                val recipient = result.message.recipients.firstOrNull()
                // The recipient display changes only while a recipient is set, so a late result
                // does not undo a removal.
                if (hasRecipient) uiState.value = when {
                    recipient?.name == null -> ComposeNewsUiState.RecipientEmpty(isSingleRecipient)
                    // The first branch already caught a null name, so recipient.name is non-null
                    // here.
                    selectedParentName != null -> ComposeNewsUiState.RecipientWithParent(selectedParentName!!, recipient.name!!, isSingleRecipient)
                    else -> ComposeNewsUiState.Recipient(recipient.name!!, isSingleRecipient)
                }
                attachments = result.message.toComposeAttachments(filesStringProvider)
                // Media are attachments with a preview or a video. The first video is shown on its
                // own, the other media as images, and everything else as files.
                val media = attachments.filter { it.previewUri != null || it.isVideo }
                emit(ComposeNewsUiEvent.UploadsUpdated(media.firstOrNull { it.isVideo }, media.filterNot { it.isVideo }, attachments - media))
                updateSendButton()
            }
            is ComposeResult.UploadFailed -> emit(ComposeNewsUiEvent.UploadError)
            // Tells the screen whether a video went with the item; the delay passed is 0.
            ComposeResult.SendFinished -> emit(ComposeNewsUiEvent.CloseScreenOnSuccess(0L, attachments.any { it.isVideo }))
            is ComposeResult.SendFailed -> emit(
                if ((result.throwable as? ApiError)?.code == ApiError.Code.NO_CONNECTION) ComposeNewsUiEvent.NoConnectionErrorForSendingMessage
                else ComposeNewsUiEvent.ErrorCreatingNewsItem
            )
            else -> Unit
        }
    }

    private fun emit(event: ComposeNewsUiEvent) {
        events.value = Event(event)
    }

    private fun updateSendButton() {
        // Sending needs a recipient plus a non-blank title and body. The cover image and
        // attachments are optional.
        val enabled = hasRecipient && title.isNotBlank() && body.isNotBlank()
        // The event is emitted only when the enabled state flips.
        if (enabled != sendEnabled) {
            sendEnabled = enabled
            emit(ComposeNewsUiEvent.SendButtonEnabled(enabled))
        }
    }

    fun onTitleTextChanged(title: String) {
        this.title = title
        updateSendButton()
    }

    fun onBodyTextChanged(body: String) {
        this.body = body
        // The body also goes into the draft once initialize has run. The title is kept only here.
        if (::networkEid.isInitialized) actions.onNext(ComposeAction.BodyChanged(messageEid, body))
        updateSendButton()
    }

    fun onIsCommentableChanged(isCommentable: Boolean) {
        this.isCommentable = isCommentable
    }

    fun onIsAcknowledgeableChanged(isAcknowledgeable: Boolean) {
        this.isAcknowledgeable = isAcknowledgeable
    }

    fun onOptionsMenuCreated() {
        // Nothing is emitted before the state has first been computed.
        sendEnabled?.let { emit(ComposeNewsUiEvent.SendButtonEnabled(it)) }
    }

    fun onSendClicked() {
        emit(ComposeNewsUiEvent.HideKeyboard)
        // While any upload is still running, sending is refused and the user is told. A click
        // while sending is disabled only hides the keyboard.
        if (attachments.any { it.isUploadInProgress }) {
            emit(ComposeNewsUiEvent.ShowUploadInProgress)
        } else if (sendEnabled == true) {
            // Title, both options and the uploaded cover's eid travel with Send in NewsFields.
            actions.onNext(ComposeAction.Send(networkEid, messageEid, body, false, NewsFields(title, isCommentable, isAcknowledgeable, coverImageEid)))
        }
    }

    /**
     * A retry goes through the same upload and enabled checks as a first send.
     */
    fun onRetrySendingMessageClicked() = onSendClicked()

    /** A video can be added only when there is none yet. */
    fun onAttachmentsButtonClicked() = emit(
        ComposeNewsUiEvent.ShowAttachmentsMenu(
            setOf(
                AttachmentOption.ImageCamera, AttachmentOption.ImageGallery,
                AttachmentOption.VideoGallery(enabled = attachments.none { it.isVideo }), AttachmentOption.Attachment
            )
        )
    )

    fun onCaptureImageAttachmentClicked() = emit(ComposeNewsUiEvent.OpenCaptureImageAttachmentScreen)

    fun onSelectImageAttachmentClicked() = emit(ComposeNewsUiEvent.OpenSelectImageAttachmentScreen)

    fun onSelectVideoAttachmentClicked() = emit(ComposeNewsUiEvent.OpenSelectVideoAttachmentScreen)

    fun onAddAttachmentClicked() = emit(ComposeNewsUiEvent.OpenAddAttachmentScreen)

    /**
     * A missing type is sent as "file".
     */
    fun uploadFile(uri: String, networkEid: String, type: String?) =
        actions.onNext(ComposeAction.UploadFile(uri, networkEid, messageEid, type ?: "file"))

    /**
     * An upload still pending is removed by its upload id; an attachment already on the draft is
     * removed by its eid.
     */
    fun deleteAttachment(attachment: ComposeAttachmentUiModel) =
        actions.onNext(attachment.uploadId?.let { ComposeAction.DeleteUpload(it) } ?: ComposeAction.DeleteAttachment(messageEid, attachment.eid))

    fun onSelectRecipientClicked() = emit(ComposeNewsUiEvent.OpenRecipientsList)

    fun onRetryRecipientsClicked() = emit(ComposeNewsUiEvent.OpenRecipientsList)

    /**
     * The draft's recipient is not cleared here. Only local state and the send button change.
     */
    fun onRemoveRecipientClicked() {
        hasRecipient = false
        selectedParentName = null
        uiState.value = ComposeNewsUiState.RecipientRemoved
        updateSendButton()
    }

    fun onRecipientSelected(recipient: RecipientModel) {
        // The parent name is set before setRecipient, so the next MessageLoaded can show the
        // recipient with its parent.
        selectedParentName = recipient.parentName
        setRecipient(recipient.eid, recipient.type, recipient.name)
    }

    /**
     * An extra that is not a Throwable becomes null, which maps to the generic recipient error.
     */
    fun onRecipientSelectedWithException(error: Serializable?) = onRecipientError(error as? Throwable)

    private fun onRecipientError(error: Throwable?) = emit(
        if ((error as? ApiError)?.code == ApiError.Code.NO_CONNECTION) ComposeNewsUiEvent.NoConnectionErrorForRecipients
        else ComposeNewsUiEvent.RecipientError
    )

    /**
     * The flag tells the menu whether there is a cover image to offer for deletion.
     */
    fun onCoverImageButtonClicked() = emit(ComposeNewsUiEvent.ShowCoverImageMenu(coverImageUri != null))

    fun onCaptureCoverImageClicked() = emit(ComposeNewsUiEvent.OpenCaptureCoverImageScreen)

    fun onSelectCoverImageClicked() = emit(ComposeNewsUiEvent.OpenSelectCoverImageScreen)

    fun onCoverImageCaptureStarted(file: File?) {
        // The target file is kept from the moment the camera opens until the capture returns.
        capturedCoverFile = file
    }

    /**
     * Without a stored file the capture cannot be read, so only the read error is emitted.
     */
    fun onCoverImageCaptured() = capturedCoverFile?.let { emit(ComposeNewsUiEvent.OpenImageCropper(Uri.fromFile(it).toString())) }
        ?: emit(ComposeNewsUiEvent.ReadingImageFileError)

    fun onCoverImageSelected(uri: String) = emit(ComposeNewsUiEvent.OpenImageCropper(uri))

    fun onCoverImageCropped(uri: String) {
        // Both callbacks go through onUi, so that state changes and events happen on the UI
        // scheduler.
        uploadNewsCoverUseCase.uploadImage(networkEid, LocalAttachment(uri, Uri.parse(uri).lastPathSegment), object : UploadNewsCoverUseCase.Listener {
            override fun onSuccess(eid: String) = onUi {
                // The eid and uri are set only on success. A failed upload keeps the previous
                // cover.
                coverImageEid = eid
                coverImageUri = uri
                uiState.value = ComposeNewsUiState.ShowCoverImage(uri)
            }

            override fun onFailure(error: Throwable) = onUi { emit(ComposeNewsUiEvent.UploadCoverImageError) }
        })
    }

    fun onDeleteCoverImageClicked() = emit(ComposeNewsUiEvent.ShowDeleteCoverImageDialog)

    fun onDeleteCoverImageConfirmed() {
        // Deleting only drops the cover locally, so it is left out of the next Send. No action
        // reaches the interactor.
        coverImageEid = null
        coverImageUri = null
        uiState.value = ComposeNewsUiState.ShowCoverImage(null)
    }

    /** True when the draft has content, so leaving needs confirmation first. */
    fun onBackPressed(): Boolean {
        // A recipient or changed options alone do not count as content worth confirming.
        if (title.isNotBlank() || body.isNotBlank() || attachments.isNotEmpty() || coverImageUri != null) {
            emit(ComposeNewsUiEvent.ShowDiscardMessageDialog)
            return true
        }
        // An empty draft is discarded in the interactor, and the screen may close right away.
        actions.onNext(ComposeAction.DiscardChanges(messageEid))
        return false
    }

    private fun onUi(block: () -> Unit) {
        // Runs the block on the UI scheduler. The subscription is tracked in disposables, so a
        // block still pending after onCleared does not run.
        disposables.add(Observable.just(Unit).observeOn(uiScheduler).subscribe { block() })
    }

    override fun onCleared() {
        // Ends the action pipeline, the toggle and recipient subscriptions, and any pending onUi
        // block.
        disposables.dispose()
    }
}

/*
 * Lets a user compose a news item: title, body, one recipient, a cover image, comment and
 * acknowledge switches, and image, video and file attachments. Widget input is forwarded to
 * ComposeNewsViewModel. The view model answers in two ways. Lasting UI state arrives through
 * onChanged, and one-shot events arrive through onEventChanged. Those events make the activity
 * open pickers, the camera, the cropper, dialogs or toasts. Results from those screens come back
 * through onActivityResult and onRequestPermissionsResult, each keyed by a request code, and are
 * passed on to the view model. The view model must be created in onCreate before anything calls
 * into it.
 */
package com.vallelix.ui.activities.compose

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ImageView.ScaleType.CENTER_CROP
import android.widget.ImageView.ScaleType.CENTER_INSIDE
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.HorizontalComposeAttachmentDelegate
import com.vallelix.controller.adapter.delegates.VerticalComposeAttachmentDelegate
import com.vallelix.controller.recipient.RecipientViewHolder
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.MessageModel
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.activities.ImageCropperActivity
import com.vallelix.ui.activities.SelectRecipientActivity
import com.vallelix.ui.event.EventObserver
import com.vallelix.ui.fragments.options.AttachmentOption
import com.vallelix.ui.fragments.options.AttachmentsOptionsFragment
import com.vallelix.ui.fragments.options.NewsCoverOptionsFragment
import com.vallelix.ui.state.composenews.ComposeNewsUiEvent
import com.vallelix.ui.state.composenews.ComposeNewsUiState
import com.vallelix.util.FileUtils
import com.vallelix.util.ImageUtils
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.PermissionUtil
import com.vallelix.util.UiUtils
import com.vallelix.util.helper.CaptureImageIntentHolder
import com.vallelix.util.helper.SimpleTextWatcher
import com.vallelix.util.unsafeLazy
import com.vallelix.viewmodel.ComposeNewsViewModel
import com.vallelix.viewmodel.RecipientModel

import dagger.android.AndroidInjection

import javax.inject.Inject

import nl.vallelix.vallelix.R

/**
 * Acts as its own observer of ComposeNewsUiState and as the listener for the two bottom-sheet
 * option fragments, so selections from those fragments come straight back here.
 */
class ComposeNewsActivity :
    AppCompatActivity(),
    Observer<ComposeNewsUiState>,
    AttachmentsOptionsFragment.Listener,
    NewsCoverOptionsFragment.Listener {

    /**
     * Supplied by AndroidInjection.inject in onCreate, so it must not be read before that call.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Assigned partway through onCreate, after the widget listeners and adapter delegates are
     * registered. Those callbacks only read it when they fire, not when they are set up.
     */
    private lateinit var composeNewsViewModel: ComposeNewsViewModel

    /**
     * Images appear in a horizontal list and other files in a vertical one; both lists are
     * refilled from UploadsUpdated events.
     */
    private val imagesAdapter = DelegatableAdapter()
    private val filesAdapter = DelegatableAdapter()

    /**
     * Read lazily from the launch extras on first use, which happens in onCreate; newNewsIntent
     * always puts NETWORK_EID.
     */
    private val networkEid: String by unsafeLazy { intent.extras?.get("NETWORK_EID") as String }
    /**
     * May be null when the caller did not preselect a recipient.
     */
    private val recipientEid: String? by unsafeLazy { intent.extras?.get("RECIPIENT_EID") as String? }
    private val isSingleRecipient: Boolean by unsafeLazy { intent.extras?.get("IS_SINGLE_RECIPIENT") as Boolean }

    /**
     * Stays null until the options menu is inflated, so setSendButtonEnabled has no effect before
     * onCreateOptionsMenu runs.
     */
    private var sendMenuItem: MenuItem? = null

    /**
     * Remembers the file the camera writes an attachment photo to, so the photo can be found again
     * when the camera result arrives.
     */
    private val captureIntentHolder = CaptureImageIntentHolder()

    /**
     * Wraps onEventChanged so view-model events reach this activity through EventObserver.
     */
    private val eventObserver = EventObserver(::onEventChanged)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must run before super.onCreate so that viewModelFactory is set before any
        // lifecycle work starts.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose_news)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, findViewById<Toolbar>(R.id.toolbar))

        // The button only notifies the view model; the view model decides whether to send
        // ShowCoverImageMenu.
        findViewById<FloatingActionButton>(R.id.coverImageButton).setOnClickListener {
            composeNewsViewModel.onCoverImageButtonClicked()
        }
        findViewById<FloatingActionButton>(R.id.coverImageButton).drawable.setTint(
            NetworkColors.getInstance().defaultToolbarFgColor
        )

        // With a fixed single recipient, the button's compound drawables are cleared and no click
        // listeners are attached. The user therefore cannot remove or change the recipient.
        if (isSingleRecipient) {
            findViewById<AppCompatButton>(R.id.recipientSelectionButton).setCompoundDrawables(null, null, null, null)
        } else {
            findViewById<AppCompatButton>(R.id.recipientSelectionButton).setOnClickListener {
                composeNewsViewModel.onRemoveRecipientClicked()
            }
            findViewById<TextView>(R.id.recipientSelectionTextView).setOnClickListener {
                composeNewsViewModel.onSelectRecipientClicked()
            }
        }

        // The swipe-to-refresh layout is used here only as a container; pull-to-refresh is turned
        // off.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false

        // Every edit to the title is pushed to the view model, which can then decide whether
        // sending is allowed.
        findViewById<EditText>(R.id.titleEditText).addTextChangedListener(object : SimpleTextWatcher {
            override fun afterTextChanged(editable: Editable) {
                composeNewsViewModel.onTitleTextChanged(editable.toString())
            }
        })

        findViewById<EditText>(R.id.bodyEditText).addTextChangedListener(object : SimpleTextWatcher {
            override fun afterTextChanged(editable: Editable) {
                composeNewsViewModel.onBodyTextChanged(editable.toString())
            }
        })

        findViewById<SwitchCompat>(R.id.commentsSwitch).setOnCheckedChangeListener { _, isChecked ->
            composeNewsViewModel.onIsCommentableChanged(isChecked)
        }

        findViewById<SwitchCompat>(R.id.acknowledgeableSwitch).setOnCheckedChangeListener { _, isChecked ->
            composeNewsViewModel.onIsAcknowledgeableChanged(isChecked)
        }

        initAttachmentsUi()

        // The factory supplies the view model. ViewModelProvider returns the existing instance
        // after a configuration change, so the draft survives rotation.
        composeNewsViewModel = ViewModelProvider(
            this,
            viewModelFactory
        ).get(ComposeNewsViewModel::class.java)
        // The activity is both the lifecycle owner and the Observer, so updates stop when the
        // activity is destroyed.
        composeNewsViewModel.observeUiState(this, this)
        composeNewsViewModel.observeEvents(this, eventObserver)
        // Must run before the three calls below, because those report the widgets' current values
        // into the state that initialize sets up.
        composeNewsViewModel.initialize(networkEid, recipientEid, isSingleRecipient)
        // The text watchers fire only on later edits, so the current title, body and
        // comments-switch values are pushed once here.
        composeNewsViewModel.onTitleTextChanged(findViewById<EditText>(R.id.titleEditText).text.toString())
        composeNewsViewModel.onBodyTextChanged(findViewById<EditText>(R.id.bodyEditText).text.toString())
        composeNewsViewModel.onIsCommentableChanged(findViewById<SwitchCompat>(R.id.commentsSwitch).isChecked)

        if (savedInstanceState != null) {
            // Restores the camera destination file, so a photo taken while the activity was
            // recreated can still be uploaded when the result arrives.
            captureIntentHolder.restoreState(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the pending camera destination file across recreation; onCreate restores it.
        captureIntentHolder.saveState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.compose_news_menu, menu)
        NetworkColorUtils.setMenuIconsTint(menu)
        sendMenuItem = menu.findItem(R.id.send)
        // Tells the view model the send item now exists. The view model can then emit
        // SendButtonEnabled at a point where setSendButtonEnabled actually affects the item.
        composeNewsViewModel.onOptionsMenuCreated()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The keyboard is hidden before any toolbar action, including the home/up button.
        UiUtils.hideSoftKeyboard(this)
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.send -> {
                composeNewsViewModel.onSendClicked()
                return true
            }
            R.id.attach -> {
                composeNewsViewModel.onAttachmentsButtonClicked()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Each request code maps to one flow. Attachment results call uploadFile with a kind of
        // "image", "video" or null, while cover results go to the cover-image handlers.
        when (requestCode) {
            // image attachment picked from the gallery
            403 ->
                if (data?.data != null && resultCode == Activity.RESULT_OK)
                    composeNewsViewModel.uploadFile(data.data.toString(), networkEid, "image")

            // image attachment taken with the camera
            301 ->
                if (resultCode == Activity.RESULT_OK) {
                    // The camera writes to the file the holder created, not into data. So the URI
                    // is built from destinationFile, and nothing happens if that file is null.
                    captureIntentHolder.destinationFile?.let {
                        val uri = Uri.fromFile(it).toString()
                        uri?.let {
                            composeNewsViewModel.uploadFile(uri, networkEid, "image")
                        }
                    }
                } else {
                    // On cancel or failure the pending destination is dropped, so a later result
                    // cannot reuse a stale file.
                    captureIntentHolder.clear()
                }

            // video attachment picked
            405 ->
                if (data?.data != null && resultCode == Activity.RESULT_OK)
                    composeNewsViewModel.uploadFile(data.data.toString(), networkEid, "video")

            // file attachment picked
            401 ->
                if (data?.data != null && resultCode == Activity.RESULT_OK)
                    // A null kind marks a generic file, as opposed to the "image" and "video"
                    // kinds above.
                    composeNewsViewModel.uploadFile(data.data.toString(), networkEid, null)

            // recipient picked
            501 ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val id = data.getStringExtra("RECIPIENT_EID")
                    val name = data.getStringExtra("RECIPIENT_NAME")
                    val parentName = data.getStringExtra("RECIPIENT_PARENT_NAME")
                    // The group type is an ordinal into RecipientViewHolder.Type and defaults to 0
                    // (the first entry) when the extra is missing. For example, 2 selects the
                    // third entry, whose recipientType becomes the model's type.
                    val groupType = data.getIntExtra("RECIPIENT_GROUP_TYPE", 0)
                    val type = RecipientViewHolder.Type.values()[groupType].recipientType
                    composeNewsViewModel.onRecipientSelected(RecipientModel(id, type, name, parentName, false))
                } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                    composeNewsViewModel.onRecipientSelectedWithException(
                        data.getSerializableExtra("RECIPIENT_ERROR")
                    )
                }

            // The file was already given to the view model in onCoverImageCaptureStarted, so only
            // success is reported here.
            CAPTURE_IMAGE_FOR_COVER_REQUEST_CODE ->
                if (resultCode == Activity.RESULT_OK) composeNewsViewModel.onCoverImageCaptured()

            SELECT_IMAGE_FOR_COVER_REQUEST_CODE ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    data.data?.let { composeNewsViewModel.onCoverImageSelected(it.toString()) }
                }

            // cover image cropped
            171 ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Result of startImageCropperActivity, which uses the same code 171. The
                    // cropped image URI becomes the cover.
                    data.data?.let { composeNewsViewModel.onCoverImageCropped(it.toString()) }
                }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Permission is re-checked with hasCameraPermission instead of reading grantResults. The
        // matching camera flow continues only if permission is now held, after the granted or
        // denied message is shown.
        when (requestCode) {
            ASK_CAMERA_PERMISSION_FOR_ATTACHMENT_REQUEST_CODE -> {
                PermissionUtil.showMessagePermissionGrantedOrDenied(this)
                if (PermissionUtil.hasCameraPermission(this)) {
                    // Same intent and code 301 as tryCaptureImageAttachment, so the result is
                    // handled by the camera branch in onActivityResult.
                    startActivityForResult(
                        captureIntentHolder.createCaptureIntent(this),
                        301
                    )
                }
            }
            ASK_CAMERA_PERMISSION_FOR_COVER_REQUEST_CODE -> {
                PermissionUtil.showMessagePermissionGrantedOrDenied(this)
                if (PermissionUtil.hasCameraPermission(this)) {
                    startCaptureCoverImageActivity()
                }
            }
            else ->
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onBackPressed() {
        // The view model returns true when it handles back itself, for example by emitting
        // ShowDiscardMessageDialog. Only otherwise does the activity close normally.
        if (!composeNewsViewModel.onBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onAttachmentOptionSelected(option: AttachmentOption) {
        when {
            // ImageCamera, ImageGallery and Attachment are compared by equality, while
            // VideoGallery is matched by type. An option matching none of these is ignored.
            option == AttachmentOption.ImageCamera -> composeNewsViewModel.onCaptureImageAttachmentClicked()
            option == AttachmentOption.ImageGallery -> composeNewsViewModel.onSelectImageAttachmentClicked()
            option is AttachmentOption.VideoGallery -> composeNewsViewModel.onSelectVideoAttachmentClicked()
            option == AttachmentOption.Attachment -> composeNewsViewModel.onAddAttachmentClicked()
        }
    }

    /**
     * Each cover choice only notifies the view model; opening the camera or gallery, or asking for
     * confirmation, comes back as an event.
     */
    override fun onNewsCoverOptionSelected(option: NewsCoverOptionsFragment.Listener.CoverOption) {
        when (option) {
            NewsCoverOptionsFragment.Listener.CoverOption.CAMERA -> {
                composeNewsViewModel.onCaptureCoverImageClicked()
            }
            NewsCoverOptionsFragment.Listener.CoverOption.GALLERY -> {
                composeNewsViewModel.onSelectCoverImageClicked()
            }
            NewsCoverOptionsFragment.Listener.CoverOption.DELETE -> {
                composeNewsViewModel.onDeleteCoverImageClicked()
            }
        }
    }

    /**
     * Called from onCreate before the view model exists. Each delete callback reads
     * composeNewsViewModel only when an item is deleted.
     */
    private fun initAttachmentsUi() {
        findViewById<RecyclerView>(R.id.imagesRecyclerView).layoutManager = LinearLayoutManager(
            this,
            RecyclerView.HORIZONTAL,
            false
        )
        findViewById<RecyclerView>(R.id.filesRecyclerView).layoutManager = LinearLayoutManager(
            this,
            RecyclerView.VERTICAL,
            false
        )

        // The view model is created after this runs, so it is resolved only when an item is deleted
        imagesAdapter.addDelegate(HorizontalComposeAttachmentDelegate { composeNewsViewModel.deleteAttachment(it) })
        filesAdapter.addDelegate(VerticalComposeAttachmentDelegate { composeNewsViewModel.deleteAttachment(it) })

        findViewById<RecyclerView>(R.id.imagesRecyclerView).adapter = imagesAdapter
        findViewById<RecyclerView>(R.id.filesRecyclerView).adapter = filesAdapter
    }

    /**
     * "Continue" has no listener, so it just dismisses the dialog and the draft is kept.
     */
    private fun showDiscardMessageDialog() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        dialogBuilder.setTitle(getString(R.string.COMPOSE_MESSAGE_DISCARD_TITLE))
        dialogBuilder.setMessage(getString(R.string.COMPOSE_MESSAGE_DISCARD_CONFIRMATION))
        dialogBuilder.setPositiveButton(getString(R.string.COMPOSE_MESSAGE_CONTINUE_BUTTON), null)
        // Calls the superclass onBackPressed directly, bypassing the view model's check in this
        // class's onBackPressed. Otherwise the same dialog would be shown again instead of
        // closing.
        dialogBuilder.setNegativeButton(getString(R.string.DISCARD_BUTTON)) { _, _ ->
            super.onBackPressed()
        }
        dialogBuilder.create().show()
    }

    /**
     * Deletion happens only when the user confirms; cancel just dismisses the dialog.
     */
    private fun showDeleteCoverImageDialog() {
        val builder = AlertDialog.Builder(
            this,
            R.style.AppCompatAlertDialogStyle
        )
        builder.setTitle(getString(R.string.NEWS_COMPOSE_OPTION_REMOVE_COVER))
        builder.setMessage(getString(R.string.NEWS_COMPOSE_EMPTY_COVER_WARNING))
        builder.setPositiveButton(getString(R.string.ACTION_DELETE)) {
            _, _ -> composeNewsViewModel.onDeleteCoverImageConfirmed()
        }
        builder.setNegativeButton(getString(R.string.ACTION_CANCEL), null)
        builder.create().show()
    }

    private fun setSendButtonEnabled(isEnabled: Boolean) {
        sendMenuItem?.isEnabled = isEnabled
        // The icon is fully opaque (255) when enabled and dimmed to 130 of 255, about 51 percent,
        // when disabled.
        sendMenuItem?.icon?.alpha = if (isEnabled) 255 else 130
    }

    /**
     * Each recipient state sets the recipient button and the placeholder text view together. The
     * button is shown when there is a recipient and hidden otherwise. The text view stays tappable
     * unless recipients are fixed or none are available.
     */
    override fun onChanged(uiState: ComposeNewsUiState) {
        when (uiState) {
            is ComposeNewsUiState.Recipient -> {
                findViewById<AppCompatButton>(R.id.recipientSelectionButton).apply {
                    text = uiState.name
                    setVisible(true)
                }
                findViewById<TextView>(R.id.recipientSelectionTextView).apply {
                    text = null
                    // A single fixed recipient cannot be changed, so tapping the text must not
                    // reopen selection.
                    isClickable = !uiState.isSingleRecipient
                }
            }
            is ComposeNewsUiState.RecipientWithParent -> {
                findViewById<AppCompatButton>(R.id.recipientSelectionButton).apply {
                    // The parent name and the recipient name are joined using the HYPHENATED_TERM
                    // string resource, with the parent first.
                    text = getString(R.string.HYPHENATED_TERM, uiState.parentName, uiState.name)
                    setVisible(true)
                }
                findViewById<TextView>(R.id.recipientSelectionTextView).apply {
                    text = null
                    isClickable = !uiState.isSingleRecipient
                }
            }
            is ComposeNewsUiState.RecipientEmpty -> {
                findViewById<AppCompatButton>(R.id.recipientSelectionButton).apply {
                    text = null
                    setVisible(true)
                }
                findViewById<TextView>(R.id.recipientSelectionTextView).apply {
                    text = null
                    isClickable = !uiState.isSingleRecipient
                }
            }
            is ComposeNewsUiState.RecipientRemoved -> {
                findViewById<AppCompatButton>(R.id.recipientSelectionButton).setVisible(false)
                findViewById<TextView>(R.id.recipientSelectionTextView).apply {
                    // After removal the placeholder is always tappable, so a new recipient can be
                    // chosen.
                    setText(R.string.COMPOSE_NO_RECIPIENT_SELECTED)
                    isClickable = true
                }
            }
            is ComposeNewsUiState.RecipientNotAvailable -> {
                findViewById<AppCompatButton>(R.id.recipientSelectionButton).setVisible(false)
                findViewById<TextView>(R.id.recipientSelectionTextView).apply {
                    setText(R.string.COMPOSE_MESSAGE_NO_RECIPIENTS_TO_POST)
                    isClickable = false
                }
            }

            is ComposeNewsUiState.ShowCoverImage -> {
                // The listener only picks the scale type; both callbacks return false so Glide
                // still puts the image or the error placeholder into the view. A real URL is
                // cropped to fill the view, while a missing URL or a failed load is shown centered
                // inside.
                GlideApp.with(this)
                    .load(uiState.coverImageUrl)
                    .listener(object : RequestListener<Drawable?> {
                        override fun onResourceReady(
                            drawableDrawable: Drawable?,
                            model: Any?,
                            target: Target<Drawable?>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            findViewById<ImageView>(R.id.coverImageView).scaleType =
                                if (uiState.coverImageUrl != null) CENTER_CROP
                                else CENTER_INSIDE
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable?>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            findViewById<ImageView>(R.id.coverImageView).scaleType = CENTER_INSIDE
                            return false
                        }
                    })
                    .error(R.drawable.news_inset_image_placeholder)
                    .into(findViewById<ImageView>(R.id.coverImageView))
            }

            is ComposeNewsUiState.Acknowledgeable -> {
                // The switch, divider and label are shown or hidden together, following the view
                // model's decision whether the item may be acknowledgeable.
                findViewById<SwitchCompat>(R.id.acknowledgeableSwitch).setVisible(uiState.isAcknowledgeable)
                findViewById<View>(R.id.acknowledgeableDivider).setVisible(uiState.isAcknowledgeable)
                findViewById<TextView>(R.id.acknowledgeableTextView).setVisible(uiState.isAcknowledgeable)
            }
        }
    }

    /**
     * Handles one-shot events. Most either start another screen, whose result returns through
     * onActivityResult, or show a dialog or toast.
     */
    private fun onEventChanged(event: ComposeNewsUiEvent) {
        when (event) {
            is ComposeNewsUiEvent.OpenRecipientsList -> startRecipientSelectionActivity(networkEid)
            is ComposeNewsUiEvent.ShowAttachmentsMenu ->
                AttachmentsOptionsFragment.newInstance(event.options)
                    .show(supportFragmentManager, AttachmentsOptionsFragment::class.java.simpleName)
            is ComposeNewsUiEvent.ShowCoverImageMenu ->
                NewsCoverOptionsFragment.newInstance(event.isDeleteEnabled)
                    .show(supportFragmentManager, NewsCoverOptionsFragment::class.java.simpleName)

            is ComposeNewsUiEvent.OpenImageCropper -> startImageCropperActivity(event.imageUri)

            is ComposeNewsUiEvent.OpenCaptureImageAttachmentScreen -> tryCaptureImageAttachment()
            is ComposeNewsUiEvent.OpenSelectVideoAttachmentScreen -> selectVideoAttachment()
            is ComposeNewsUiEvent.OpenSelectImageAttachmentScreen -> selectImageAttachment()
            is ComposeNewsUiEvent.OpenAddAttachmentScreen -> addAttachment()

            is ComposeNewsUiEvent.OpenCaptureCoverImageScreen -> tryStartCaptureCoverImageActivity()
            is ComposeNewsUiEvent.OpenSelectCoverImageScreen -> startSelectCoverImageActivity()

            is ComposeNewsUiEvent.NoConnectionErrorForRecipients -> ErrorHandler.handleNoConnectionError(
                this
            ) {
                // The retry callback passed to ErrorHandler asks the view model to load recipients
                // again.
                composeNewsViewModel.onRetryRecipientsClicked()
            }

            is ComposeNewsUiEvent.NoConnectionErrorForSendingMessage -> ErrorHandler.handleNoConnectionError(
                this
            ) {
                composeNewsViewModel.onRetrySendingMessageClicked()
            }

            is ComposeNewsUiEvent.RecipientError ->
                Toast.makeText(this, R.string.ERROR_SETTING_RECIPIENT, Toast.LENGTH_LONG).show()

            is ComposeNewsUiEvent.ReadingImageFileError,
            is ComposeNewsUiEvent.UploadCoverImageError -> Unit

            is ComposeNewsUiEvent.HideKeyboard -> UiUtils.hideSoftKeyboard(this)

            is ComposeNewsUiEvent.CloseScreenOnSuccess -> {
                // Tells the caller how long until the item is available and whether it has a
                // video, then closes the screen with RESULT_OK.
                val intent = Intent()
                intent.putExtra(TIME_UNTIL_AVAILABLE_EXTRA, event.timeUntilAvailable)
                intent.putExtra(HAS_VIDEO_EXTRA, event.hasVideo)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            is ComposeNewsUiEvent.ErrorCreatingNewsItem ->
                Toast.makeText(this, R.string.ERROR_SENDING_REQUEST, Toast.LENGTH_LONG).show()

            is ComposeNewsUiEvent.ShowDiscardMessageDialog -> showDiscardMessageDialog()

            is ComposeNewsUiEvent.ShowDeleteCoverImageDialog -> showDeleteCoverImageDialog()

            is ComposeNewsUiEvent.SendButtonEnabled -> {
                setSendButtonEnabled(event.isEnabled)
            }

            is ComposeNewsUiEvent.ShowUploadInProgress ->
                Toast.makeText(this, R.string.COMPOSE_MESSAGE_UPLOADING_IN_PROGRESS, Toast.LENGTH_LONG).show()

            is ComposeNewsUiEvent.UploadsUpdated -> {
                // The video views are shown only while a video attachment exists. The spinner is
                // shown only while that video is still uploading; a null video counts as not
                // uploading.
                findViewById<Group>(R.id.videoViews).setVisible(event.video != null)
                findViewById<ProgressBar>(R.id.videoProgress).setVisible(event.video?.isUploadInProgress ?: false)

                event.video?.let { video ->
                    GlideApp.with(this)
                        .load(video.previewUri)
                        .centerCrop()
                        .into(findViewById<ImageView>(R.id.videoPreviewImageView))

                    // The listener is set again on every update, so removal always uses the latest
                    // video object.
                    findViewById<ImageView>(R.id.videoRemoveButton).setOnClickListener {
                        composeNewsViewModel.deleteAttachment(video)
                    }
                }

                // Each list is diffed against the adapter's current items, so only changed rows
                // are redrawn.
                imagesAdapter.setItemsWithDiffs(event.images, CommonDiffUtilCallback(imagesAdapter.items, event.images))
                filesAdapter.setItemsWithDiffs(event.files, CommonDiffUtilCallback(filesAdapter.items, event.files))
            }

            is ComposeNewsUiEvent.UploadError ->
                Toast.makeText(this, R.string.ERROR_ATTACHING_FILE, Toast.LENGTH_SHORT).show()
        }
    }

    private fun startRecipientSelectionActivity(networkEid: String) {
        // Code 501 routes the chosen recipient, or the error, back to the recipient branch of
        // onActivityResult.
        startActivityForResult(
            SelectRecipientActivity.getStartIntent(this, networkEid, MessageModel.Type.NEWS.type),
            501
        )
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_out)
    }

    private fun tryCaptureImageAttachment() {
        // Returns true when the permission is already held. Otherwise a request is started, and
        // the flow continues in onRequestPermissionsResult under the attachment code.
        val granted = PermissionUtil.ensureCameraPermission(
            this,
            ASK_CAMERA_PERMISSION_FOR_ATTACHMENT_REQUEST_CODE
        )

        if (granted) {
            startActivityForResult(
                captureIntentHolder.createCaptureIntent(this),
                301
            )
        }
    }

    private fun selectImageAttachment() {
        FileUtils.dispatchChooseImageIntentWithResult(this)
    }

    private fun selectVideoAttachment() {
        FileUtils.dispatchChooseVideoIntentWithResult(this)
    }

    private fun addAttachment() {
        FileUtils.dispatchChooseFileIntentWithResult(this)
    }

    private fun tryStartCaptureCoverImageActivity() {
        val granted = PermissionUtil.ensureCameraPermission(
            this,
            ASK_CAMERA_PERMISSION_FOR_COVER_REQUEST_CODE
        )

        if (granted) {
            startCaptureCoverImageActivity()
        }
    }

    private fun startCaptureCoverImageActivity() {
        // The returned file is handed to the view model before the camera returns, because the
        // capture result only signals success.
        val file = ImageUtils.dispatchCaptureImageIntent(this, CAPTURE_IMAGE_FOR_COVER_REQUEST_CODE)
        composeNewsViewModel.onCoverImageCaptureStarted(file)
    }

    private fun startSelectCoverImageActivity() {
        // A request code separate from attachment picking, so the chosen image becomes the cover
        // rather than an attachment.
        FileUtils.dispatchChooseImageIntentWithResult(this, SELECT_IMAGE_FOR_COVER_REQUEST_CODE)
    }

    private fun startImageCropperActivity(imageUri: String) {
        val intent = ImageCropperActivity.getStartIntentForNewsCover(this, imageUri)
        // Code 171 matches the "cover image cropped" branch in onActivityResult.
        startActivityForResult(intent, 171)
    }

    companion object {
        /**
         * Public extra keys read by the caller from the RESULT_OK intent set in
         * CloseScreenOnSuccess.
         */
        const val TIME_UNTIL_AVAILABLE_EXTRA = "time_until_available"
        const val HAS_VIDEO_EXTRA = "HAS_VIDEO_EXTRA"
        /**
         * Separate permission codes let onRequestPermissionsResult resume the right flow,
         * attachment photo or cover photo, after the user answers.
         */
        private const val ASK_CAMERA_PERMISSION_FOR_ATTACHMENT_REQUEST_CODE = 5110
        private const val ASK_CAMERA_PERMISSION_FOR_COVER_REQUEST_CODE = 5934
        private const val SELECT_IMAGE_FOR_COVER_REQUEST_CODE = 5123
        private const val CAPTURE_IMAGE_FOR_COVER_REQUEST_CODE = 5847

        /**
         * Builds the launch intent with the extras read lazily above. isSingleRecipient defaults
         * to false, and recipientEid may be null to start with no recipient preselected.
         */
        fun newNewsIntent(
            context: Context,
            networkEid: String,
            recipientEid: String?,
            isSingleRecipient: Boolean = false
        ): Intent =
            baseIntent(context).apply {
                putExtra("NETWORK_EID", networkEid)
                putExtra("IS_SINGLE_RECIPIENT", isSingleRecipient)
                putExtra("MESSAGE_TYPE", MessageModel.Type.NEWS.type)
                putExtra("RECIPIENT_EID", recipientEid)
            }

        private fun baseIntent(context: Context): Intent =
            Intent(context, ComposeNewsActivity::class.java)
    }
}

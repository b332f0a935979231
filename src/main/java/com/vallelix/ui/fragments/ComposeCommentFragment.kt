/*
 * Hosts the compose box for a comment on a message or a private chat message, with text entry,
 * mention suggestions, attachments and a send button. User actions go to ComposeMessageViewModel,
 * always keyed by networkEid and the current messageEid, and the view model answers with
 * ComposeState, which onChanged renders. messageEid is shared state: it is restored or generated
 * in onViewCreated, swapped for a fresh one after each successful send, and written to the saved
 * state. Injection must run before the view model is created, and initNewComment runs before the
 * state is observed so the first rendered state belongs to this draft.
 */
package com.vallelix.ui.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.UserListAdapter
import com.vallelix.controller.adapter.delegates.HorizontalComposeAttachmentSmallDelegate
import com.vallelix.controller.adapter.delegates.UserAdapterDelegate
import com.vallelix.controller.message.MentionSpan
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.ViewUtils
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.RecipientModel
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.models.UserUiModel
import com.vallelix.util.FileUtils
import com.vallelix.util.argument
import com.vallelix.util.argumentOrDefault
import com.vallelix.util.argumentOrNull
import com.vallelix.util.unsafeLazy
import com.vallelix.util.NetworkColors
import com.vallelix.util.PermissionUtil
import com.vallelix.util.UiUtils
import com.vallelix.util.helper.CaptureImageIntentHolder
import com.vallelix.util.helper.SimpleTextWatcher
import com.vallelix.viewmodel.compose.ComposeAttachmentUiModel
import com.vallelix.viewmodel.compose.ComposeMessageViewModel
import com.vallelix.viewmodel.compose.ComposeState

import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

import kotlinx.android.synthetic.main.fragment_compose_comment.*

import nl.vallelix.socrates.R

/**
 * The fragment is its own Observer, so every ComposeState the view model emits arrives in
 * onChanged.
 */
class ComposeCommentFragment : Fragment(), Observer<ComposeState> {

    /**
     * Compared against MessageModel.Type string values: PRIVATE turns off mention checks, and
     * COMMENT hides the keyboard after a send.
     */
    private var messageType: String by argument()
    /**
     * Defaults to false.
     */
    private var isForcingCompose: Boolean by argumentOrDefault(false)

    private var networkEid: String by argument()
    private var recipientEid: String by argument()
    private var recipientType: String by argument()
    /**
     * Only the two one-on-one factories set this; comment and group chat instances leave it null.
     */
    private var otherUserEid: String? by argumentOrNull()

    /**
     * Key of the current draft for every view model call; it must be set in onViewCreated before
     * any listener can fire.
     */
    private lateinit var messageEid: String

    @Inject
    lateinit var viewModelProviderFactory: ViewModelProvider.Factory
    private lateinit var viewModel: ComposeMessageViewModel

    private val mentionsAdapter = DelegatableAdapter()
    private val filesAdapter = DelegatableAdapter()

    /**
     * A single delegate instance whose click listener is replaced on every render of suggestions.
     */
    private val userAdapterDelegate = UserAdapterDelegate(UserListAdapter.ItemType.MENTIONS)

    /**
     * Keeps the camera destination file so a photo result can still be uploaded after the fragment
     * is recreated.
     */
    private val captureIntentHolder = CaptureImageIntentHolder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hide the keyboard before passing the back press on to the activity
        activity?.onBackPressedDispatcher?.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val editText = requireView().findViewById<EditText>(R.id.commentContentEditText)
                    UiUtils.hideSoftKeyboard(requireActivity(), editText)
                    // Disabling the callback before forwarding stops the activity's dispatch from
                    // calling back into this handler again.
                    isEnabled = false
                    activity?.onBackPressed()
                }
            }
        )
    }

    override fun onCreateView(layoutInflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return layoutInflater.inflate(
            R.layout.fragment_compose_comment,
            parent,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must come before viewModelProviderFactory is used below.
        AndroidSupportInjection.inject(this)

        // Restoring the saved id keeps all view model calls on the same draft across recreation;
        // otherwise a "new_" id is made.
        messageEid = savedInstanceState?.getString(STATE_MESSAGE_EID)
            ?: getNewCommentEid()

        // Scoped to this fragment, so the view model lives as long as the fragment does.
        viewModel = ViewModelProvider(this, viewModelProviderFactory)[ComposeMessageViewModel::class.java]

        initAttachmentsUi()
        initAttachmentsPopupMenu()

        initMentionsUi()

        commentSendImageButton.setOnClickListener {
            viewModel.sendMessage(
                networkEid,
                messageEid,
                commentContentEditText.text,
                false
            )
        }
        commentContentEditText.addTextChangedListener(bodyTextWatcher)

        // Initialises the view model for this draft before observing, so the first emitted state
        // matches messageEid.
        initNewComment(messageEid)
        viewModel.observeUiState(this, this)

        // Needed before a camera result arrives, because onActivityResult reads destinationFile.
        savedInstanceState?.let { captureIntentHolder.restoreState(it) }

        if (isForcingCompose) {
            // The forced compose shows the keyboard only once, so the flag is reset
            isForcingCompose = false
            showKeyboard()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        captureIntentHolder.saveState(outState)
        outState.putString(STATE_MESSAGE_EID, messageEid)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the camera case holds state to discard; the file and image pickers keep nothing
        // here.
        if (resultCode != Activity.RESULT_OK) {
            // take photo
            if (requestCode == 301) {
                captureIntentHolder.clear()
            }
            return
        }

        when (requestCode) {
            // take photo
            301 -> {
                // With no destination file recorded, nothing is uploaded.
                captureIntentHolder.destinationFile?.let {
                    viewModel.uploadFile(Uri.fromFile(it).toString(), networkEid, messageEid, "image")
                }
            }
            // open file
            401 -> {
                // The picked content Uri is passed on as a string together with the attachment
                // kind.
                data?.data?.let { viewModel.uploadFile(it.toString(), networkEid, messageEid, "file") }
            }
            // choose image
            403 -> {
                data?.data?.let { viewModel.uploadFile(it.toString(), networkEid, messageEid, "image") }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)

        when (requestCode) {
            // camera permission
            201 -> {
                // Asks PermissionUtil again instead of reading the results array, then starts the
                // capture that the menu could not start.
                if (PermissionUtil.hasCameraPermission(requireActivity())) {
                    PermissionUtil.showMessagePermissionGranted()

                    // Permission granted, needs to take a picture right away
                    startActivityForResult(
                        captureIntentHolder.createCaptureIntent(requireActivity()),
                        301
                    )
                } else {
                    PermissionUtil.showMessagePermissionDenied()
                }
            }
        }
    }

    fun showKeyboard() {
        val editText = requireView().findViewById<EditText>(R.id.commentContentEditText)
        UiUtils.showSoftKeyboard(requireActivity(), editText)
    }

    override fun onChanged(uiState: ComposeState?) {
        // A null state is ignored.
        uiState?.let {
            ViewUtils.setVisible(composeCommentRotView, uiState.isShowUI)

            renderSendButton(uiState)
            renderUserSuggestions(uiState)
            renderAttachments(uiState)

            // Errors ride on the state object and are only shown when the state carries one.
            uiState.sendError.get(uiState)?.let { throwable ->
                ErrorHandler.handleError(requireActivity(), throwable)
            }
            // successfully sent
            if (uiState.status == ComposeState.Status.SENDING_SUCCEED) {
                // A fresh id starts a new draft; clearing the text afterwards fires the body
                // watcher, which then reports the empty body under the new id.
                initNewComment(getNewCommentEid())
                commentContentEditText.setText(null)
                // If we're adding a new comment hide the keyboard, otherwise keep it open
                if (messageType == MessageModel.Type.COMMENT.type) {
                    // Private chat messages keep the keyboard open after sending.
                    UiUtils.hideSoftKeyboard(requireActivity())
                }
            }
        }
    }

    private fun initNewComment(messageEid: String) {
        this.messageEid = messageEid

        viewModel.init(
            networkEid,
            messageEid,
            MessageModel.Type.fromLegacy(messageType),
            recipientEid,
            RecipientModel.Type.fromString(recipientType),
            otherUserEid,
            false,
            false
        )
    }

    private fun renderSendButton(uiState: ComposeState) {
        // SENDING_SUCCEED counts as sendable, so the button is already enabled while the next
        // draft is being set up; any other status greys it out.
        val canSend =
            uiState.status == ComposeState.Status.CAN_SEND || uiState.status == ComposeState.Status.SENDING_SUCCEED

        commentSendImageButton.isEnabled = canSend
        commentSendImageButton.setColorFilter(
            when {
                canSend -> NetworkColors.getInstance().toolbarBgColor
                else -> requireContext().getColorCompat(R.color.grey)
            },
            PorterDuff.Mode.SRC_IN
        )

        // The progress indicator replaces the button only while SENDING.
        val isSending = uiState.status == ComposeState.Status.SENDING
        ViewUtils.setVisible(commentSendImageButton, !isSending)
        ViewUtils.setVisible(commentSendingProgress, isSending)
    }

    private fun renderAttachments(isUiState: ComposeState) {
        // Files come first, then images and videos; the diff runs against the adapter's current
        // items.
        val newAttachmentList = isUiState.files + isUiState.imagesAndVideos
        val oldAttachmentList = filesAdapter.items
        filesAdapter.setItemsWithDiffs(
            newAttachmentList,
            CommonDiffUtilCallback(oldAttachmentList, newAttachmentList)
        )

        ViewUtils.setVisible(commentsFilesRecyclerView, newAttachmentList.isNotEmpty())

        // Shows a short toast when the state carries an upload failure.
        isUiState.uploadAttachmentFailed.get(isUiState)?.let {
            Toast.makeText(requireContext(), R.string.ERROR_ATTACHING_FILE, Toast.LENGTH_SHORT).show()
        }
    }

    private fun renderUserSuggestions(uiState: ComposeState) {
        ViewUtils.setVisible(commentMentionsListRecyclerView, uiState.isShowUserSuggestions)

        val userSuggestions = uiState.userSuggestions
        // A null suggestion list clears the adapter.
        mentionsAdapter.setItems(userSuggestions?.suggestions.orEmpty())

        if (userSuggestions != null) {
            val params = commentMentionsListRecyclerView.layoutParams

            // Above two suggestions the list is capped at two and a half rows, e.g. a 48 px row
            // gives 120 px, so the half row hints that it scrolls.
            if (userSuggestions.suggestions.size > 2) {
                params.height = (mentionsRowSize * 2.5).toInt()
            } else {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }

            commentMentionsListRecyclerView.layoutParams = params

            // The listener captures this state's start and end, so a tap replaces exactly the text
            // range that produced these suggestions.
            userAdapterDelegate.setListener { user ->
                viewModel.clearUserSuggestions()
                updateMention(userSuggestions.start, userSuggestions.end, user)
            }
        }
    }

    private fun updateMention(start: Int, end: Int, selectedUser: UserUiModel) {
        with(commentContentEditText) {
            // Detached so the edit below does not trigger checkMentions or bodyChanged.
            removeTextChangedListener(bodyTextWatcher)

            text.apply {
                val mentionSpans =
                    getSpans(start, end, MentionSpan::class.java)

                // A range that already holds a mention is left alone, and the watcher must be
                // reattached on this early exit or typing would stop reaching the view model.
                if (mentionSpans.isNotEmpty()) {
                    addTextChangedListener(bodyTextWatcher)
                    return
                }

                // Replaces the range with the name plus a trailing space, taking the whole "name "
                // string.
                replace(start, end, "${selectedUser.name} ", 0, selectedUser.name.length + 1)
                // The span covers only the name, not the added space, and exclusive bounds keep
                // text typed at its edges outside the mention.
                setSpan(
                    MentionSpan(
                        selectedUser.eid,
                        NetworkColors.getInstance().networkLinkColor
                    ),
                    start,
                    start + selectedUser.name.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            setText(text)
            // Places the cursor just after the added space.
            setSelection(start + selectedUser.name.length + 1)
            // Reattached only once the edit is complete.
            addTextChangedListener(bodyTextWatcher)
        }
    }

    private fun initAttachmentsPopupMenu() {
        // Attaches the attachment menu to the attach button, with menuCallBack handling the
        // choices.
        UiUtils.createPopupMenu(
            requireActivity(),
            R.menu.menu_attachments_message,
            commentAttachImageButton,
            menuCallBack
        )
    }

    private fun initMentionsUi() {
        commentMentionsListRecyclerView.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(requireContext())
            isNestedScrollingEnabled = false
        }
        mentionsAdapter.addDelegate(userAdapterDelegate)
        commentMentionsListRecyclerView.adapter = mentionsAdapter
    }

    /**
     * Shows attachments in a horizontal strip.
     */
    private fun initAttachmentsUi() {
        commentsFilesRecyclerView.apply {
            layoutManager =
                LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        }

        // The lambda reads messageEid when it runs, so deletion targets the draft current at click
        // time.
        val onDeleteListener = { attachment: ComposeAttachmentUiModel ->
            viewModel.deleteAttachment(networkEid, messageEid, attachment)
        }
        filesAdapter.addDelegate(
            HorizontalComposeAttachmentSmallDelegate(onDeleteListener)
        )
        commentsFilesRecyclerView.adapter = filesAdapter
    }

    private val bodyTextWatcher = object : SimpleTextWatcher {
        override fun onTextChanged(
            charSequence: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
            // Private messages skip mention detection but still report body changes in
            // afterTextChanged.
            if (messageType == MessageModel.Type.PRIVATE.type) {
                return
            }
            // start and count describe the inserted text, which the view model scans for a mention
            // trigger.
            viewModel.checkMentions(networkEid, messageEid, charSequence, start, count)
        }

        override fun afterTextChanged(editable: Editable) {
            viewModel.bodyChanged(
                networkEid,
                messageEid,
                editable,
                MessageModel.Type.fromLegacy(messageType)
            )
        }
    }

    /**
     * Returns true for the three handled items and false for anything else; each request code must
     * match a branch of onActivityResult.
     */
    private val menuCallBack = PopupMenu.OnMenuItemClickListener { menuItem ->
        when (menuItem?.itemId) {
            R.id.action_take_photo -> {
                // Capture starts here only when this returns true; otherwise the 201 branch of
                // onRequestPermissionsResult starts it.
                if (PermissionUtil.ensureCameraPermission(requireActivity())) {
                    // Permission granted
                    startActivityForResult(
                        captureIntentHolder.createCaptureIntent(requireActivity()),
                        301
                    )
                }
                true
            }
            R.id.action_add_image -> {
                val intent = FileUtils.createChooseImageIntentWithResult(requireActivity())
                startActivityForResult(intent, 403)
                true
            }
            R.id.action_add_file -> {
                val intent = FileUtils.createChooseFileIntentWithResult(requireActivity())
                startActivityForResult(intent, 401)
                true
            }
            else -> false
        }
    }

    /**
     * Lazy because resources need an attached fragment; it is first read when suggestions are
     * rendered.
     */
    private val mentionsRowSize by unsafeLazy { resources.getDimensionPixelSize(R.dimen.row_item_of_compact_list_height) }

    /**
     * Local draft id from the current time, e.g. 1700 ms gives "new_1700".
     */
    private fun getNewCommentEid() = "new_${System.currentTimeMillis()}"

    companion object {

        /**
         * Bundle key under which messageEid survives recreation.
         */
        const val STATE_MESSAGE_EID = "STATE_MESSAGE_EID"

        @JvmStatic
        fun newCommentInstance(
            networkEid: String,
            parentEid: String,
            forcingCompose: Boolean = false
        ) = ComposeCommentFragment().apply {
            this.networkEid = networkEid
            recipientEid = parentEid
            recipientType = RecipientModel.Type.MESSAGE.type
            messageType = MessageModel.Type.COMMENT.type
            isForcingCompose = forcingCompose
        }

        @JvmStatic
        fun newInstanceForOneOnOneNewChat(
            networkEid: String,
            otherUserEid: String
        ) = ComposeCommentFragment().apply {
            this.networkEid = networkEid
            recipientEid = otherUserEid
            recipientType = RecipientModel.Type.USER.type
            this.otherUserEid = otherUserEid
            messageType = MessageModel.Type.PRIVATE.type
        }

        @JvmStatic
        fun newInstanceForOneOnOneChat(
            networkEid: String,
            chatEid: String,
            otherUserEid: String
        ) = ComposeCommentFragment().apply {
            this.networkEid = networkEid
            recipientEid = chatEid
            recipientType = RecipientModel.Type.CONVERSATION.type
            this.otherUserEid = otherUserEid
            messageType = MessageModel.Type.PRIVATE.type
        }

        @JvmStatic
        fun newInstanceForGroupChat(
            networkEid: String,
            chatEid: String
        ) = ComposeCommentFragment().apply {
            this.networkEid = networkEid
            recipientEid = chatEid
            recipientType = RecipientModel.Type.CONVERSATION.type
            messageType = MessageModel.Type.PRIVATE.type
        }
    }
}

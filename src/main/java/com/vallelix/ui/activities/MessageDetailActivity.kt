/*
 * Shows one message loaded by a view model and redraws it each time the observed state changes.
 * onCreate reads the network and message ids from the intent, gets the view model from the
 * subclass's createViewModel, starts observing and calls load. onChanged then applies loading,
 * errors, navigation and download results, and calls render whenever the state holds a message.
 * render fills the shared views from the Has…Model interfaces the message implements, rebuilds the
 * action chips and counters, and calls renderDetails for the kind-specific parts. Taps on the body
 * go back to the view model, and their navigation results return through onChanged.
 */
package com.vallelix.ui.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.text.style.URLSpan
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.android.material.chip.Chip
import com.google.android.material.snackbar.Snackbar
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.makeSnackbar
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.HasAuthorModel
import com.vallelix.model.domain.HasBodyModel
import com.vallelix.model.domain.HasDateModel
import com.vallelix.model.domain.HasHeaderImageModel
import com.vallelix.model.domain.HasHtmlBodyModel
import com.vallelix.model.domain.HasTitleModel
import com.vallelix.model.domain.LikeableModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.ui.fragments.CommentsListFragment
import com.vallelix.ui.fragments.ComposeCommentFragment
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.PermissionUtil
import com.vallelix.util.unsafeLazy
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyResult
import com.vallelix.viewmodel.delegates.messageactions.NavigateToBrowser
import com.vallelix.viewmodel.delegates.messageactions.NavigateToImagesScreen
import dagger.android.AndroidInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_message_detail.*
import nl.vallelix.socrates.R

/**
 * The detail of a message: header image, title, author and date, body, the actions the message
 * offers, its counters, and its comments with the compose field under them.
 */
abstract class MessageDetailActivity<M : MessageModel> : AppCompatActivity(), Observer<MessageDetailState<M>> {

    /**
     * Set by AndroidInjection.inject in onCreate; createViewModel gets a ViewModelProvider built
     * with it.
     */
    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    /**
     * Assigned in onCreate before anything observes or loads, so it is set before any callback
     * uses it.
     */
    private lateinit var viewModel: MessageDetailViewModel<M>
    /**
     * requireNotNull throws IllegalArgumentException at first use if the intent lacks the extra.
     */
    protected val networkEid: String by unsafeLazy { requireNotNull(intent.getStringExtra(NETWORK_EID)) }
    protected val messageEid: String by unsafeLazy { requireNotNull(intent.getStringExtra(MESSAGE_EID)) }
    /**
     * True only on a fresh start whose intent asks for it; render clears it after the first
     * scroll, so later state changes never scroll again.
     */
    private var scrollToComments = false

    /**
     * Called once in onCreate; the result is kept in viewModel and observed at once.
     */
    protected abstract fun createViewModel(provider: ViewModelProvider): MessageDetailViewModel<M>

    /** The parts only this kind of message has: extra information, actions and counters. */
    protected abstract fun renderDetails(message: M)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before createViewModel reads viewModelsFactory below.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detail)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
        // Without this movement method the ClickableSpans added by withBodyTaps get no taps.
        detailBodyTextView.movementMethod = LinkMovementMethod.getInstance()
        // A recreated activity has a saved state, so it does not scroll again.
        scrollToComments = savedInstanceState == null && intent.getBooleanExtra(SCROLL_TO_COMMENTS, false)

        viewModel = createViewModel(ViewModelProvider(this, viewModelsFactory))
        // Observing starts before load, so the loading results reach onChanged; load runs on every
        // creation, including after rotation.
        viewModel.observeUiState(this, this)
        viewModel.load(networkEid, messageEid)

        // After recreation the fragment manager restores both fragments, so adding them again
        // would duplicate them; commitNow makes them findable at once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.commentsListContainer, CommentsListFragment.newInstance(networkEid, messageEid))
                .add(R.id.composeCommentContainer, ComposeCommentFragment.newCommentInstance(networkEid, messageEid))
                .commitNow()
        }
        // Pull-to-refresh reloads the message and the comments; as? skips the comments call when
        // the container holds no CommentsListFragment.
        detailSwipeRefreshLayout.setOnRefreshListener {
            viewModel.load(networkEid, messageEid)
            (supportFragmentManager.findFragmentById(R.id.commentsListContainer) as? CommentsListFragment)?.onRefresh()
        }
    }

    /**
     * A null state is ignored.
     */
    override fun onChanged(state: MessageDetailState<M>?) {
        state ?: return
        horizontalProgressBar.setVisible(state.isLoading)
        // The layout turns its own spinner on when pulled; it is only turned off here, once
        // loading ends.
        if (!state.isLoading) detailSwipeRefreshLayout.isRefreshing = false
        // Each one-shot field is read through get(state), and only a non-null value is acted on.
        state.error.get(state)?.let { ErrorHandler.handleError(this, it) }
        // The message is drawn again on every state that carries one, not only when it changes.
        state.message?.let(::render)
        when (val navigation = state.navigateTo.get(state)) {
            is NavigateToBrowser -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(navigation.url)))
            is NavigateToImagesScreen -> startActivity(FullscreenImageActivity.getStartIntent(this, navigation.index, navigation.imagesUrls, navigation.imagesNames))
            else -> Unit
        }
        // A started download shows a short snackbar; RequestStorgePermission asks for storage
        // permission.
        when (state.htmlBody.get(state)) {
            HtmlBodyResult.FileDownloadStarted -> makeSnackbar(R.string.DOWNLOAD_STARTED, Snackbar.LENGTH_SHORT).show()
            HtmlBodyResult.RequestStorgePermission -> PermissionUtil.ensureStoragePermission(this)
            null -> Unit
        }
    }

    /** The body's links and images, tapped, go to the view model: network files download, images open, other links browse. */
    private fun withBodyTaps(html: Spanned): Spanned = SpannableStringBuilder(html).apply {
        // Puts a ClickableSpan over the same start and end as the given span.
        fun tap(span: Any, onTap: () -> Unit) = setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onTap()
        }, getSpanStart(span), getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The link's name is its visible text, so a link showing "report.pdf" is sent with name
        // "report.pdf".
        getSpans(0, length, URLSpan::class.java).forEach { link ->
            val name = substring(getSpanStart(link), getSpanEnd(link))
            tap(link) { viewModel.onLinkClicked(networkEid, link.url, name) }
            // tap reads the span's bounds first, so it must run before the removal; removing the
            // URLSpan leaves only the view model to handle the tap.
            removeSpan(link)
        }
        // Image spans stay so the image still draws; an image without a source gets no tap.
        getSpans(0, length, ImageSpan::class.java).forEach { image ->
            image.source?.let { url -> tap(image) { viewModel.onImageClicked(networkEid, messageEid, url) } }
        }
    }

    private fun render(message: M) {
        val header = (message as? HasHeaderImageModel)?.headerImage
        // A null or blank header hides the image view and loads nothing.
        detailHeaderImageView.setVisible(!header.isNullOrBlank())
        if (!header.isNullOrBlank()) Glide.with(this).load(header).into(detailHeaderImageView)
        detailTitleTextView.text = (message as? HasTitleModel)?.title
        // The date becomes relative text such as "5 minutes ago"; a missing author or date is
        // dropped from the line, so the " · " separator only appears when both exist.
        val date = (message as? HasDateModel)?.createdDate?.let { DateUtils.getRelativeTimeSpanString(it.time) }
        detailAuthorTextView.text = listOfNotNull((message as? HasAuthorModel)?.authorName, date).joinToString(" · ")
        val html = (message as? HasHtmlBodyModel)?.htmlBody
        // An HTML body wins over a plain body; with neither, the text is set to null.
        detailBodyTextView.text = if (!html.isNullOrBlank()) {
            withBodyTaps(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT))
        } else {
            (message as? HasBodyModel)?.body
        }
        // Cleared on every render, since render runs on each state change and would otherwise pile
        // up chips.
        detailActionsLayout.removeAllViews()
        (message as? LikeableModel)?.let { likeable ->
            addAction(getString(R.string.MESSAGE_LIKES_COUNT, likeable.numLikes), likeable.isLiked) {
                // Sends the opposite of the liked flag captured at render; the chip is rebuilt
                // when the new state arrives.
                viewModel.like(networkEid, messageEid, !likeable.isLiked)
            }
        }
        // Reset before renderDetails, so a subclass that sets no text leaves the counters hidden.
        detailCountersTextView.text = null
        detailCountersTextView.setOnClickListener(null)
        renderDetails(message)
        // Visibility is decided after renderDetails, from whatever text it set.
        detailCountersTextView.setVisible(!detailCountersTextView.text.isNullOrEmpty())

        if (scrollToComments) {
            scrollToComments = false
            // Posted, so the scroll runs after layout has given the comments container its top.
            commentsListContainer.post { detailScrollView.smoothScrollTo(0, commentsListContainer.top) }
        }
    }

    /** A checkable chip in the action row; checked shows the user's current choice. */
    protected fun addAction(text: CharSequence, checked: Boolean, onClick: () -> Unit) {
        // A checkable chip flips its check mark when tapped; the next render replaces it with one
        // built from the new state.
        detailActionsLayout.addView(Chip(this).apply {
            this.text = text
            isCheckable = true
            isChecked = checked
            setOnClickListener { onClick() }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Extra keys shared by the subclasses' intent builders.
     */
    companion object {
        const val NETWORK_EID = "NETWORK_EID"
        const val MESSAGE_EID = "MESSAGE_EID"
        const val PINNED = "PINNED"
        const val SCROLL_TO_COMMENTS = "SCROLL_TO_COMMENTS"
    }
}

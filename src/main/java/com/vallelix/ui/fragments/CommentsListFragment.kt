/*
 * Shows a message's comments in a plain list fed by two streams. The loadCommentsUseCase
 * subscription, made once per view, fills the adapter with every comments-and-translations pair it
 * emits. load asks getCommentsUseCase for the page at an offset and learns only whether more
 * remain, which shows or hides the load-more button. Refresh asks for offset 0, and load more asks
 * for the count already shown.
 */
package com.vallelix.ui.fragments

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateUtils
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.CommentModel
import com.vallelix.model.domain.TranslationModel
import com.vallelix.usecase.GetCommentsUseCaseRx
import com.vallelix.usecase.LoadCommentsWithTranslationUseCase
import com.vallelix.util.Logger
import com.vallelix.util.argument
import com.vallelix.util.dpToPx
import com.vallelix.util.plusAssign
import dagger.android.support.AndroidSupportInjection
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.inject.Inject
import nl.vallelix.socrates.R

/** The comments of a message, a page at a time, shown with their translations where there are. */
class CommentsListFragment : Fragment() {

    @Inject
    lateinit var getCommentsUseCase: GetCommentsUseCaseRx

    @Inject
    lateinit var loadCommentsUseCase: LoadCommentsWithTranslationUseCase

    private var networkEid: String by argument()
    private var messageEid: String by argument()
    /**
     * Holds the subscriptions of the current view and is cleared in onDestroyView, so no callback
     * reaches a view that is gone.
     */
    private val disposables = CompositeDisposable()
    private val adapter = CommentsAdapter()
    /**
     * Blocks a second page request while one is running; doFinally resets it when the request
     * ends.
     */
    private var isLoading = false

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_comments_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.commentsRecycler).apply {
            layoutManager = LinearLayoutManager(context)
            isNestedScrollingEnabled = false
            adapter = this@CommentsListFragment.adapter
        }
        // The next page starts after the rows already shown: with 20 comments shown, it asks for
        // offset 20.
        view.findViewById<View>(R.id.commentsLoadMoreTextView).setOnClickListener { load(adapter.itemCount) }
        disposables += loadCommentsUseCase.execute(messageEid)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (comments, translations) -> adapter.show(comments, translations) }, { Logger.reportWarning(TAG, "comments", it) })
        onRefresh()
    }

    override fun onDestroyView() {
        // clear rather than dispose, so the same composite can take the next view's subscriptions.
        disposables.clear()
        // Reset so that a recreated view can load again even if a request was cut off.
        isLoading = false
        super.onDestroyView()
    }

    /** Reloads the first page; later pages come with "load more". */
    fun onRefresh() {
        // Without a view there is nowhere to show the result, so the call does nothing.
        if (view != null) load(0)
    }

    private fun load(offset: Int) {
        if (isLoading) return
        isLoading = true
        // Runs on the io scheduler and delivers on the main thread. hasMore toggles the load-more
        // button if the view still exists, and errors go to ErrorHandler.
        disposables += getCommentsUseCase.execute(networkEid, messageEid, offset)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { isLoading = false }
            .subscribe({ hasMore ->
                view?.findViewById<View>(R.id.commentsLoadMoreTextView)?.setVisible(hasMore)
            }, { ErrorHandler.handleError(activity, it) })
    }

    private class CommentsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var comments: List<CommentModel> = emptyList()
        private var translations: Map<String, TranslationModel> = emptyMap()

        /**
         * Replaces both at once and redraws every row; translations are keyed by comment eid.
         */
        fun show(comments: List<CommentModel>, translations: Map<String, TranslationModel>) {
            this.comments = comments
            this.translations = translations
            notifyDataSetChanged()
        }

        override fun getItemCount() = comments.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Gives each row 16 dp at the sides and 8 dp above and below.
            val padding = 16.dpToPx(parent.context)
            val row = TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(padding, padding / 2, padding, padding / 2)
            }
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val comment = comments[position]
            val row = holder.itemView as TextView
            // A deleted comment shows who deleted it in place of its text. Otherwise the
            // translation's body is used when there is one, else the comment's own body.
            val body = when {
                comment.isDeleted -> row.context.getString(R.string.COMMENT_DELETED_BY, comment.deletedBy)
                else -> translations[comment.eid]?.body ?: comment.body
            }
            // Row text: the author in bold, two spaces, the time relative to now, then the body on
            // its own line.
            row.text = SpannableStringBuilder().apply {
                append(comment.authorName, StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("  ")
                append(DateUtils.getRelativeTimeSpanString(comment.createdDate.time))
                append("\n")
                append(body)
            }
        }
    }

    companion object {
        private const val TAG = "CommentsListFragment"

        @JvmStatic
        fun newInstance(networkEid: String, messageEid: String) = CommentsListFragment().apply {
            this.networkEid = networkEid
            this.messageEid = messageEid
        }
    }
}

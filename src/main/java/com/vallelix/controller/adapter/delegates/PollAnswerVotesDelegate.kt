/*
 * Binds PollAnswerUiModel rows: a title, the percentage text, a check for the selected answer and
 * a progress bar filled to the percentage. The animateChanges flag is fixed per delegate, so every
 * row it binds either animates or jumps straight to its value. Taps pass the poll eid, the answer
 * eid and hasUserVoted to the listener.
 */
package com.vallelix.controller.adapter.delegates

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.PollAnswerUiModel
import com.vallelix.ui.models.PollTileUiModel
import com.vallelix.ui.view.customView.TintedImageView
import com.vallelix.usecase.StringProvider
import com.vallelix.util.NetworkColors
import nl.vallelix.socrates.R

/**
 * A poll answer with its share of the votes. A tap on an enabled answer reports whether it is the user's
 * current vote (isConfirmed); a vote change is animated.
 */
class PollAnswerVotesDelegate(
    private val context: Context,
    private val stringProvider: StringProvider,
    private val animateChanges: PollTileUiModel.PollAnimation?,
    private val listener: (messageEid: String, answerEid: String, isConfirmed: Boolean) -> Unit
) : AdapterDelegate<PollAnswerUiModel, PollAnswerVotesDelegate.ViewHolder> {

    /**
     * Keyed on the delegate class rather than the model class.
     */
    override fun getViewType(): Int = PollAnswerVotesDelegate::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is PollAnswerUiModel

    override fun onCreateViewHolder(parent: ViewGroup) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_item_poll_answer_votes, parent, false))

    override fun onBindViewHolder(item: PollAnswerUiModel, holder: ViewHolder) = with(holder) {
        title.text = item.title
        percent.text = stringProvider.getPercentOf(item.percentage)
        check.setVisible(item.isSelected)
        // Animates from the bar's current value: for example, a recycled bar at 20 moving to 45
        // slides over 300 ms. Otherwise the value is set at once.
        if (animateChanges == PollTileUiModel.PollAnimation.ChangingVote) {
            ObjectAnimator.ofInt(progress, "progress", progress.progress, item.percentage).setDuration(ANIMATION_MS).start()
        } else {
            progress.progress = item.percentage
        }
        itemView.isEnabled = item.isEnabled
        // Checked again inside the listener so a disabled answer never reaches it; hasUserVoted is
        // passed as isConfirmed.
        itemView.setOnClickListener { if (item.isEnabled) listener(item.pollEid, item.eid, item.hasUserVoted) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.answerVotesTitleTextView)
        val percent: TextView = view.findViewById(R.id.answerVotesPercentTextView)
        val check: TintedImageView = view.findViewById(R.id.answerVotesCheckImageView)
        val progress: ProgressBar = view.findViewById(R.id.answerVotesProgressBar)

        init {
            // The network colour is read once per holder and tints both the bar and the check.
            val color = NetworkColors.getInstance().toolbarBgColor
            progress.progressTintList = ColorStateList.valueOf(color)
            check.setTintColor(color)
        }
    }

    private companion object {
        const val ANIMATION_MS = 300L
    }
}

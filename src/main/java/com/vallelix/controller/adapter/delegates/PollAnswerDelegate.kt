/*
 * Shows poll answers as list rows whose button reports a vote and plays pending feedback. The
 * delegate inflates rows with the context it was given and passes each answer to ViewHolder.bind.
 * A tap on an enabled answer runs animationAndFeedback, which hides the button behind a pulsing
 * frame. It then calls the listener with the poll id, the answer id and whether the user has
 * voted. The frame keeps pulsing until the next bind cancels the pulse and restores the button.
 */
package com.vallelix.controller.adapter.delegates

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.setTintCompat
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.PollAnswerUiModel
import com.vallelix.util.NetworkColors

import kotlinx.android.synthetic.main.row_item_poll_answer.view.*

import nl.vallelix.socrates.R

class PollAnswerDelegate(private val context: Context, private val listener: (String, String, Boolean) -> Unit) :
    AdapterDelegate<PollAnswerUiModel, PollAnswerDelegate.ViewHolder> {

    override fun getViewType(): Int = PollAnswerUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is PollAnswerUiModel

    override fun onCreateViewHolder(group: ViewGroup) =
        LayoutInflater.from(context).inflate(R.layout.row_item_poll_answer, group, false)
            .let { ViewHolder(it, context, listener) }

    override fun onBindViewHolder(item: PollAnswerUiModel, holder: ViewHolder) = holder.bind(item)

    class ViewHolder(itemView: View, private val context: Context, private val listener: ((String, String, Boolean) -> Unit)?) : RecyclerView.ViewHolder(itemView) {

        // Read once when the holder is created and used for the title text colour and the voted
        // icon tint.
        private val networkColor = NetworkColors.getInstance().toolbarBgColor
        // Set by bind. The click handler reads it, so a click before the first bind would throw.
        lateinit var item: PollAnswerUiModel
        // Kept so that a running pulse can be cancelled by a new tap or by bind.
        private var pulseAnimator: ObjectAnimator? = null

        init {
            itemView.apply {
                answerTitleTextView.setTextColor(networkColor)
                userHasVotedImageView.setTintColor(networkColor)
                // Installed once per holder. It reads the item at click time, so it always acts on
                // the answer that was last bound.
                answerButton.setOnClickListener {
                    if (item.isEnabled) {
                        animationAndFeedback(itemView)
                        listener?.invoke(item.pollEid, item.eid, item.hasUserVoted)
                    }
                }
            }
        }

        private fun animationAndFeedback(itemView: View): Unit = with(itemView) {

            // The button is swapped for the animation frame as pending feedback; bind restores
            // this swap.
            answerButton.setVisible(false)

            animationFrameLayout.setVisible(true)

            // The frame background is tinted with the button border colour while the vote is
            // pending.
            animationFrameLayout.background.setTintCompat(this@ViewHolder.context.getColorCompat(R.color.button_border))

            // Rotates the voted icon back to 0 degrees over 300 ms.
            userHasVotedImageView.animate().rotation(0.0f).setDuration(300).start()

            answerButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)

            // Any earlier pulse is cancelled before the new animator is stored and started, so
            // only one pulse runs on a row.
            PropertyValuesHolder.ofFloat("scaleX", 0.98f).also { scaleX ->
                PropertyValuesHolder.ofFloat("scaleY", 0.88f).also { scaleY ->
                    ObjectAnimator.ofPropertyValuesHolder(answerVotedBackgroundView, scaleX, scaleY).also {
                        it.duration = 750L
                        it.repeatMode = ObjectAnimator.REVERSE
                        // Pulses to 98% width and 88% height, 750 ms each way, with no end count;
                        // bind stops it.
                        it.repeatCount = ObjectAnimator.INFINITE
                    }.also { pulseAnimator?.cancel(); pulseAnimator = it }.start()
                }
            }
        }

        fun bind(answer: PollAnswerUiModel) {
            item = answer
            itemView.apply {
                // Cancelling leaves the view at whatever scale the pulse had reached, so both
                // scales are reset to 1 afterwards.
                pulseAnimator?.cancel()
                pulseAnimator = null
                answerVotedBackgroundView.scaleX = 1f
                answerVotedBackgroundView.scaleY = 1f
                animationFrameLayout.setVisible(false)
                answerButton.setVisible(true)
                answerButton.text = answer.title
                answerTitleTextView.text = answer.title
                // A disabled answer gets grey text, and its taps are also stopped by the isEnabled
                // check in the click handler.
                answerButton.isEnabled = answer.isEnabled
                answerButton.setTextColor(
                    if (answerButton.isEnabled)
                        this@ViewHolder.context.getColorCompat(R.color.black_text)
                    else
                        this@ViewHolder.context.getColorCompat(R.color.grey_400))
                answerButton.invalidate()
            }
        }
    }
}

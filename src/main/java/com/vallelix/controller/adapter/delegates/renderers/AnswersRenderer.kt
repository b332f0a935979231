/*
 * Renders a poll's answers in one of two ways. They appear inline as a list, unless there are more
 * than MAX_ANSWERS_RENDER answers and full display is off; then a single button opens the message
 * instead. Each inline render builds a new DelegatableAdapter and picks a voting delegate or a
 * results delegate, depending on whether the user may still vote, before loading the answers.
 * Clicks reach answerClickListener, delayed by ANIMATION_DELAY when the list first animates a
 * change.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.PollAnswerDelegate
import com.vallelix.controller.adapter.delegates.PollAnswerVotesDelegate
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.setTintCompat
import com.vallelix.ui.models.HasPoll
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.PollTileUiModel
import com.vallelix.usecase.StringProvider
import com.vallelix.util.NetworkColors
import nl.vallelix.vallelix.R

class AnswersRenderer(
    private val layout: View,
    private val stringProvider: StringProvider,
    private val answerClickListener: (String, String, Boolean) -> Unit,
    private val messageClickListener: (Message) -> Unit = {},
    private val displayFullAnswers: Boolean = false
) :
    Rendererer<PollTileUiModel> {
    private lateinit var adapter: DelegatableAdapter

    override fun render(item: PollTileUiModel) {
        // Voting is open only if it is allowed, not yet done and the poll has not ended. For
        // example, a running poll the user already voted on gets the results delegate.
        val userCanVoteOnPoll = item.isVoteAllowed && !item.hasUserVoted && !item.isEnded
        // With 7 answers the list is drawn inline, while 8 answers without displayFullAnswers show
        // the details button instead.
        if (displayFullAnswers || item.answers.size <= MAX_ANSWERS_RENDER) {
            renderAnswers(item, userCanVoteOnPoll)
        } else {
            renderDetailButton(item, userCanVoteOnPoll)
        }
    }

    private fun renderDetailButton(item: HasPoll, userCanVoteOnPoll: Boolean) {
        getButton().background.setTintCompat(networkColor)
        getButton().text =
            stringProvider.getPollButtonText(userCanVoteOnPoll, item.isEnded, item.hasUserVoted)
        ViewUtils.setVisible(getButton(), true)
        ViewUtils.setVisible(getRecyclerView(), false)
        getButton().setOnClickListener {
            // Requires the item passed in to also be a Message, since it is cast here.
            messageClickListener(item as Message)
        }
    }

    private fun renderAnswers(model: PollTileUiModel, userCanVoteOnPoll: Boolean) {
        setUpRecyclerView()

        if (userCanVoteOnPoll) {
            // After a vote, every other answer is redrawn with voting disabled so only the chosen
            // one stays active. The listener then runs after the delay, letting that change
            // animate first.
            adapter.addDelegate(
                PollAnswerDelegate(
                    layout.context
                ) { messageEid, answerEid, isConfirmed ->
                    model.answers.forEachIndexed { index, answer ->
                        if (answer.eid != answerEid) adapter.updateItem(answer.copy(isVoteAllowed = false), index)
                    }
                    getRecyclerView().postDelayed(
                        { answerClickListener(messageEid, answerEid, isConfirmed) },
                        ANIMATION_DELAY
                    )
                }
            )
        } else {
            adapter.addDelegate(
                PollAnswerVotesDelegate(
                    layout.context,
                    stringProvider,
                    model.animateChanges
                ) { messageEid, answerEid, isConfirmed ->
                    if (!isConfirmed) {
                        // Picking another answer without confirming re-renders the whole poll with
                        // only that answer selected and the ChangingVote animation. Because render
                        // builds a fresh adapter, the previous one is dropped.
                        val updatedItem = model.copy(
                            answers = model.answers.map { answer ->
                                answer.copy(isSelected = answer.eid == answerEid)
                            },
                            animateChanges = PollTileUiModel.PollAnimation.ChangingVote
                        )
                        render(updatedItem)

                        getRecyclerView().postDelayed(
                            { answerClickListener(messageEid, answerEid, isConfirmed) },
                            ANIMATION_DELAY
                        )
                    } else {
                        // A confirmed choice reaches the listener at once, with no redraw or
                        // delay.
                        answerClickListener(messageEid, answerEid, isConfirmed)
                    }
                }
            )
        }

        // Each answer's isVoteAllowed is overwritten with the poll-level result, so every row
        // agrees with the chosen delegate.
        adapter.setItems(model.answers.map { it.copy(isVoteAllowed = userCanVoteOnPoll) })
    }

    private fun setUpRecyclerView() {
        // A new adapter on each call means delegates added by a previous render are not carried
        // over.
        adapter = DelegatableAdapter()
        getRecyclerView().layoutManager = LinearLayoutManager(getRecyclerView().context)
        getRecyclerView().itemAnimator = DefaultItemAnimator()
        getRecyclerView().adapter = adapter
        ViewUtils.setVisible(getRecyclerView(), true)
        ViewUtils.setVisible(getButton(), false)
    }

    private fun getRecyclerView(): RecyclerView = layout.findViewById(R.id.answersRecyclerView)
    private fun getButton(): Button = layout.findViewById(R.id.openPollDetailsButton)
    // Read once when the renderer is created, so this instance keeps that color value.
    private val networkColor: Int = NetworkColors.getInstance().networkButtonColor

    companion object {
        // Delay before the chosen answer is passed on to answerClickListener
        const val ANIMATION_DELAY = 500L
        /**
         * Largest answer count still drawn inline when displayFullAnswers is false.
         */
        const val MAX_ANSWERS_RENDER = 7
    }
}

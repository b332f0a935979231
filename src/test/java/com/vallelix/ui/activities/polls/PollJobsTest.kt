package com.vallelix.ui.activities.polls

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.testing.TimelineBackend
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.compose.ComposePollActivity
import com.vallelix.ui.fragments.options.message.MessageOptionsFragment.ActionsListener.ActionData
import com.vallelix.usecase.OptionType
import nl.vallelix.socrates.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import java.time.Duration

@RunWith(AppTestRunner::class)
class PollJobsTest {
    /** The main screen, opened on first use: polls a test posts before that are loaded, not pushed. */
    private val main: MainActivity by lazy { AppFlow.openMain() }

    private fun detail(eid: String) = AppFlow.show<PollDetailActivity>(PollDetailActivity.getIntent(main, "n-acme", eid, false))

    private fun hasVoted(eid: String) = TimelineBackend.message(eid)["endUserMetadata"].asJsonObject["hasVoted"].asBoolean

    /** The row at [position] of a list of answers or answer inputs, laid out first. */
    private fun row(list: RecyclerView, position: Int): View {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 3000)
        var holder: RecyclerView.ViewHolder? = null
        AppFlow.idleUntil("row $position") { list.findViewHolderForAdapterPosition(position).also { holder = it } != null }
        return holder!!.itemView
    }

    private fun tapAnswer(screen: Activity, title: String) {
        val list = screen.findViewById<RecyclerView>(R.id.answersRecyclerView)
        AppFlow.idleUntil("the answers") { (list.adapter?.itemCount ?: 0) > 0 }
        val answer = (0 until list.adapter!!.itemCount).map { row(list, it) }.first { v ->
            (v.findViewById<TextView>(R.id.answerButton) ?: v.findViewById(R.id.answerVotesTitleTextView)).text.toString() == title
        }
        (answer.findViewById<View>(R.id.answerButton) ?: answer).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)) // the answer's animation delay
    }

    /** Opens the poll composer for the network and types [question] and [answers] into its first inputs. */
    private fun composePoll(question: String, answers: List<String>): ComposePollActivity {
        val screen = AppFlow.show<ComposePollActivity>(ComposePollActivity.newPollIntent(main, "n-acme", "n-acme"))
        AppFlow.idleUntil("the network as recipient") { "Acme Corporation" in AppFlow.texts(screen) }
        val list = screen.findViewById<RecyclerView>(R.id.answersRecyclerView)
        AppFlow.idleUntil("${answers.size} answer inputs") { (list.adapter?.itemCount ?: 0) >= answers.size }
        type(screen.findViewById(R.id.questionTextInputEditText), question)
        for ((position, answer) in answers.withIndex()) type(row(list, position).findViewById(R.id.textInputEditText), answer)
        return screen
    }

    /** The answers of the poll titled [question], as the backend holds them. */
    private fun postedAnswers(question: String): List<String> {
        val polls = TimelineBackend.api("GET", "networks/n-acme/messages?type=poll&limit=100")!!.asJsonObject["_embedded"].asJsonObject["messages"].asJsonArray
        val poll = polls.map { it.asJsonObject }.first { it["title"].asString == question }
        return poll["answers"].asJsonArray.map { it.asJsonObject["title"].asString }
    }

    /** Types into [field] as a user does: focus first, which takes it from the field typed before (saving that one). */
    private fun type(field: EditText, text: String) {
        field.requestFocus()
        field.setText(text)
        AppFlow.idleUntil("typed") { true }
    }

    /** The poll detail shows the question and its answers. */
    @Test
    fun pollDetailShowsQuestionAndAnswers() {
        val screen = detail("m-poll")
        AppFlow.idleUntil("the seeded poll") {
            AppFlow.texts(screen).containsAll(listOf("Where should the summer party be?", "At the beach", "In the park", "Rooftop of the office"))
        }
    }

    /** Tapping an answer votes; tapping the voted answer again and confirming takes the vote back. */
    @Test
    fun voteAndRetract() {
        val eid = TimelineBackend.postPoll("Lunch?", listOf("Soup", "Salad"), user = "bob")
        val screen = detail(eid)
        AppFlow.idleUntil("the poll") { "Lunch?" in AppFlow.texts(screen) }
        tapAnswer(screen, "Salad")
        AppFlow.idleUntil("the vote stored") { hasVoted(eid) }
        AppFlow.idleUntil("the votes shown") { screen.findViewById<RecyclerView>(R.id.answersRecyclerView).findViewById<View>(R.id.answerVotesTitleTextView) != null }
        tapAnswer(screen, "Salad")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppFlow.idleUntil("the vote taken back") { !hasVoted(eid) }
    }

    /** Ending an own poll through its option ends it on the backend; an ended poll takes no more votes. */
    @Test
    fun endPoll() {
        val eid = TimelineBackend.postPoll("Coffee or tea?", listOf("Coffee", "Tea"))
        val screen = detail(eid)
        AppFlow.idleUntil("the poll") { "Coffee or tea?" in AppFlow.texts(screen) }
        screen.applyMessageAction(ActionData(eid, "poll", OptionType.END_POLL, null))
        AppFlow.idleUntil("the poll ended") { TimelineBackend.message(eid)["ended"]?.asBoolean == true }
        val ended = detail(eid)
        AppFlow.idleUntil("the ended poll") { "Coffee or tea?" in AppFlow.texts(ended) }
        assertEquals(null, ended.findViewById<RecyclerView>(R.id.answersRecyclerView).findViewById<View>(R.id.answerButton))
    }

    /** A poll composed with a question and two answers is created on the backend. */
    @Test
    fun createPoll() {
        val screen = composePoll("Team outing in June?", listOf("Yes", "No"))
        shadowOf(screen).clickMenuItem(R.id.actionDone)
        AppFlow.idleUntil("the composer closed") { screen.isFinishing }
        assertEquals(listOf("Yes", "No"), postedAnswers("Team outing in June?"))
    }

    /** Removing the last of three typed answers posts the other two. */
    @Test
    fun removingTheThirdAnswerKeepsTheFirstTwo() {
        val screen = composePoll("Where do we eat?", listOf("Pizza", "Sushi", "Tacos"))
        val answers = screen.findViewById<RecyclerView>(R.id.answersRecyclerView)
        row(answers, 2).findViewById<View>(R.id.itemClearButton).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppFlow.idleUntil("the answer removed") { (0 until answers.adapter!!.itemCount).none { row(answers, it).findViewById<EditText>(R.id.textInputEditText).text.toString() == "Tacos" } }
        shadowOf(screen).clickMenuItem(R.id.actionDone)
        AppFlow.idleUntil("the composer closed") { screen.isFinishing }
        assertEquals(listOf("Pizza", "Sushi"), postedAnswers("Where do we eat?"))
    }

    /** Editing an own poll's question through the composer changes it on the backend. */
    @Test
    fun editPoll() {
        val eid = TimelineBackend.postPoll("Bike or car?", listOf("Bike", "Car"))
        val poll = detail(eid)
        AppFlow.idleUntil("the poll") { "Bike or car?" in AppFlow.texts(poll) }
        poll.applyMessageAction(ActionData(eid, "poll", OptionType.EDIT, null))
        val screen = AppFlow.show<ComposePollActivity>(AppFlow.nextStarted(poll))
        val question = screen.findViewById<EditText>(R.id.questionTextInputEditText)
        AppFlow.idleUntil("the poll loaded") { question.text.toString() == "Bike or car?" }
        type(question, "Bike, car or train?") // and Done at once, the question still focused
        shadowOf(screen).clickMenuItem(R.id.actionDone)
        AppFlow.idleUntil("the edit stored") { TimelineBackend.message(eid)["title"].asString == "Bike, car or train?" }
        assertTrue(TimelineBackend.message(eid)["answers"].asJsonArray.size() == 2)
        assertFalse(hasVoted(eid))
    }
}

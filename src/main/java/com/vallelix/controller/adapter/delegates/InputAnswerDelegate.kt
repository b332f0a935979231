/*
 * Binds one editable poll answer row in a RecyclerView and reports edits back through the optional
 * listener as InputAnswerAction values. The delegate inflates row_item_input_list and hands the
 * StringProvider and listener to each ViewHolder. On each bind the holder detaches its old
 * watcher, then resets the colors, clear button, text, hint and character counter before attaching
 * a fresh watcher. Typing sends AnswerTextChanged with the current position and the clear button
 * sends RemoveAnswer. The first non-blank text in the row marked last sends AddAnswer once, and
 * rows bound as missing or exceeded show an error background.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.vallelix.extensions.setCharLimitTextView
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.InputAnswerUiModel
import com.vallelix.usecase.StringProvider
import com.vallelix.util.NetworkColors
import com.vallelix.util.UiUtils
import com.vallelix.util.helper.SimpleTextWatcher

import kotlinx.android.synthetic.main.row_item_input_list.view.*

import nl.vallelix.socrates.R

class InputAnswerDelegate(
    private val context: Context,
    private val stringProvider: StringProvider,
    private val listener: ((InputAnswerAction) -> Unit)?
) : AdapterDelegate<InputAnswerUiModel, InputAnswerDelegate.ViewHolder> {

    /**
     * The view type is the hash of the model class, so every InputAnswerUiModel row shares one
     * type and one view holder pool.
     */
    override fun getViewType(): Int = InputAnswerUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean {
        return item is InputAnswerUiModel
    }

    override fun onCreateViewHolder(group: ViewGroup): ViewHolder {
        return ViewHolder(
            itemView = LayoutInflater.from(context).inflate(R.layout.row_item_input_list, group, false),
            stringProvider,
            listener
        )
    }

    override fun onBindViewHolder(item: InputAnswerUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    class ViewHolder(
        itemView: View,
        private val stringProvider: StringProvider,
        private val listener: ((InputAnswerAction) -> Unit)?
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Copied from the model so the watcher can clear it after sending AddAnswer once, while
         * item.isLastItem keeps its bound value.
         */
        var isLastItem = false
        lateinit var item: InputAnswerUiModel
        private var textWatcher: SimpleTextWatcher? = null

        fun bind(answer: InputAnswerUiModel) {
            item = answer
            isLastItem = answer.isLastItem
            // The previous watcher is detached before setText runs in initAnswerText, so rebinding
            // a recycled row does not report the new model's text as an edit or trigger AddAnswer.
            textWatcher?.let { itemView.textInputEditText.removeTextChangedListener(it) }

            initColors()
            initClearButton(answer)
            initAnswerText(answer)
            setAnswerHint()
            initCharLimit()
            addClickListener()
            addTextWatcher()

            if (answer.isMissing || answer.isExceeded) {
                addErrorColor()
            }
        }

        private fun addTextWatcher() {
            val watcher = object : SimpleTextWatcher {
                override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
                    super.onTextChanged(sequence, start, before, count)
                    // This uses isBlank while initClearButton uses isNullOrEmpty, so a bound text
                    // of two spaces shows the button at bind but hides it once typed.
                    itemView.itemClearButton.setVisible(sequence.isBlank().not())
                    listener?.invoke(
                        InputAnswerAction.AnswerTextChanged(
                            adapterPosition,
                            sequence.toString()
                        )
                    )
                }

                override fun afterTextChanged(editable: Editable) {
                    super.afterTextChanged(editable)
                    if (editable.isNotBlank()) {
                        // The hint is numbered from one, so the row at position 2 gets the hint
                        // for answer 3.
                        itemView.textInputEditText.hint = stringProvider.getPollAnswersHint(adapterPosition + 1)
                        // Only the row bound as last asks for a new row, and only on its first
                        // non-blank edit; clearing the flag keeps later keystrokes from adding
                        // more rows.
                        if (isLastItem) {
                            listener?.invoke(InputAnswerAction.AddAnswer)
                            isLastItem = false
                        }
                    }
                }
            }
            textWatcher = watcher
            itemView.textInputEditText.addTextChangedListener(watcher)
        }

        private fun addClickListener() {
            // adapterPosition is read at click time, so the removal targets the row's current
            // position rather than the one it had when bound.
            itemView.itemClearButton.setOnClickListener { listener?.invoke(InputAnswerAction.RemoveAnswer(adapterPosition)) }
        }

        private fun initCharLimit() {
            itemView.textInputEditText
                .setCharLimitTextView(
                    30,
                    itemView.charLimitTextView
                )
        }

        private fun initAnswerText(model: InputAnswerUiModel) {
            itemView.textInputEditText.setText(model.text)
        }

        private fun setAnswerHint() {
            if (item.isLastItem) {
                itemView.textInputEditText.hint = stringProvider.getPollAddAnswersHint()
            } else {
                itemView.textInputEditText.hint = stringProvider.getPollAnswersHint(adapterPosition + 1)
            }
        }

        private fun initClearButton(model: InputAnswerUiModel) {
            itemView.itemClearButton.setVisible(model.text.isNullOrEmpty().not())
        }

        private fun addErrorColor() {
            UiUtils.setBackgroundErrorColor(itemView.textInputEditText)
            // Reapplies the normal colors on the next text change, so the error background stays
            // only until the user edits the answer.
            itemView.textInputEditText.addTextChangedListener(object : SimpleTextWatcher {
                override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
                    super.onTextChanged(sequence, start, before, count)
                    initColors()
                }
            })
        }

        private fun initColors() {
            UiUtils.updateEditTextColors(itemView.textInputEditText, NetworkColors.getInstance().toolbarBgColor)
        }
    }
}

/*
 * Lays out one settings row. init inflates the row layout into this horizontal LinearLayout and
 * reads title, subtitle and indicator from the XML attributes. It then applies them through the
 * same public setters callers use later. The setters look up child views by id on every call, so
 * they work only after init has inflated the layout.
 */
package com.vallelix.ui.view

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.vallelix.extensions.setVisible
import com.vallelix.util.dpToPx
import nl.vallelix.vallelix.R
import nl.vallelix.socrates.R as SocratesR

class SettingsItemView : LinearLayout {

    private var title: String? = null
    private var subTitle: String? = null
    private var indicator: Indicator = Indicator.ARROW

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init(attrs)
    }

    enum class Indicator(val value: Int) { NONE(0), ARROW(1), SWITCH(2) }

    private fun init(attrs: AttributeSet?) {
        // Passing this as the root attaches the inflated children directly to this view, and the
        // findViewById calls in the setters rely on that.
        LinearLayout.inflate(context, SocratesR.layout.layout_settings_item, this)

        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // Attributes are read before the setters below so XML values show at creation. With no
        // attrs, every value comes back as its default.
        properties(context, attrs)

        val padding = 16.dpToPx(context)
        setPadding(padding, padding, padding, padding)

        setTitle(title)
        setSubtitle(subTitle)
        setIndicator(indicator)
    }

    private fun properties(context: Context, attrs: AttributeSet?) {
        val typedArray: TypedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.SettingsItemView,
            0, 0
        )
        try {
            title = typedArray.getString(R.styleable.SettingsItemView_title)
            subTitle = typedArray.getString(R.styleable.SettingsItemView_subTitle)

            val indicatorValue = typedArray.getInt(R.styleable.SettingsItemView_indicator, Indicator.ARROW.value)

            // An unknown integer falls back to ARROW; for example, a value of 5 matches no entry
            // and yields ARROW.
            indicator = Indicator.values().firstOrNull { it.value == indicatorValue } ?: Indicator.ARROW
        } finally {
            // Inside finally, so recycle runs even if reading an attribute throws.
            typedArray.recycle()
        }
    }

    fun setTitle(text: String?) {
        findViewById<TextView>(R.id.itemSettingTitle).text = text
    }

    fun setSubtitle(text: String?) {
        findViewById<TextView>(R.id.itemSettingSubtitle).text = text
        // The subtitle is hidden for null or blank text, while setTitle leaves the title's
        // visibility untouched.
        findViewById<TextView>(R.id.itemSettingSubtitle).setVisible(!text.isNullOrBlank())
    }

    fun setChecked(state: Boolean) {
        // Clears the change listener before setting the state, so no callback fires. The listener
        // stays cleared after this call.
        findViewById<Switch>(R.id.itemSettingSwitch).setOnCheckedChangeListener(null)
        findViewById<Switch>(R.id.itemSettingSwitch).isChecked = state
    }

    /**
     * Shows at most one of the arrow and the switch, and NONE hides both. The indicator field read
     * from XML is not updated here.
     */
    fun setIndicator(indicator: Indicator) {
        when (indicator) {
            Indicator.NONE -> {
                findViewById<ImageView>(R.id.itemSettingArrow).setVisible(false)
                findViewById<Switch>(R.id.itemSettingSwitch).setVisible(false)
            }
            Indicator.ARROW -> {
                findViewById<ImageView>(R.id.itemSettingArrow).setVisible(true)
                findViewById<Switch>(R.id.itemSettingSwitch).setVisible(false)
            }
            Indicator.SWITCH -> {
                findViewById<ImageView>(R.id.itemSettingArrow).setVisible(false)
                findViewById<Switch>(R.id.itemSettingSwitch).setVisible(true)
            }
        }
    }
}

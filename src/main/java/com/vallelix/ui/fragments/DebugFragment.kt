/*
 * Shows feature toggles in a bottom sheet by reflecting over the declared fields of two models:
 * local toggles, which can be edited and saved, and network toggles, whose switches are disabled.
 * In onStart both repository streams are subscribed on the io scheduler and observed on the main
 * thread. Each emission becomes one ToggleItem per field, and each item's widget is placed in a
 * labelled row. The apply button reads every local widget back and saves a new model built by
 * reflection. Both subscriptions share one CompositeDisposable that onStop clears, so views update
 * only between onStart and onStop.
 */
package com.vallelix.ui.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.annotations.SerializedName
import com.vallelix.model.Features
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleModel
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleRepository
import com.vallelix.util.argument
import com.vallelix.util.plusAssign
import com.vallelix.util.unsafeLazy
import dagger.android.support.AndroidSupportInjection
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.reflect.Field
import javax.inject.Inject
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R as AppR

class DebugFragment : BottomSheetDialogFragment() {

    /**
     * Cleared rather than disposed in onStop, so the next onStart can add new subscriptions to the
     * same container.
     */
    private val disposables = CompositeDisposable()

    @Inject
    lateinit var dbHandler: IDBHandler

    @Inject
    lateinit var repositoryLocal: LocalFeatureToggleRepository

    @Inject
    lateinit var featureToggleRepository: FeatureToggleRepository

    private var networkEid: String by argument()

    /**
     * Binds one reflected field to one widget: createView fills the widget from the field's
     * current value, and getValue reads back what the user left in it.
     */
    private interface ToggleItem<T, V> {

        val field: Field

        fun getValue(toggleModel: Any): T
        fun createView(toggleModel: Any): V
    }

    private inner class SwitchItem(override val field: Field) : ToggleItem<Boolean, SwitchCompat> {
        /**
         * Created lazily once per item, so createView and getValue work on the same switch
         * instance.
         */
        private val view: SwitchCompat by unsafeLazy {
            (LayoutInflater.from(requireContext()).inflate(R.layout.switch_stylable, null) as SwitchCompat)
        }

        override fun getValue(toggleModel: Any): Boolean = view.isChecked
        override fun createView(toggleModel: Any): SwitchCompat = view.apply {
            setTrackResource(R.drawable.switch_dnd_track)

            // Network feature toggles are shown read-only; only local toggles can be changed
            if (toggleModel is Features) {
                isEnabled = false
            }

            // The cast holds because generateToggleItems builds a SwitchItem only for primitive
            // boolean fields.
            isChecked = field.get(toggleModel) as Boolean
        }
    }

    private inner class TextItem(override val field: Field) : ToggleItem<String, EditText> {
        private val view: EditText by unsafeLazy { EditText(requireContext()) }

        override fun getValue(toggleModel: Any): String = view.text.toString()
        override fun createView(toggleModel: Any): EditText = view.apply {
            setTextColor(Color.BLACK)
            setText(field.get(toggleModel).toString())
        }
    }

    private inner class SpinnerItem(override val field: Field) : ToggleItem<Any, Spinner> {
        private val view: Spinner by unsafeLazy { Spinner(requireContext()) }

        override fun getValue(toggleModel: Any): Any {
            // The selected position indexes the same enumConstants array that createView gave the
            // adapter; for example, position 2 yields the third declared constant.
            val enumValues = field.get(toggleModel).javaClass.enumConstants
            return enumValues?.get(view.selectedItemPosition)!!
        }

        override fun createView(toggleModel: Any): Spinner {
            val enumValues = field.get(toggleModel).javaClass.enumConstants!!

            view.adapter = ArrayAdapter(
                requireContext(),
                R.layout.spinner_1_row_item,
                R.id.textView,
                enumValues
            )
            // indexOfFirst gives -1 when no constant equals the current value.
            view.setSelection(enumValues.indexOfFirst { it == field.get(toggleModel) })
            return view
        }
    }

    /**
     * Returns one item per declared field of the runtime class. Any field type other than
     * primitive boolean, String or enum throws inside the stream's map step, so adding an Int
     * field to either model stops that list from being built.
     */
    private fun <T : Any> generateToggleItems(o: T): List<ToggleItem<out Any, out View>> {
        return o::class.java.declaredFields.map { field ->
            field.isAccessible = true

            val name = field.name
            val type = field.type
            when {
                // Matches only the primitive type; a field typed java.lang.Boolean falls through
                // to the else branch.
                type == Boolean::class.javaPrimitiveType -> SwitchItem(field)
                type == String::class.java -> TextItem(field)
                type.isEnum -> SpinnerItem(field)
                else -> throw IllegalStateException("Unknown feature toggle found: $name ($type)")
            }
        }
    }

    private fun createToggleLayout(field: Field, view: View): LinearLayout {
        val internalSpacing = requireContext().resources.getDimension(R.dimen.view_intern_padding).toInt()
        return LinearLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                TextView(requireContext()).apply {
                    // A zero width with weight 1 makes the label fill the remaining space, which
                    // pushes the widget to the row's end.
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                    // Uses the Gson serialized name as the label when present, otherwise the raw
                    // field name.
                    text = field.getAnnotation(SerializedName::class.java)?.value ?: field.name
                    setPadding(0, 0, internalSpacing, 0)
                    setTextColor(Color.BLACK)
                }
            )
            addView(view)
            setPadding(internalSpacing, internalSpacing, internalSpacing, internalSpacing)
        }
    }

    private fun addViews(
        model: LocalFeatureToggleModel,
        list: List<ToggleItem<out Any, out View>>
    ) {
        // Each emission rebuilds the whole list, so old rows are removed first; otherwise rows
        // would repeat on every update.
        requireView().findViewById<LinearLayout>(AppR.id.togglesLayout).removeAllViews()

        for (item in list) {
            val layout = createToggleLayout(
                field = item.field,
                view = item.createView(model)
            )
            requireView().findViewById<LinearLayout>(AppR.id.togglesLayout).addView(layout)
        }
    }

    /**
     * Passing a Features instance is what makes SwitchItem disable its switch.
     */
    private fun addViews(
        features: Features,
        list: List<ToggleItem<out Any, out View>>
    ) {
        requireView().findViewById<LinearLayout>(AppR.id.networkTogglesLinearLayout).removeAllViews()

        for (item in list) {
            val layout = createToggleLayout(
                field = item.field,
                view = item.createView(features)
            )
            requireView().findViewById<LinearLayout>(AppR.id.networkTogglesLinearLayout).addView(layout)
        }
    }

    private fun applyLocalChanges(
        model: LocalFeatureToggleModel,
        list: List<ToggleItem<out Any, out View>>
    ) {
        // Calls the first constructor with no arguments, so this succeeds only if that constructor
        // takes none.
        val result = model::class.java.constructors.first().newInstance()

        for (item in list) {
            // Looked up by name on the new instance; it is the same class as the model, so every
            // item's field exists on it.
            val field = result.javaClass.getDeclaredField(item.field.name)
            field.isAccessible = true
            // The items ignore the model argument here and return their widget's current value.
            field.set(result, item.getValue(model))
        }

        repositoryLocal.save(result as LocalFeatureToggleModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Injection runs before the layout is inflated, so the repositories are set before onStart
        // subscribes to them.
        AndroidSupportInjection.inject(this)
        return inflater.inflate(R.layout.fragment_debug_menu, container, false)
    }

    override fun onStart() {
        super.onStart()

        // The map runs after observeOn, so items are generated on the main thread.
        // distinctUntilChanged skips a model equal to the previous one, which leaves the current
        // rows untouched.
        disposables += repositoryLocal.observe()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .map { Pair(generateToggleItems(it), it) }
            .subscribe { (list, model) ->
                addViews(model, list)

                // The listener is replaced on every emission, so apply always uses the latest
                // model and its matching items.
                requireView().findViewById<Button>(AppR.id.applyButtonLocal).setOnClickListener {
                    applyLocalChanges(model, list)
                }
            }

        disposables += featureToggleRepository.observeNetworkToggles()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .map { Pair(generateToggleItems(it), it) }
            .subscribe { (list, features) ->
                addViews(features, list)
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStop() {
        // Drops both subscriptions, so no emission reaches requireView while the fragment is
        // stopped.
        disposables.clear()
        super.onStop()
    }

    companion object {
        const val TAG = "DebugFragment"

        @JvmStatic
        fun newInstance(networkEid: String): DebugFragment {
            val fragment = DebugFragment()
            // Assigned through the argument delegate before the fragment is shown.
            fragment.networkEid = networkEid
            return fragment
        }
    }
}

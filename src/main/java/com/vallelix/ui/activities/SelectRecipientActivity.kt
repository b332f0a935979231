/*
 * Lets the user pick a message recipient by walking a hierarchy. The top level offers the network,
 * business units, departments and groups. A parent row opens that category's members, and a
 * business unit opens itself plus its local departments. Each step down relaunches this same
 * activity with its own intent plus a RECIPIENT_GROUP_TYPE ordinal. A final choice travels back up
 * through onActivityResult, and each level finishes with the same result. The top level first
 * loads data asynchronously through RecipientsHelper, with this activity as both success and
 * failure listener. Errors reach the caller as RESULT_CANCELED carrying a RECIPIENT_ERROR extra.
 */
package com.vallelix.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.RecipientAdapter
import com.vallelix.controller.recipient.RecipientViewHolder
import com.vallelix.controller.recipient.RecipientsHelper
import com.vallelix.controller.recipient.RecipientsStringProvider
import com.vallelix.model.GroupType
import com.vallelix.model.RecipientGroup
import com.vallelix.model.domain.MessageModel
import com.vallelix.storage.IDBHandler
import com.vallelix.usecase.IconStringProvider
import com.vallelix.util.Logger
import com.vallelix.util.NetworkColorUtils
import dagger.android.AndroidInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_select_recipient.*
import nl.vallelix.socrates.R

/**
 * select specific recipient
 */
class SelectRecipientActivity : AppCompatActivity(),
        RecipientsHelper.OnSuccessListener,
        RecipientsHelper.OnFailureListener {

    @Inject
    lateinit var recipientsHelper: RecipientsHelper
    @Inject
    lateinit var dbHandler: IDBHandler
    @Inject
    lateinit var recipientsStringProvider: RecipientsStringProvider
    @Inject
    lateinit var iconStringProvider: IconStringProvider

    /**
     * Read from the NETWORK_EID extra. It is used to look up group types, to load data and as the
     * recipient eid of the network row.
     */
    lateinit var networkEid: String
    lateinit var messageType: MessageModel.Type
    /**
     * Filled in onCreate from dbHandler. If that lookup returns null the activity finishes before
     * any list is built, so every later use can rely on it being set.
     */
    lateinit var groupTypes: List<GroupType>

    public override fun onCreate(savedInstanceBundle: Bundle?) {
        super.onCreate(savedInstanceBundle)
        AndroidInjection.inject(this)
        setContentView(R.layout.activity_select_recipient)
        initToolbar()

        intent.run {
            networkEid = getStringExtra("NETWORK_EID")
            // A missing MESSAGE_TYPE falls back to UNKNOWN's legacy string, so fromLegacy always
            // receives a value.
            val messageTypeString = getStringExtra("MESSAGE_TYPE") ?: MessageModel.Type.UNKNOWN.type
            // The level travels as an enum ordinal and is used directly as an index into
            // Type.values(). getStartIntent sets no such extra, so the first launch uses index 0.
            val recipientGroupTypeInt = getIntExtra("RECIPIENT_GROUP_TYPE", 0)
            messageType = MessageModel.Type.fromLegacy(messageTypeString)
            val recipientGroupType = RecipientViewHolder.Type.values()[recipientGroupTypeInt]

            // Without stored group types there is nothing to label the lists with. The activity
            // finishes, and the return leaves onCreate before the progress bar or the lists are
            // touched.
            dbHandler.getGroupTypes(networkEid)?.toList()
                    ?.let { groupTypes = it } ?: run {
                finish()
                return
            }
            horizontalProgressBar.run {
                NetworkColorUtils.setDefaultProgressBarColor(this)
                visibility = View.GONE
            }

            // NONE is the top level. Its rows need data loaded first, so lists are built later in
            // onSuccess, and onFailure ends the activity. Deeper levels build their lists at once.
            if (recipientGroupType == RecipientViewHolder.Type.NONE) {
                recipientsHelper.loadRecipientGroups(
                        networkEid,
                        messageType,
                        this@SelectRecipientActivity,
                        this@SelectRecipientActivity
                )
                setLoadingInProgress(true)
            } else {
                initRecipientsLists(recipientGroupType)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow goes through onBackPressed, so it gets the same slide-back
        // animation as the system back button.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The reverse animations pair with the slide-in used when a deeper level is opened in
        // selectRecipient.
        overridePendingTransition(
                R.anim.activity_slide_back_in,
                R.anim.activity_slide_back_out
        )
    }

    /**
     * Called when loadRecipientGroups completes; the top-level rows are built only after this.
     */
    override fun onSuccess() {
        setLoadingInProgress(false)
        initRecipientsLists(RecipientViewHolder.Type.NONE)
    }

    override fun onFailure(error: Throwable) {
        // Both loadRecipientGroups and loadLocalDepartments report failures here. The check keeps
        // a later failure from replacing the result once the activity is already finishing.
        if (isFinishing) {
            return
        }
        setResult(Activity.RESULT_CANCELED, Intent().putExtra("RECIPIENT_ERROR", error))
        finish()
    }

    /**
     * Parent rows and business units open a deeper level of this activity for result. Every other
     * type, including the network row, is a final pick and returns straight to the caller.
     */
    fun selectRecipient(recipientViewHolder: RecipientViewHolder) {
        when (recipientViewHolder.type) {
            RecipientViewHolder.Type.BUSINESS_UNITS_PARENT,
            RecipientViewHolder.Type.DEPARTMENTS_PARENT,
            RecipientViewHolder.Type.GROUPS_PARENT -> {
                // if user has just one business unit then skip parent (just one in list)
                if (recipientViewHolder.type === RecipientViewHolder.Type.BUSINESS_UNITS_PARENT &&
                        recipientsHelper.getMyBusinessUnits(messageType).size == 1) {
                    // This level's own intent is modified and reused, so NETWORK_EID and
                    // MESSAGE_TYPE carry into the child. With exactly one business unit, the list
                    // of units is skipped and the unit's own page opens directly.
                    val businessUnit = recipientsHelper.getMyBusinessUnits(messageType)[0]
                    intent.run {
                        putExtra("RECIPIENT_EID", businessUnit.eid)
                        putExtra("RECIPIENT_GROUP_TYPE", RecipientViewHolder.Type.BUSINESS_UNIT.ordinal)
                        putExtra("RECIPIENT_NAME", businessUnit.name)
                    }
                    // The child's answer comes back through onActivityResult under the same
                    // request code.
                    startActivityForResult(intent, SELECT_RECIPIENT_REQUEST_CODE)
                    overridePendingTransition(
                            R.anim.activity_slide_in,
                            R.anim.activity_slide_out
                    )
                    return
                }

                intent.run {
                    // Only the level changes here. The child reads this ordinal in onCreate and
                    // shows that category's members.
                    putExtra("RECIPIENT_GROUP_TYPE", recipientViewHolder.type.ordinal)
                }
                startActivityForResult(intent, SELECT_RECIPIENT_REQUEST_CODE)
                overridePendingTransition(
                        R.anim.activity_slide_in,
                        R.anim.activity_slide_out
                )
                return
            }
            RecipientViewHolder.Type.BUSINESS_UNIT -> {
                // The business unit page needs the eid to find the unit and load its departments,
                // and the name for the second list's title.
                intent.run {
                    putExtra("RECIPIENT_EID", recipientViewHolder.recipientEid)
                    putExtra("RECIPIENT_GROUP_TYPE", recipientViewHolder.type.ordinal)
                    putExtra("RECIPIENT_NAME", recipientViewHolder.name)
                }
                startActivityForResult(intent, SELECT_RECIPIENT_REQUEST_CODE)
                overridePendingTransition(
                        R.anim.activity_slide_in,
                        R.anim.activity_slide_out
                )
                return
            }
            else -> Unit
        }
        // no animation
        passRecipientToActivity(recipientViewHolder)
    }

    /**
     * Replacing the intent drops the navigation extras such as NETWORK_EID, MESSAGE_TYPE and
     * earlier RECIPIENT_* values. The result therefore carries only this recipient's fields.
     */
    private fun passRecipientToActivity(recipientViewHolder: RecipientViewHolder) {
        // clean intent out
        setIntent(Intent())
        intent.run {
            putExtra("RECIPIENT_EID", recipientViewHolder.recipientEid)
            putExtra("RECIPIENT_GROUP_TYPE", recipientViewHolder.type.ordinal)
            putExtra("RECIPIENT_NAME", recipientViewHolder.name)
            putExtra("RECIPIENT_PARENT_NAME", recipientViewHolder.parentName)
        }

        // A non-empty icon URL is preferred. Both a null and an empty URL fall back to
        // RECIPIENT_ICON_TEXT, so exactly one icon extra is set.
        recipientViewHolder.iconUrl?.let {
            if (it.isNotEmpty()) {
                intent.putExtra("RECIPIENT_ICON_URL", recipientViewHolder.iconUrl)
            } else {
                intent.putExtra("RECIPIENT_ICON_TEXT", recipientViewHolder.iconText)
            }
        } ?: run {
            intent.putExtra("RECIPIENT_ICON_TEXT", recipientViewHolder.iconText)
        }
        setResult(Activity.RESULT_OK, intent)
        // Finishing hands the result to whichever activity started this one, either the original
        // caller or a parent level that passes it on.
        finish()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // OK means a recipient was chosen deeper down, and CANCELED with data means an error
        // occurred. Both are passed up unchanged so every level closes in turn. A plain CANCELED
        // without data means the user came back, so this level stays open and only RECIPIENT_EID
        // in its intent is cleared.
        if (requestCode == SELECT_RECIPIENT_REQUEST_CODE) {
            when {
                resultCode == Activity.RESULT_OK -> {
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
                resultCode == Activity.RESULT_CANCELED && data != null -> {
                    setResult(Activity.RESULT_CANCELED, data)
                    finish()
                }
                else -> intent.putExtra("RECIPIENT_EID", "")
            }
        }
    }

    private fun initToolbar() {
        select_recipient_toolbar.setTitle(R.string.COMPOSE_GROUP_PICKER_TITLE)
        setSupportActionBar(select_recipient_toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }
        // The action bar is set up before the colour utility runs on the same toolbar.
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, select_recipient_toolbar)
    }

    /**
     * Fills the screen for one level of the hierarchy. List 2 is used only on a business unit's
     * page and is hidden on every other level.
     */
    private fun initRecipientsLists(type: RecipientViewHolder.Type) {
        when (type) {
            RecipientViewHolder.Type.BUSINESS_UNIT -> {
                select_recipient_list_title_1.text =
                        recipientsStringProvider.getGroupTypeHeader(type.groupTypeId, groupTypes)

                // Set by selectRecipient on the parent level just before this level was launched.
                val businessUnitEid = intent.getStringExtra("RECIPIENT_EID")
                val businessUnit = RecipientsHelper.getGroup(
                        recipientsHelper.getMyBusinessUnits(messageType), businessUnitEid
                )
                select_recipient_list_1.run {
                    initList(this)
                    // The unit appears as a single row of type BUSINESS_UNIT_WITH_CHILDREN. That
                    // type is not handled as a parent in selectRecipient, so tapping the row
                    // returns the unit itself.
                    addListElements(listOf(businessUnit), RecipientViewHolder.Type.BUSINESS_UNIT_WITH_CHILDREN, this)
                }

                // Departments are loaded only when an eid is known. Otherwise list 2 stays in its
                // layout state and a warning is logged.
                if (businessUnitEid.isNotEmpty()) {
                    select_recipient_list_2.run {
                        initList(this)
                        initLocalDepartmentsListOfBusinessUnit(businessUnitEid, this)
                    }
                } else {
                    Logger.reportWarning(TAG,
                            "Error at initRecipientsLists(): unknown type, businessUnitEid is empty.")
                }
            }
            RecipientViewHolder.Type.NONE -> {
                // The top level shows its rows without a header.
                select_recipient_list_title_1.visibility = View.GONE
                select_recipient_list_1.run {
                    initList(this)
                    addInitialListElements(recipientsHelper, this)
                }
                hideList2()
            }
            RecipientViewHolder.Type.BUSINESS_UNITS_PARENT -> {
                select_recipient_list_title_1.text = recipientsStringProvider
                        .getGroupTypeName(type.groupTypeId, groupTypes)

                select_recipient_list_1.run {
                    initList(this)
                    addListElements(
                            recipientsHelper.getMyBusinessUnits(messageType),
                            RecipientViewHolder.Type.BUSINESS_UNIT,
                            this
                    )
                }
                hideList2()
            }
            RecipientViewHolder.Type.DEPARTMENTS_PARENT -> {
                select_recipient_list_title_1.text = recipientsStringProvider
                        .getGroupTypeName(type.groupTypeId, groupTypes)

                select_recipient_list_1.run {
                    initList(this)
                    addListElements(
                            recipientsHelper.getMyDepartments(messageType),
                            RecipientViewHolder.Type.DEPARTMENT,
                            this
                    )
                }
                hideList2()
            }
            RecipientViewHolder.Type.GROUPS_PARENT -> {
                select_recipient_list_title_1.text = recipientsStringProvider
                        .getGroupTypeName(type.groupTypeId, groupTypes)

                select_recipient_list_1.run {
                    initList(this)
                    addListElements(
                            recipientsHelper.getBasicGroups(messageType),
                            RecipientViewHolder.Type.GROUP,
                            this
                    )
                }
                hideList2()
            }
            else -> {
                // Types such as NETWORK or DEPARTMENT are final picks and never open a level, so
                // reaching this branch is only logged.
                Logger.reportWarning(
                        TAG,
                        "Error at initRecipientsLists(): unknown type: $type"
                )
            }
        }
    }

    private fun initList(view: RecyclerView) {
        view.run {
            setHasFixedSize(true)
            // Scrolling is handed to the containing layout rather than handled by each list.
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(this@SelectRecipientActivity)
        }
    }

    private fun hideList2() {
        select_recipient_separator.visibility = View.GONE
        select_recipient_list_2.visibility = View.GONE
        select_recipient_list_title_2.visibility = View.GONE
    }

    /**
     * Builds the top-level rows in a fixed order: network, business units, departments, groups.
     * The network row appears only with the posting permission for this message type. Each
     * category row appears only when its list is non-empty, so a user with no departments never
     * sees that entry.
     */
    private fun addInitialListElements(recipientsHelper: RecipientsHelper, view: RecyclerView) {
        val recipientViewHolders = mutableListOf<RecipientViewHolder>()

        if (recipientsHelper.hasAppropriatePostToNetworkPermission(messageType)) {
            recipientViewHolders += getRecipientViewHolder(groupTypes, RecipientViewHolder.Type.NETWORK)
                    .apply { recipientEid = networkEid }
        }

        if (recipientsHelper.getMyBusinessUnits(messageType).isNotEmpty()) {
            recipientViewHolders += getRecipientViewHolder(groupTypes, RecipientViewHolder.Type.BUSINESS_UNITS_PARENT)
        }

        if (recipientsHelper.getMyDepartments(messageType).isNotEmpty()) {
            recipientViewHolders += getRecipientViewHolder(groupTypes, RecipientViewHolder.Type.DEPARTMENTS_PARENT)
        }

        if (recipientsHelper.getBasicGroups(messageType).isNotEmpty()) {
            recipientViewHolders += getRecipientViewHolder(groupTypes, RecipientViewHolder.Type.GROUPS_PARENT)
        }

        view.adapter = RecipientAdapter(this, recipientViewHolders)
    }

    /**
     * Every group gets a row of the same type. The type decides what a tap does: open a deeper
     * level or return the group.
     */
    private fun addListElements(recipientGroups: List<RecipientGroup>,
                                type: RecipientViewHolder.Type,
                                recyclerView: RecyclerView) {

        val recipientViewHolders = mutableListOf<RecipientViewHolder>()
        recipientGroups.forEach { group ->
            recipientViewHolders += getRecipientViewHolder(groupTypes, type, group)
        }

        val recipientAdapter = RecipientAdapter(this, recipientViewHolders)
        recyclerView.adapter = recipientAdapter
        // Each call creates a fresh adapter. Notifying right after attaching it redraws rows
        // already laid out from an earlier adapter, for example when list 2 is filled after its
        // asynchronous load.
        recipientAdapter.notifyDataSetChanged()
    }

    /**
     * List 2's title is set before loading starts. The subtitle is made INVISIBLE rather than
     * GONE, so it keeps its space.
     */
    private fun initLocalDepartmentsListOfBusinessUnit(businessUnitEid: String?, view: RecyclerView) {
        val businessUnitName = intent.getStringExtra("RECIPIENT_NAME")
        select_recipient_list_title_2.text =
                recipientsStringProvider.getGroupTypeChildGroupsTitle(RecipientViewHolder.Type.DEPARTMENT.groupTypeId, businessUnitName, groupTypes)
        select_recipient_sub_title_2.visibility = View.INVISIBLE

        setLoadingInProgress(true)
        // Success fills list 2. Failure goes to the activity's onFailure, which ends the whole
        // activity with the error.
        recipientsHelper.loadLocalDepartments(networkEid, businessUnitEid, messageType, object : RecipientsHelper.OnSuccessListener {
            override fun onSuccess() {
                setLoadingInProgress(false)
                // With no local departments, the list keeps its title but gets no adapter.
                if (recipientsHelper.getLocalDepartments(messageType).isNotEmpty()) {
                    addListElements(
                            recipientsHelper.getLocalDepartments(messageType),
                            RecipientViewHolder.Type.DEPARTMENT,
                            view
                    )
                }
            }
        }, this@SelectRecipientActivity)
    }

    /**
     * Parent and network rows pass no group, and their labels are derived from the type and
     * groupTypes.
     */
    private fun getRecipientViewHolder(groupTypes: List<GroupType>?,
                                       type: RecipientViewHolder.Type,
                                       group: RecipientGroup? = null) =
            RecipientViewHolder(type, group, messageType, groupTypes,
                    recipientsStringProvider, iconStringProvider)

    private fun setLoadingInProgress(isLoadingInProgress: Boolean) {
        horizontalProgressBar.visibility = if (isLoadingInProgress) View.VISIBLE else View.GONE
    }

    companion object {

        /**
         * Shared by every level, so onActivityResult recognises any child launched by
         * selectRecipient.
         */
        const val SELECT_RECIPIENT_REQUEST_CODE = 501

        @JvmStatic
        var TAG: String = SelectRecipientActivity::class.java.name ?: "SelectRecipientActivity"

        /**
         * Entry point used by the caller. It sets no RECIPIENT_GROUP_TYPE, so the first screen
         * uses the default index of 0.
         */
        @JvmStatic
        fun getStartIntent(activity: Activity, networkEid: String, messageType: String) =
                Intent(activity, SelectRecipientActivity::class.java).apply {
                    putExtra("MESSAGE_TYPE", messageType)
                    putExtra("NETWORK_EID", networkEid)
                }
    }
}

/*
 * Moves the user between screens. It handles logout, taps on push notifications, switching or
 * clearing the selected network, and launching app entries by their type. For a push, it checks
 * the refresh token first, then checks the push fields, and marks the user offline in the stored
 * network when the push names another one. It opens a conversation directly only when the networks
 * match and React Native has started creating its context; otherwise MainActivity gets the whole
 * message. A network change tears down per-network state: the custom menu subscription, the
 * emitter socket, the stored id, database data, recipients and the React instance.
 */
package com.vallelix.service

import javax.inject.Inject
import javax.inject.Singleton
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.facebook.react.ReactInstanceManager
import com.vallelix.controller.reactnative.VallelixReactPackage
import com.vallelix.controller.recipient.RecipientsHelper
import com.vallelix.model.AppEntry
import com.vallelix.service.emitter.EmitterSocket
import com.vallelix.storage.IDBHandler
import com.vallelix.ui.activities.ConversationActivity
import com.vallelix.ui.activities.LauncherActivity
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SamlLoginActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import com.vallelix.ui.activities.WebAppActivity
import com.vallelix.ui.activities.activitycontrol.LockoutRepository
import com.vallelix.ui.activities.activitycontrol.LockoutState
import com.vallelix.usecase.LogOutUseCase
import com.vallelix.usecase.SubmitStatusUseCase
import com.vallelix.util.Logger
import com.vallelix.util.NavigationUtils
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.UrlUtils
import com.urbanairship.push.PushMessage
import nl.vallelix.socrates.R

@Singleton
class NavigationService @Inject constructor(
    private val emitterSocket: EmitterSocket,
    private val reactInstanceManager: ReactInstanceManager,
    private val sharedStorageUtils: SharedStorageUtils,
    private val submitStatusUseCase: SubmitStatusUseCase,
    private val logOutUseCase: LogOutUseCase,
    private val recipientsHelper: RecipientsHelper,
    private val context: Context,
    private val lockoutRepository: LockoutRepository,
    private val dbHandler: IDBHandler,
    private val customMenuService: CustomMenuService,
    private val logger: Logger
) {

    init {
        logger.setTag(TAG)
    }

    /**
     * Logs out through the use case, then opens the launcher in a fresh task, so screens from the
     * logged-in session are cleared from the back stack.
     */
    fun logOut() {
        logOutUseCase.logOut()
        openLauncherActivity()
    }

    fun openPushNotification(context: Context, message: PushMessage) {
        // An invalid refresh token sends the user to login with the push attached, before any push
        // field is read.
        if (!sharedStorageUtils.isRefreshTokenValid) {
            openLoginActivity(context, message)
            return
        }

        val pushBundle = message.pushBundle
        // Bundle.getString with a default returns "" for a missing key or a null value, so the
        // blank checks below catch both cases.
        val type = pushBundle.getString("type", "")
        val pushNetworkEid = pushBundle.getString("networkEID", "")
        val conversationEid = pushBundle.getString("conversationEID", "")
        val networkEid = sharedStorageUtils.networkEid

        // Read before validation but used only in the conversation check. While it is false, even
        // a valid conversation push goes to MainActivity.
        val hasStartedCreatingInitialContext = reactInstanceManager.hasStartedCreatingInitialContext()

        if (pushNetworkEid.isNullOrBlank()) {
            logger.report("networkEid in push notification is empty")
            return
        }

        if (type.isNullOrBlank()) {
            logger.report("pushMessageType in push notification is empty")
            return
        }

        if (type == "conversation" && conversationEid.isNullOrBlank()) {
            logger.report("conversationEid in push notification of type==conversation is empty")
            return
        }

        // A push for another network reports the user offline in the currently stored network
        // before any screen opens.
        if (pushNetworkEid != networkEid) {
            submitStatusUseCase.execute(SubmitStatusUseCase.UserStatus.Offline(networkEid))
        }

        // Example: type "conversation" with the push network equal to the stored one and React
        // started opens ConversationActivity. The same push before React starts, or any other
        // type, falls through to MainActivity.
        if ((type == "conversation" && pushNetworkEid == networkEid && hasStartedCreatingInitialContext)) {
            // Open the conversation directly only once React Native has started creating its context
            openConversationActivity(context, pushNetworkEid, conversationEid)
            return
        }

        openMainActivity(context, message)
    }

    /**
     * Passes the push to the login screen under "PUSH_MESSAGE" and replaces the current task.
     */
    private fun openLoginActivity(context: Context, message: PushMessage) {
        Intent(context, SamlLoginActivity::class.java).let {
            it.putExtra("PUSH_MESSAGE", message)
            addNewTaskFlags(it)
            context.startActivity(it)
        }
    }

    private fun openConversationActivity(context: Context, networkEid: String, conversationEid: String) {
        // Push state is set to ACTIVE before the conversation starts. No task flags are added
        // here; the intent comes as built by ConversationActivity.getStartIntent.
        lockoutRepository.setPushState(LockoutState.PushState.ACTIVE)
        logger.info("Opening conversation within same network")

        context.startActivity(ConversationActivity.getStartIntent(context, networkEid, conversationEid))
    }

    /**
     * MainActivity receives the full push under "PUSH_MESSAGE" in a new, cleared task.
     */
    private fun openMainActivity(context: Context, message: PushMessage) {
        Intent(context, MainActivity::class.java)
            .putExtra("PUSH_MESSAGE", message)
            .run(::addNewTaskFlags)
            .run(context::startActivity)
    }

    /**
     * Always clears the stored network before showing the network picker.
     */
    fun resetNetwork(context: Context) {
        openSelectNetworkActivity(context, true)
    }

    /**
     * With clearNetwork true, it drops the stored network's custom menu subscription if one
     * exists, reports offline and erases the stored id. It then opens the picker with clearTask so
     * earlier screens are removed. Auto redirect is off in both cases.
     */
    fun openSelectNetworkActivity(context: Context, clearNetwork: Boolean) {
        if (clearNetwork) {
            val networkEid = sharedStorageUtils.networkEid
            networkEid?.let { customMenuService.unsubscribe(it) }
            submitStatusUseCase.execute(SubmitStatusUseCase.UserStatus.Offline(networkEid))
            sharedStorageUtils.clearNetworkEid()
        }

        context.startActivity(
            SelectNetworkActivity.getStartIntent(
                context,
                enableAutoRedirect = false,
                clearTask = clearNetwork
            )
        )
    }

    fun setNetworkEidAndClearState(networkEid: String) {
        // The old network's menu subscription is dropped only when its id differs from the new
        // one, so choosing the same network again keeps it.
        sharedStorageUtils.networkEid?.takeIf { it != networkEid }?.let { customMenuService.unsubscribe(it) }

        // Clears socket, database, recipients and the React instance for the new network; no
        // screen is opened here, so the caller navigates afterwards.
        emitterSocket.disconnect()
        sharedStorageUtils.storeNetworkEid(networkEid)
        dbHandler.clearNetworkData()

        recipientsHelper.clearAll()
        VallelixReactPackage.destroyReactInstance(reactInstanceManager)
    }

    @JvmOverloads
    fun navigateToApp(activity: Activity, networkEid: String, appEntry: AppEntry, appName: String, data: String? = null) {
        // App types not listed below do nothing.
        when (appEntry.appType) {
            AppEntry.AppType.INTERNAL_WEB -> {
                // Internal web apps open in WebAppActivity with the fixed argument "main" and data
                // passed through unchanged.
                activity.startActivity(
                    WebAppActivity.getStartIntent(
                        activity,
                        networkEid,
                        appEntry.appId,
                        appName,
                        "main",
                        data
                    )
                )
            }
            AppEntry.AppType.EXTERNAL_WEB -> {
                // data is added to externalUrl as the "data" query parameter before the external
                // web app is loaded.
                NavigationUtils.loadExternalWebApp(
                    activity,
                    appEntry.appId,
                    appName,
                    UrlUtils.addQueryParam(appEntry.externalUrl, "data", data),
                    networkEid
                )
            }
            AppEntry.AppType.EXTERNAL_ANDROID -> {
                val appLaunched = NavigationUtils.launchAndroidApp(
                    activity,
                    appEntry.externalUrl,
                    appEntry.fallbackUrl,
                    data
                )

                // If the Android app cannot be launched, only a short generic error toast is
                // shown; nothing is retried.
                if (!appLaunched) {
                    Toast.makeText(activity, R.string.GENERAL_ERROR_DESCRIPTION, Toast.LENGTH_SHORT).show()
                }
            }
            else -> {}
        }
    }

    /**
     * Uses the injected context because logOut has no caller context. Starting an activity from a
     * non-Activity context needs FLAG_ACTIVITY_NEW_TASK, which addNewTaskFlags supplies.
     */
    private fun openLauncherActivity() {
        Intent(context, LauncherActivity::class.java)
            .run(::addNewTaskFlags)
            .also(context::startActivity)
    }

    /**
     * NEW_TASK together with CLEAR_TASK replaces the whole task holding the activity, so Back
     * cannot return to old screens. NO_ANIMATION suppresses the transition. The same intent is
     * returned so it chains inside run.
     */
    private fun addNewTaskFlags(intent: Intent) = intent.apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    companion object {
        private val TAG = NavigationService::class.java.simpleName
    }
}

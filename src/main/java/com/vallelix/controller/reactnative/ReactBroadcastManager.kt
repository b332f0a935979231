/*
 * Lets JavaScript post local broadcasts into the native app, turning one known action into a
 * conversation-update intent. sendBroadcast drops the call silently unless an activity is current,
 * the props carry an action and a network EID is stored. It then builds the intent on the UI queue
 * thread and sends it through LocalBroadcastManager. getConversationIntent reads the optional
 * fields from the props and hands them to ConversationActivity, which shapes the intent. The
 * SharedStorageUtils field is injected in init, before any bridge method can use it.
 */
package com.vallelix.controller.reactnative

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.vallelix.VallelixApplication
import com.vallelix.ui.activities.ConversationActivity
import com.vallelix.util.SharedStorageUtils
import javax.inject.Inject

@ReactModule(name = "SABroadcastManager")
class ReactBroadcastManager(reactApplicationContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactApplicationContext) {

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    init {
        VallelixApplication.appComponent.inject(this)
    }

    @ReactMethod
    fun sendBroadcast(props: ReadableMap) {
        val activity = currentActivity ?: return

        if (!props.hasKey("action")) return

        // Read before posting, so the queued block uses this value even if storage changes
        // afterwards.
        val networkEid = sharedStorageUtils.networkEid ?: return

        reactApplicationContext.runOnUiQueueThread {
            // Unknown actions map to null and are ignored, and no error reaches JavaScript.
            val intent = when (props.getString("action")) {
                ACTION_UPDATE_CONVERSATION_DATA -> getConversationIntent(props, networkEid)
                else -> null
            }

            if (intent != null) {
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
            }
        }
    }

    private fun getConversationIntent(map: ReadableMap, networkEid: String): Intent? {
        // The elvis applies to the whole if, so both a missing key and a null value end with no
        // intent.
        val conversationId = if (map.hasKey("conversationId")) {
            map.getString("conversationId")
        } else {
            null
        } ?: return null

        val title = if (map.hasKey("title")) {
            map.getString("title")
        } else {
            null
        }

        var isOneOnOneConversation = false
        var otherParticipantId: String? = null
        var otherParticipantAvatarUrl: String? = null

        if (map.hasKey("isOneOnOneConversation")) {
            isOneOnOneConversation = map.getBoolean("isOneOnOneConversation")

            // Participant details are read only for one-on-one chats. For example,
            // {conversationId: "c1", isOneOnOneConversation: false, otherParticipant: {...}}
            // yields an intent with a null id and a null avatar.
            if (isOneOnOneConversation && map.hasKey("otherParticipant")) {
                val otherParticipant = map.getMap("otherParticipant") as ReadableNativeMap

                otherParticipantId = if (otherParticipant.hasKey("id")) {
                    otherParticipant.getString("id")
                } else {
                    null
                }

                otherParticipantAvatarUrl = if (otherParticipant.hasKey("avatarThumbnailUrl")) {
                    otherParticipant.getString("avatarThumbnailUrl")
                } else {
                    null
                }
            }
        }

        return ConversationActivity.getBroadcastIntentForReactNative(
            networkEid,
            conversationId,
            isOneOnOneConversation,
            otherParticipantId,
            otherParticipantAvatarUrl,
            title
        )
    }

    /**
     * JavaScript finds the module by this name, which matches the annotation.
     */
    override fun getName(): String = "SABroadcastManager"

    companion object {
        const val ACTION_UPDATE_CONVERSATION_DATA = "ACTION_UPDATE_CONVERSATION_DATA"
    }
}

/*
 * Builds the parameters that global search requests send. For each SearchItemType it gives a
 * comma-separated embed string, naming the related records to include, and a type string, naming
 * the kind of hit. No-argument variants join every type's entries into one string each. A fixed
 * map lists the fields to return for users and groups.
 */
package com.vallelix.usecase.search

import com.vallelix.usecase.model.SearchItemType
import javax.inject.Inject

class GlobalSearchQueryProvider @Inject constructor() {

  /**
   * These are the embed values for one item type. Update, comment, poll and private-message
   * entries also pull in related author, parent or last-message records.
   */
  fun provideEmbed(type: SearchItemType): String =
      when (type) {
        SearchItemType.USER -> "users"
        SearchItemType.UPDATE -> "messages:update,messages:update.author"
        SearchItemType.COMMENT -> "messages:comment.author,messages:comment.parent"
        SearchItemType.NEWS -> "messages:news"
        SearchItemType.PRIVATE_MESSAGE -> "conversations.lastMessage,conversations.lastMessage.author"
        SearchItemType.DOCUMENT -> "messages:file:document"
        SearchItemType.EVENT -> "messages:event"
        SearchItemType.IMAGE -> "messages:file:image"
        SearchItemType.VIDEO -> "messages:file:video"
        SearchItemType.GROUP -> "groups:basic"
        SearchItemType.BUSINESS_UNIT -> "groups:business_unit"
        SearchItemType.DEPARTMENT -> "groups:any_department"
        SearchItemType.POLL -> "messages:poll,messages:poll.author"
        // UNKNOWN requests nothing, and none of its output appears in the combined strings below.
        SearchItemType.UNKNOWN -> ""
      }

  /**
   * This is the type filter for one item type, paired with its embed entry. For example, DOCUMENT
   * gives message:file:document here and messages:file:document above.
   */
  fun provideType(type: SearchItemType): String =
      when (type) {
        SearchItemType.USER -> "user"
        SearchItemType.UPDATE -> "message:update"
        SearchItemType.COMMENT -> "message:comment"
        SearchItemType.NEWS -> "message:news"
        // Private messages are matched as messages nested in conversations, not under the message:
        // prefix.
        SearchItemType.PRIVATE_MESSAGE -> "conversation>message"
        SearchItemType.DOCUMENT -> "message:file:document"
        SearchItemType.EVENT -> "message:event"
        SearchItemType.IMAGE -> "message:file:image"
        SearchItemType.VIDEO -> "message:file:video"
        SearchItemType.GROUP -> "group:basic"
        SearchItemType.BUSINESS_UNIT -> "group:business_unit"
        SearchItemType.DEPARTMENT -> "group:any_department"
        SearchItemType.POLL -> "message:poll"
        SearchItemType.UNKNOWN -> ""
      }

  /**
   * The map is shared, not built per call. Its keys have the form properties[users], and each
   * value lists the fields requested for that entity.
   */
  fun provideAllowList(): Map<String, String> = propertyAllowListMap

  // Embeds for all searchable item types combined
  fun provideEmbed(): String =
      "users,messages:update,messages:update.author,messages:comment.author,messages:comment.parent,conversations.lastMessage,conversations.lastMessage.author,messages:news,messages:file:document,messages:event,messages:file:image,messages:file:video,groups:basic,groups:business_unit,groups:any_department,messages:poll,messages:poll.author"

  // Types for all searchable item types combined
  fun provideType(): String =
      "user,message:update,message:comment,conversation>message,message:news,message:file:document,message:event,message:file:image,message:file:video,group:basic,group:business_unit,group:any_department,message:poll"
}

// The fields the search list shows of users and groups; messages come whole.
private val propertyAllowListMap = mapOf(
    "properties[users]" to "EID,fullName,jobTitle,avatarThumbnailUrl",
    "properties[groups]" to "EID,name,numMembers,emblemThumbnailUrl",
)

/*
 * Extension helpers: attachment URL and name lists, localized application names and entry labels
 * with an en-US fallback, comma-separated permission checks, and conversion from Group to
 * RecipientGroup.
 */
@file:JvmName("ModelExtensions")

package com.vallelix.model

val List<LocalAttachment>.fileUrls get() = mapNotNull { it.fileUrl }

val List<LocalAttachment>.fileNames get() = mapNotNull { it.fileName }

fun Application.findEntryWithPosition(position: String) = entries?.find { it.position == position }

/**
 * A null or unmatched tag falls back to the en-US name.
 */
fun Application.findName(localeTag: String?) = name?.get(localeTag) ?: name?.get("en-US")

fun Application.Entry.findLabel(localeTag: String): String {
    // All Dutch locales share the nl-NL label
    val fixedLocaleTag = when {
        localeTag.startsWith("nl-") -> "nl-NL"
        else -> localeTag
    }
    // Example: nl-BE looks up nl-NL, then en-US, then returns the literal app.
    return label?.get(fixedLocaleTag) ?: label?.get("en-US") ?: "app"
}

/**
 * Splits on commas without trimming, so only exact tokens match; a null anywhere in the chain
 * yields false.
 */
fun Group.hasPermission(permission: String) = endUserMetadata?.permissions?.split(",")?.contains(permission) == true

fun RecipientGroup.hasPermission(permission: String) =
    endUserMetadata?.permissions?.split(",")?.contains(permission) == true

fun Group.isBasicGroup() = groupType in listOf("public", "restricted", "private", "secret")

fun Group.toRecipientGroup(): RecipientGroup = RecipientGroup(
    eid = eid,
    type = type,
    name = name,
    emblemThumbnailUrl = emblemThumbnailUrl,
    defaultEmblemThumbnailUrl = defaultEmblemThumbnailUrl,
    groupType = groupType,
    parent = parent?.toRecipientGroup(),
    endUserMetadata = endUserMetadata?.let {
        RecipientGroup.EndUserMetadata(
            permissions = it.permissions,
            role = it.role,
        )
    },
)

/*
 * Lets an activity read an intent extra lazily by its reified type: extra builds a Lazy that, on
 * first access, passes the key and class to extraInternal, which picks the Bundle getter matching
 * that class and casts the result back to T.
 */
package com.vallelix.util

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/**
 * The lookup runs once, on first access of the delegate, so the intent must be set by then and
 * later changes to its extras aren't seen.
 */
inline fun <reified T : Any> Activity.extra(key: String): Lazy<T?> = lazy {
    extraInternal(this, key, T::class.java)
}

@Suppress("UNCHECKED_CAST")
@PublishedApi
internal fun <T : Any> extraInternal(activity: Activity, key: String, type: Class<T>): T? {
    // Boxed types are matched by javaObjectType, so Int matches java.lang.Integer. Returns null
    // when the intent has no extras; for a missing key the primitive getters give their default,
    // such as 0 or false.
    return when {
        type == String::class.java -> activity.intent.extras?.getString(key)
        type == Int::class.javaObjectType -> activity.intent.extras?.getInt(key)
        type == Short::class.javaObjectType -> activity.intent.extras?.getShort(key)
        type == Long::class.javaObjectType -> activity.intent.extras?.getLong(key)
        type == Byte::class.javaObjectType -> activity.intent.extras?.getByte(key)
        type == ByteArray::class.java -> activity.intent.extras?.getByteArray(key)
        type == Char::class.javaObjectType -> activity.intent.extras?.getChar(key)
        type == CharArray::class.java -> activity.intent.extras?.getCharArray(key)
        type == CharSequence::class.java -> activity.intent.extras?.getCharSequence(key)
        type == Float::class.javaObjectType -> activity.intent.extras?.getFloat(key)
        type == Bundle::class.java -> activity.intent.extras?.getBundle(key)
        type == Parcelable::class.java -> activity.intent.extras?.getParcelable<Parcelable>(key)
        type == Serializable::class.java -> activity.intent.extras?.getSerializable(key)
        type == Boolean::class.javaObjectType -> activity.intent.extras?.getBoolean(key)
        // Enum classes are read with getSerializable, since Bundle has no enum getter.
        type.superclass == Enum::class.java -> activity.intent.extras?.getSerializable(key)
        else -> throw IllegalStateException("Can not get extra of type `$type`, named $key")
    } as T
}

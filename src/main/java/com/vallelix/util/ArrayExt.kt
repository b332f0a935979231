/*
 * Copies an array into a new list, casting each element to T.
 */
package com.vallelix.util

@Suppress("UNCHECKED_CAST")
fun <T> Array<out Any?>.toCastedList(): List<T> {
    val result = ArrayList<T>(size)
    this.forEach {
        result.add(it as T)
    }
    return result
}

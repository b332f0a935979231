/*
 * Either Disabled, or Enabled carrying a non-null value.
 */
package com.vallelix.util

sealed class FeatureToggle<out T> {
    object Disabled : FeatureToggle<Nothing>()
    data class Enabled<T : Any>(val value: T) : FeatureToggle<T>()
}

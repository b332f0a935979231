package com.vallelix.model.domain

/**
 * Base of the models assembled from parts: two are equal when they are of the same class and
 * their values are equal, whatever parts they were built from.
 */
abstract class ValueModel {
    protected abstract val values: List<Any?>

    override fun equals(other: Any?) = this === other || (other != null && other.javaClass == javaClass && (other as ValueModel).values == values)

    override fun hashCode() = values.hashCode()
}

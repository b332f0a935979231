package com.vallelix.util

import com.vallelix.storage.repository.featuretoggle.ApiVersion

/**
 * Returns ApiVersion values in field order and may repeat them. An enum field uses the annotation
 * on its current constant, and a boolean field counts only when true.
 */
fun extractApiVersions(model: Any): List<String> {
    return model.javaClass.declaredFields.flatMap { f ->
        f.isAccessible = true
        when {
            // In case of Enums we get the enum constant name, then we get the field, and filter its annotations
            f.type.isEnum -> f.type.getField(f.get(model).toString()).annotations.filterIsInstance<ApiVersion>()
            // In case of boolean values, if value is true we filter annotation
            f.type == Boolean::class.java -> if (f.get(model) as Boolean) f.getAnnotation(ApiVersion::class.java)
                ?.let { listOf(it) } ?: emptyList() else emptyList()
            else -> emptyList()
        }
    }.map { it.version }
}

/**
 * Compares dotted numbers group by group, so "1.10" > "1.9" and "2" equals "2.0". A non-numeric
 * group throws NumberFormatException.
 */
fun apiVersionsComparator(): Comparator<String> {
    return Comparator { a, b ->
        val one = a.split(".")
        val other = b.split(".")
        var i = 0
        while (i < one.size || i < other.size) {
            // Missing version groups count as "0"
            val result = one.getOrElse(i) { "0" }.toInt().compareTo(other.getOrElse(i) { "0" }.toInt())
            if (result != 0) return@Comparator result
            i++
        }
        return@Comparator 0
    }
}

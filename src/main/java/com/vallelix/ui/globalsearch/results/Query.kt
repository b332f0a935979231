/*
 * Pairs a query string with whether it targets results or suggestions.
 */
package com.vallelix.ui.globalsearch.results

data class Query(
    val type: Type,
    val query: String
) {
    enum class Type {
        RESULT,
        SUGGESTION
    }
}

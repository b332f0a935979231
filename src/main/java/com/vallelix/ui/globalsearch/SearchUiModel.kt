package com.vallelix.ui.globalsearch

/** A row of the search lists. */
sealed class SearchUiModel

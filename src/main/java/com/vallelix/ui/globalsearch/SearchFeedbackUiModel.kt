package com.vallelix.ui.globalsearch

/** The "give feedback" row. */
object SearchFeedbackUiModel : SearchUiModel()

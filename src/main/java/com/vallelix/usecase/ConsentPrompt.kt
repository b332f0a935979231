package com.vallelix.usecase

/** Whether the user still has to be asked for tracking consent. */
enum class ConsentPrompt { ASK_CONSENT, DONT_ASK_CONSENT }

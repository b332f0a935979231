package com.vallelix.api.models

/** The statement the user must accept when the daily limit is reached; url is shown in a web view. */
data class ActivityControlStatementResponse(val name: String?, val url: String?)

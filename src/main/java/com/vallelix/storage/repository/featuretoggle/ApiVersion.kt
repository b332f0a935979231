package com.vallelix.storage.repository.featuretoggle

/** The API version a local toggle (or enum constant) needs; see extractApiVersions. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class ApiVersion(val version: String)

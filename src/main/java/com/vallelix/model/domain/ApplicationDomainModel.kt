/*
 * Pairs an application's eid and name with its Application.Entry value.
 */
package com.vallelix.model.domain

import com.vallelix.model.Application

data class ApplicationDomainModel(val eid: String, val entry: Application.Entry, val name: String)

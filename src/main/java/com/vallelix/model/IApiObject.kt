/*
 * Identity shared by API objects: their eid and a type string.
 */
package com.vallelix.model

interface IApiObject {
    val eid: String
    val type: String
}

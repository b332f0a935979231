/*
 * Actions for the group options screen; LoadData carries group and network ids.
 */
package com.vallelix.ui.fragments.options.group

sealed class GroupOptionsAction {
    data class LoadData(val groupEid: String, val networkEid: String) : GroupOptionsAction()
}

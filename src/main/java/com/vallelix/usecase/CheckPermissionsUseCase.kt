/*
 * Wraps PermissionUtil.isPermissionGranted for the injected Context in a Single that checks one
 * permission each time it is subscribed.
 */
package com.vallelix.usecase

import android.content.Context
import com.vallelix.util.PermissionUtil
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

class CheckPermissionsUseCase @Inject constructor(
    private val context: Context,
) {
    fun execute(permission: String) = Single.fromCallable {
        PermissionUtil.isPermissionGranted(context, permission)
    }
}

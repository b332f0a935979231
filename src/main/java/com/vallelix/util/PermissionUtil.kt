package com.vallelix.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.vallelix.VallelixApplication
import com.vallelix.model.Message
import javax.inject.Inject
import nl.vallelix.socrates.R

class PermissionUtil @Inject constructor() {

    /** Whether the user holds any of the given message permissions. */
    fun hasAnyPermission(message: Message, vararg permissions: String): Boolean {
        val granted = message.endUserMetadata?.permissions.orEmpty().split(",").map { it.trim() }
        return permissions.any { it in granted }
    }

    companion object {
        private const val REQUEST_CAMERA = 201
        private const val REQUEST_STORAGE = 202

        /** True when the camera may be used; otherwise asks for it under requestCode and returns false. */
        @JvmStatic
        @JvmOverloads
        fun ensureCameraPermission(activity: Activity, requestCode: Int = REQUEST_CAMERA): Boolean =
            ensurePermission(activity, Manifest.permission.CAMERA, requestCode)

        /** Downloads to shared storage need no permission from Android 10 on. */
        @JvmStatic
        fun ensureStoragePermission(activity: Activity): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                ensurePermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE)

        @JvmStatic
        fun hasCameraPermission(activity: Activity): Boolean = isPermissionGranted(activity, Manifest.permission.CAMERA)

        /** Storage writes count as granted from Android 10 on, where downloads need no permission. */
        @JvmStatic
        fun isPermissionGranted(context: Context, permission: String): Boolean =
            permission == Manifest.permission.WRITE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        @JvmStatic
        fun showMessagePermissionGranted() = toast(R.string.PERMISSION_GRANTED)

        @JvmStatic
        fun showMessagePermissionDenied() = toast(R.string.PERMISSION_DENIED)

        /** After a camera permission request: tells the user how it was answered. */
        @JvmStatic
        fun showMessagePermissionGrantedOrDenied(activity: Activity) =
            if (hasCameraPermission(activity)) showMessagePermissionGranted() else showMessagePermissionDenied()

        private fun ensurePermission(activity: Activity, permission: String, requestCode: Int): Boolean {
            if (isPermissionGranted(activity, permission)) return true
            ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
            return false
        }

        private fun toast(message: Int) =
            Toast.makeText(VallelixApplication.application, message, Toast.LENGTH_SHORT).show()
    }
}

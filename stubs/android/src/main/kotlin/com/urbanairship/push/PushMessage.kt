// Stand-in for Urban Airship's PushMessage (not served here): a Parcelable around the push payload bundle.
package com.urbanairship.push

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

class PushMessage(val pushBundle: Bundle) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBundle(pushBundle)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PushMessage> {
            override fun createFromParcel(source: Parcel) =
                PushMessage(source.readBundle(PushMessage::class.java.classLoader) ?: Bundle())

            override fun newArray(size: Int) = arrayOfNulls<PushMessage>(size)
        }
    }
}

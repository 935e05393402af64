/*
 * Holds one viewer profile and writes its Parcelable form by hand. writeToParcel and
 * createFromParcel must keep the same field order: id, name, avatarUrl, an avatar flag with its
 * optional value, then three booleans stored as 0 or 1 ints. A profile whose id is "0" counts as
 * the main profile.
 */
package tv.vhx.profile

import android.os.Parcel
import android.os.Parcelable

data class ViewerProfile(
    val id: String,
    val name: String,
    val avatarUrl: String?,
    val avatarId: Int? = null,
    val isKidMode: Boolean = false,
    val isLocked: Boolean = false,
    val isDefaultCreated: Boolean = false
) : Parcelable {

    /**
     * Main-profile status depends on the id alone, matching the "0" check used for purchases.
     */
    val isMainProfile: Boolean
        get() = id == "0"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(avatarUrl)
        // A null avatar id is written as a single 0 flag; otherwise a 1 flag followed by the value
        if (avatarId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // Example: avatarId 7 writes 1 then 7, while null writes only 0, so the reader must
            // consume the second int only after a non-zero flag.
            dest.writeInt(avatarId)
        }
        dest.writeInt(if (isKidMode) 1 else 0)
        dest.writeInt(if (isLocked) 1 else 0)
        dest.writeInt(if (isDefaultCreated) 1 else 0)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<ViewerProfile> {
        override fun createFromParcel(parcel: Parcel): ViewerProfile = ViewerProfile(
            id = parcel.readString()!!,
            name = parcel.readString()!!,
            avatarUrl = parcel.readString(),
            avatarId = if (parcel.readInt() != 0) parcel.readInt() else null,
            isKidMode = parcel.readInt() != 0,
            isLocked = parcel.readInt() != 0,
            isDefaultCreated = parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<ViewerProfile?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * Exposed as a static field because Android looks up CREATOR by that name when
         * unparcelling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ViewerProfile> = Creator()
    }
}

package tv.vhx.ui.item

import android.os.Parcel
import android.os.Parcelable

/** What an item was reached through: the collection that lists it (-1 continue watching, -2 My List). */
sealed class ContextParent : Parcelable {
    abstract val id: Long

    class Collection(override val id: Long) : ContextParent() {
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeLong(id)
        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Collection> {
            override fun createFromParcel(source: Parcel) = Collection(source.readLong())
            override fun newArray(size: Int) = arrayOfNulls<Collection>(size)
        }
    }
}

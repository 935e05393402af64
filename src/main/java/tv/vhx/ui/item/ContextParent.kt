package tv.vhx.ui.item

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import tv.vhx.api.models.collection.Collection as CollectionModel

/** The list an item was reached from; parcelled as that list's JSON. */
sealed interface ContextParent : Parcelable {
    val id: Long

    /** The kind of list, as arguments and analytics name it. */
    val type: String get() = if (this is Collection.Resume) RESUME else COLLECTION

    /** The list's title. */
    val name: String? get() = (this as? Collection)?.collection?.title

    companion object {
        private const val RESUME = "resume"
        private const val COLLECTION = "collection"

        /** The list that [itemContext]'s own children belong to (a collection's items), if it has any. */
        fun from(itemContext: ItemContext<*>): ContextParent? = (itemContext.item as? CollectionModel)?.let { Collection.Canonical(it) }

        fun from(id: Long, title: String?, type: String): ContextParent {
            val collection = CollectionModel(id, title)
            return if (type == RESUME) Collection.Resume(collection) else Collection.Canonical(collection)
        }
    }

    sealed interface Collection : ContextParent {
        val collection: CollectionModel
        override val id: Long get() = collection.id
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(collection))

        /** The user's continue-watching list. */
        data class Resume(override val collection: CollectionModel) : Collection {
            companion object CREATOR : Parcelable.Creator<Resume> {
                override fun createFromParcel(source: Parcel) = Resume(source.readCollection())
                override fun newArray(size: Int) = arrayOfNulls<Resume>(size)
            }
        }

        /** The collection (season, series, playlist) the item belongs to. */
        data class Canonical(override val collection: CollectionModel) : Collection {
            companion object CREATOR : Parcelable.Creator<Canonical> {
                override fun createFromParcel(source: Parcel) = Canonical(source.readCollection())
                override fun newArray(size: Int) = arrayOfNulls<Canonical>(size)
            }
        }
    }
}

private fun Parcel.readCollection(): CollectionModel = Gson().fromJson(readString(), CollectionModel::class.java)

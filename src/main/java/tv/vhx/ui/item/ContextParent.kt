package tv.vhx.ui.item

/** The list an item was reached from. */
sealed interface ContextParent {
    sealed interface Collection : ContextParent {
        val collection: tv.vhx.api.models.collection.Collection

        /** The user's continue-watching list. */
        data class Resume(override val collection: tv.vhx.api.models.collection.Collection) : Collection

        /** The collection (season, series, playlist) the item belongs to. */
        data class Canonical(override val collection: tv.vhx.api.models.collection.Collection) : Collection
    }
}


/*
 * Gives the parts of one category row a single object for its position, category, layout and
 * focus. CategoryRowScopeImpl builds the category and layout from the collection once, and keeps
 * focus as Compose state so that readers recompose when it changes.
 */
package tv.vhx.tv.home.explore.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.home.explore.data.CollectionInfo
import tv.vhx.ui.compose.LayoutModifiers

/** What the parts of a category row share: the row's place, its category and layout, and its focus. */
interface CategoryRowScope {
    val index: Int
    val category: CollectionInfo
    val row: FocusRequester
    val autoCycle: Boolean
    val layoutModifiers: LayoutModifiers
    val isFeatured: Boolean get() = layoutModifiers.isFeatured
    val cardSize: DpSize get() = layoutModifiers.cardSize
    /**
     * A composable getter, because the theme's primary colour can only be read in composition.
     */
    val accentColor: Color @Composable get() = MaterialTheme.colorScheme.primary

    /** Whether focus is in the row. */
    val hasFocus: Boolean

    fun onRowFocusChanged(state: FocusState)
}

class CategoryRowScopeImpl(
    override val index: Int,
    collection: Collection,
    override val row: FocusRequester,
    override val autoCycle: Boolean,
) : CategoryRowScope {
    /**
     * The category's autoCycle is this row's constructor flag, not the collection's own featured
     * flag.
     */
    override val category = CollectionInfo(collection, autoCycle)
    override val layoutModifiers = LayoutModifiers(collection)
    override var hasFocus by mutableStateOf(false)
        private set

    /**
     * The only writer of hasFocus; whatever observes the row's focus must call it.
     */
    override fun onRowFocusChanged(state: FocusState) {
        hasFocus = state.hasFocus
    }
}

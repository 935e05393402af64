/*
 * Header state for browse: featured and resume rows, plus a loading flag.
 */
package tv.vhx.browse

data class BrowseHeaderRows(
    val featured: List<BrowseRow.CategoryRow>? = emptyList(),
    val resume: List<BrowseRow.CategoryRow>? = emptyList(),
    val isLoading: Boolean = false
)

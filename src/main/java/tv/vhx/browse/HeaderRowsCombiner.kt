/*
 * Builds header rows from two category-row states: empty until the first is Ready, then its rows
 * plus the second's rows, or none while it loads.
 */
package tv.vhx.browse

internal class HeaderRowsCombiner {
    suspend operator fun invoke(
        messageChannel: RowState<List<BrowseRow.CategoryRow>>,
        receiveChannel: RowState<List<BrowseRow.CategoryRow>>
    ): BrowseHeaderRows {
        return when (messageChannel) {
            is RowState.Loading -> BrowseHeaderRows()
            is RowState.Ready ->
                BrowseHeaderRows(messageChannel.value, (receiveChannel as? RowState.Ready)?.value ?: emptyList())
        }
    }
}

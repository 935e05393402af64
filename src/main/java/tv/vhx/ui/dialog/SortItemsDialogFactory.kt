package tv.vhx.ui.dialog

/** The orders an item list can be sorted in; [param] is the API's sort_by value (null: the collection's own order). */
object SortItemsDialogFactory {
    enum class Ordering(val param: String?) { Default(null), Alphabetical("alphabetical"), Newest("newest"), Oldest("oldest") }
}

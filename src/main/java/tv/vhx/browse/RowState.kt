package tv.vhx.browse

/**
 * Load state of a row: [Loading] until its data arrives, then [Ready] carrying
 * the row's [Ready.value].
 */
sealed interface RowState<out T> {
    /**
     * Typed as Nothing so one shared instance serves every RowState<T>.
     */
    object Loading : RowState<Nothing>
    data class Ready<T>(val value: T?) : RowState<T>
}

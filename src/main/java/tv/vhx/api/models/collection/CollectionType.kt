/*
 * String values compared against Collection.type with an exact, case-sensitive match.
 */
package tv.vhx.api.models.collection

/** The values of Collection.type. */
object CollectionType {
    const val SERIES = "series"
    const val SEASON = "season"
    const val MOVIE = "movie"
    const val PLAYLIST = "playlist"
    const val CATEGORY = "category"
}

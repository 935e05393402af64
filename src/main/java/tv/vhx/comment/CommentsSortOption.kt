package tv.vhx.comment

import tv.vhx.R

/**
 * Sort choices for the comments list, each with its title and the matching [sort] direction
 * and [sortBy] field values.
 */
enum class CommentsSortOption(
    val titleRes: Int,
    val sort: String,
    val sortBy: String
) {
    /**
     * Declaration order is the order rows appear in the sort menu.
     */
    NEWEST(
        titleRes = R.string.item_details_comments_sort_newest_text,
        sort = SORT_DESC,
        sortBy = SORT_BY_CREATED_AT
    ),
    OLDEST(
        titleRes = R.string.item_details_comments_sort_oldest_text,
        sort = SORT_ASC,
        sortBy = SORT_BY_CREATED_AT
    ),
    MOST_LIKED(
        titleRes = R.string.item_details_comments_sort_most_liked_text,
        sort = SORT_DESC,
        sortBy = SORT_BY_LIKE_COUNT
    ),
    LEAST_LIKED(
        titleRes = R.string.item_details_comments_sort_least_liked_text,
        sort = SORT_ASC,
        sortBy = SORT_BY_LIKE_COUNT
    );

    /**
     * Gives callers one starting option without hardcoding an entry.
     */
    companion object {
        /** Default option: newest first. */
        val DEFAULT: CommentsSortOption = NEWEST
    }
}

// Sort direction and sort field values.
private const val SORT_DESC = "desc"
/**
 * Declared after the enum, these are compile-time constants, so the entries can still use them.
 */
private const val SORT_ASC = "asc"
private const val SORT_BY_CREATED_AT = "created_at"
private const val SORT_BY_LIKE_COUNT = "like_count"

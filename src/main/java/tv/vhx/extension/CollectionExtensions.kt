package tv.vhx.extension

/**
 * Performs a [Collection.map] on each item in the [Collection] and removes the null items.
 */
inline fun <T, X> Collection<T>.flattenMap(transform: (T) -> X?) : List<X> {
    // Keeps input order; empty input or all-null results give an empty list.
    val output = ArrayList<X>()
    for (item in this) {
        val mapped = transform(item)
        mapped ?: continue
        output.add(mapped)
    }
    return output
}

package tv.vhx.ratings

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import tv.vhx.api.client.RatingsApiClient
import tv.vhx.api.models.rating.RatableType
import tv.vhx.api.models.rating.RatingType

/**
 * Single in-memory source of ratings, keyed by ratable type and id, shared by every
 * observer of the same item.
 *
 * Ratings are seeded from the API by [load] and updated optimistically by [toggle] and
 * [set], so a change made in one place is reflected for all observers at once.
 */
class RatingsRepository(
    private val api: RatingsApiClient = RatingsApiClient()
) {

    /**
     * Data-class equality makes every observer of the same type and id share one map entry.
     */
    private data class Key(val type: RatableType, val id: Long)

    private val state = MutableStateFlow<Map<Key, RatingType?>>(emptyMap())
    private val disposables = CompositeDisposable()

    // Keys the user has interacted with this session. A seed GET response arriving after
    // this point is stale relative to the optimistic state and is deliberately dropped,
    // otherwise a rapid toggle can flicker back to the pre-toggle rating.
    private val userModified = mutableSetOf<Key>()

    // Last-write-wins token per key: lets a failed request only roll back its own
    // optimistic update, never a toggle made while its request was still in flight.
    private val toggleToken = mutableMapOf<Key, Int>()

    /** Observes the rating for this item. Distinct-until-changed: a seed/toggle that
     *  leaves the value unchanged never re-emits. */
    fun observe(type: RatableType, id: Long): Flow<RatingType?> =
        state.map { it[Key(type, id)] }
            .distinctUntilChanged()

    /** Latest known rating, or null if this id has never been loaded/rated. */
    fun current(type: RatableType, id: Long): RatingType? = state.value[Key(type, id)]

    /** Fetches the rating for this item from the API and caches it, unless the user has
     *  already changed it this session. Errors are ignored. */
    fun load(type: RatableType, id: Long) {
        val key = Key(type, id)
        disposables.add(
            api.get(type, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        if (key !in userModified) put(key, response.ratingType)
                    },
                    { /* no seed -> no-op, leave uncached */ }
                )
        )
    }

    /** Toggles [tapped] against the current rating (tap again to clear), applies it
     *  optimistically for every observer, then POSTs (or DELETEs when clearing). A
     *  failed request rolls the rating back to what it was, but only if that toggle is
     *  still the most recent one for this key. */
    fun toggle(type: RatableType, id: Long, tapped: RatingType) {
        val key = Key(type, id)
        val before = state.value[key]
        // A repeat tap clears the rating. With before = tapped = LIKE the target is null and a
        // DELETE is sent. With before null, the target is LIKE and a POST is sent.
        val target = if (before == tapped) null else tapped
        // This is marked before the optimistic put, so a seed response arriving later cannot
        // overwrite it.
        userModified += key
        // Tokens count up per key. The first toggle gets 1 and the next gets 2, so a failure of
        // the first sees 2 and does nothing.
        val myToken = (toggleToken[key] ?: 0) + 1
        toggleToken[key] = myToken

        put(key, target)

        val call = if (target == null) api.delete(type, id)
        else api.post(type, id, target).ignoreElement()
        disposables.add(
            call
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {
                    // A later toggle or set has raised the token, so a stale failure leaves the
                    // newer rating alone. Removing the key from userModified lets a later load
                    // seed it again.
                    if (toggleToken[key] == myToken) {
                        put(key, before)
                        userModified.remove(key)
                    }
                })
        )
    }

    /** Sets [rating] unconditionally (unlike [toggle], which toggles off on a repeat
     *  tap). A failed request rolls back the same way as in [toggle]. */
    fun set(type: RatableType, id: Long, rating: RatingType) {
        val key = Key(type, id)
        val before = state.value[key]
        userModified += key
        val myToken = (toggleToken[key] ?: 0) + 1
        toggleToken[key] = myToken

        put(key, rating)
        disposables.add(
            api.post(type, id, rating)
                .ignoreElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {
                    if (toggleToken[key] == myToken) {
                        put(key, before)
                        userModified.remove(key)
                    }
                })
        )
    }

    /** Cancels pending requests and forgets user changes; cached ratings are kept. */
    fun clear() {
        // clear() rather than dispose() keeps the composite usable for later calls. Disposed
        // requests never reach their error callbacks, so resetting the tokens next cannot misfire
        // a rollback.
        disposables.clear()
        userModified.clear()
        toggleToken.clear()
    }

    private fun put(key: Key, rating: RatingType?) {
        // A null rating is stored as a key mapped to null. Observers and current() treat it the
        // same as an absent key.
        state.update { it + (key to rating) }
    }
}

/*
 * Holds search state as flows for the search screen and the filter screen. search() writes the
 * query, cancels any earlier request and starts a zipped video-and-collection request; on success
 * it fills results and records the query among recent searches. Filters load at start, and
 * choosing or clearing them reruns the current query with the new selection. All requests live in
 * one CompositeDisposable, disposed in onCleared.
 */
package tv.vhx.search

import androidx.lifecycle.ViewModel
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import tv.vhx.VHXApplication
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.search.models.SearchFilter
import tv.vhx.search.models.SearchFilterOption

/** The Search tab's state: query, results (videos and collections), filters and the profile's recent searches. */
class SearchViewModel : ViewModel() {

    /**
     * The query is kept with its results so the no-results message can name the text actually
     * searched.
     */
    class Results(val query: String, val videos: List<Item>, val collections: List<Item>)

    /**
     * A getter, so each call uses the brand's current API client.
     */
    private val searchApi get() = BrandInteractor.siteApiClient.searchApi
    /**
     * The profile flags are passed as lambdas, so they are read when the recent store calls them,
     * not fixed now.
     */
    private val recentSearch = RecentSearchImpl(SharedPrefsStorage, { VHXApplication.preferences.userProfilesActive },
        { VHXApplication.preferences.activeViewerProfileId })
    private val disposables = CompositeDisposable()
    private var searchDisposable: Disposable? = null

    val query = MutableStateFlow("")
    /** Null while nothing is searched (or a search runs). */
    val results = MutableStateFlow<Results?>(null)
    val recentSearches = MutableStateFlow<List<String>>(emptyList())
    val filters = MutableStateFlow<List<SearchFilter>>(emptyList())
    val filterOptions = MutableStateFlow<Map<SearchFilter, List<SearchFilterOption>>>(emptyMap())
    private val _selectedFilters = MutableStateFlow<Map<SearchFilter, Set<SearchFilterOption>>>(emptyMap())
    val selectedFilters: StateFlow<Map<SearchFilter, Set<SearchFilterOption>>> = _selectedFilters

    init {
        checkIfHasFilters()
        refreshSearchHistory()
    }

    /** Searches [text]; while typing ([debounce]) it waits for a pause first. */
    fun search(text: String, debounce: Boolean) {
        query.value = text
        // Removing from a CompositeDisposable also disposes, so a slower earlier request cannot
        // overwrite these results.
        searchDisposable?.let { disposables.remove(it) }
        results.value = null
        if (text.isBlank()) return
        val filters = _selectedFilters.value
        // The selected filters are read once, at the start. While typing, each keystroke cancels
        // the last delayed request, so only a 400ms pause reaches the network.
        searchDisposable = Single.zip(searchApi.videos(text, filters), searchApi.collections(text, filters)) { v, c -> Results(text, v.items, c.items) }
            .delaySubscription(if (debounce) 400L else 0L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = {
                results.value = it
                recentSearch.addRecentSearch(text.trim())
                refreshSearchHistory()
            }, onError = { results.value = Results(text, emptyList(), emptyList()) })
            .addTo(disposables)
    }

    /** Searches the query again (what the viewer may watch changed). */
    fun invalidateVideoDataSource() {
        if (query.value.isNotBlank()) search(query.value, false)
    }

    fun refreshSearchHistory() {
        recentSearches.value = recentSearch.getRecentSearches()
    }

    fun clearRecentSearch(text: String) {
        recentSearch.clearRecentSearch(text)
        refreshSearchHistory()
    }

    /** Loads the filters the site offers (the filter button shows when there are some). */
    fun checkIfHasFilters() {
        searchApi.filters().observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = { filters.value = it.filters }, onError = { filters.value = emptyList() })
            .addTo(disposables)
    }

    fun loadFilterOptions(filter: SearchFilter) {
        // Only page 1 of options is fetched. += adds or replaces this filter's entry, and an error
        // leaves it without options.
        searchApi.filterOptions(filter, 1).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = { filterOptions.value += filter to it.items }, onError = {})
            .addTo(disposables)
    }

    fun toggleFilterOption(filter: SearchFilter, option: SearchFilterOption) {
        val chosen = _selectedFilters.value[filter].orEmpty()
        // Tapping a chosen option removes it. A multiple filter adds to the set; a single one
        // swaps: {a} then b gives {b}.
        val next = when {
            option in chosen -> chosen - option
            filter.multiple -> chosen + option
            else -> setOf(option)
        }
        // A filter left with no options is dropped from the map, so the selection count and the
        // requests see only real choices.
        _selectedFilters.value = (_selectedFilters.value + (filter to next)).filterValues { it.isNotEmpty() }
        invalidateVideoDataSource()
    }

    fun clearFilters() {
        _selectedFilters.value = emptyMap()
        invalidateVideoDataSource()
    }

    /** Another profile is watching: its search starts afresh with its own history. */
    fun resetForProfileSwitch() {
        _selectedFilters.value = emptyMap()
        // An empty search clears the query and results and cancels any request in flight.
        search("", false)
        refreshSearchHistory()
    }

    override fun onCleared() {
        disposables.dispose()
    }
}

package tv.vhx.home

/** A home that can hide its browse screen's views from accessibility while a screen lies over them. */
interface BrowseAccessibilityManager {
    fun hideBrowseViewsForAccessibility(hide: Boolean)
}

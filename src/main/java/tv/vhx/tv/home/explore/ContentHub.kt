package tv.vhx.tv.home.explore

import tv.vhx.tv.home.explore.entity.ContentHubEntity

/** A content hub: a page of categories; [default] (id 0) stands for all the site's categories when it has no hubs. */
data class ContentHub(val id: Long, val title: String?) {
    constructor(entity: ContentHubEntity) : this(entity.id, entity.title)

    companion object {
        val default = ContentHub(0, null)
    }
}

/** How the hubs are offered: as tabs along the top, or as a side menu. */
enum class ContentHubNavType {
    TopBar, Splash;

    companion object {
        fun from(value: String?): ContentHubNavType = entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: TopBar
    }
}

/*
 * One page of videos with its pagination, defaulting to an empty page.
 */
package tv.vhx.api.response

import tv.vhx.api.models.video.Video
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Pagination

class VideosPage(items: List<Video> = emptyList(), pagination: Pagination = Pagination.empty) : ItemListPage<Video>(items, pagination)

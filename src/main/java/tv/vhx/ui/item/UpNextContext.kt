package tv.vhx.ui.item

/** What up next follows: the id of the collection the video is played from (negative: none, the video's own). */
typealias UpNextContext = Long

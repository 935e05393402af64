package tv.vhx

import kotlinx.coroutines.flow.MutableStateFlow

/** The featured previews' sound setting, shared by every preview: muted until the user unmutes. */
object FeaturedPlayerSession {
    val muted = MutableStateFlow(true)
}

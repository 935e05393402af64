package tv.vhx.api.models.video

/** A video some content rating restricts by age. */
val Video.isAgeRestricted: Boolean get() = ratings?.any { it.ageRestricted } == true

/** The duration as "hh:mm:ss" (hours only when there are some); null when the duration is unknown. */
fun Video.getFormattedDuration(): String? = if (duration.seconds < 0) null else formattedDuration

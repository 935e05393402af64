/*
 * Builds the video's info subtitle as a comma-joined list of parts, and a plain collapsed subtitle
 * with only season and episode text. Season and genre parts carry clickable spans, so the subtitle
 * view gets a link movement method whenever any part exists.
 */
package tv.vhx.video

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import java.text.SimpleDateFormat
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.getFormattedDuration
import tv.vhx.util.ClickableTextSpan
import tv.vhx.util.DateUtils

internal class SetupSubtitleLambda(private val fragment: VideoDetailFragment) : (Video) -> Unit {

    override fun invoke(video: Video) {
        val subtitle = ArrayList<CharSequence>()
        val collapsedSubtitle = ArrayList<String>()

        //subtitle order for expanded metadata info- season/episode or duration, genres, rating, live date, release date
        video.metadata?.seasonNumber?.also {
            // Example: season number 2 gives the season label, a space and 2. The same string goes
            // into both lists.
            val seasonString = fragment.getString(R.string.general_item_detail_season_text) + " " + it
            collapsedSubtitle.add(seasonString)
            val season = SpannableString(seasonString)
            // The season part is clickable only when the canonical collection has a parent.
            if (video.canonicalCollection?.parent != null) {
                season.run {
                    val seasonSpan = ClickableTextSpan(ClickSpanAction(this@SetupSubtitleLambda))
                    setSpan(seasonSpan, 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
            subtitle.add(season)
            // The episode is read only when a season number exists, and it is added to both lists.
            video.metadata?.episodeNumber?.also {
                val episodeString = fragment.getString(R.string.general_item_detail_episode_text) + " " + it
                subtitle.add(SpannableString(episodeString))
                collapsedSubtitle.add(episodeString)
            }
        } ?: run {
            // Reached only without a season number, because also returns that non-null number. The
            // duration is added only when it is positive.
            if (video.duration.seconds > 0) {
                video.getFormattedDuration()?.also { subtitle.add(it) }
            }
        }

        video.genres?.forEach { genre ->
            val span = ClickableTextSpan(GenreSpanAction(genre, this@SetupSubtitleLambda, subtitle))
            val spannableString = SpannableString(genre.name)

            spannableString.run {
                setSpan(span, 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }

            subtitle.add(spannableString)
        }
        // Only the first non-null rating is added.
        video.ratings?.mapNotNull { it.rating }?.firstOrNull()?.also { rating ->
            subtitle.add(rating)
        }
        //if live event show live stream start date
        if (video.isLiveStream) {
            // The scheduled start is shown only for live streams.
            video.scheduledAt?.also { scheduleDate ->
                subtitle.add(fragment.getString(R.string.video_player_live_event_scheduled_text) + " " + DateUtils.getFormattedDateTime(scheduleDate, true))
            }
        }

        //show first release date
        video.releaseDates?.firstOrNull()?.date?.let { date ->
            SimpleDateFormat.getDateInstance().format(date).also { subtitle.add(it) }
        }

        // With no parts, the duration alone is shown, or empty text if it can't be formatted, and
        // no movement method is set.
        if (subtitle.isEmpty()) {
            subtitle.add(video.getFormattedDuration() ?: "")
        } else {
            fragment.video_info_subtitle?.run {
                movementMethod = LinkMovementMethod.getInstance()
            }
        }
        // joinTo appends each part with a comma and space between them and keeps their spans.
        // Example: season, episode and one genre give three parts.
        fragment.video_info_subtitle?.text = SpannedString(subtitle.joinTo(SpannableStringBuilder()))

        // Empty when the video has no season number.
        fragment.collapsed_subtitle?.text = collapsedSubtitle.joinToString()
    }
}

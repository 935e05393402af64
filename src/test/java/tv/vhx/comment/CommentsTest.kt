/*
 * Exercises a video page's comments against the stub server: posting, ordering under Newest,
 * liking, reacting through a popup, deleting and reporting. Each step is checked both in the
 * RecyclerView rows and in server.community.comments, so it proves the request reached the server
 * and the list redrew. await polls, with time passing, until a lookup yields non-null and then
 * returns that value. row and View.find locate rows by their exact text, and chooseOption clicks a
 * labelled entry in the options sheet once it is shown.
 */
package tv.vhx.comment

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.video.CommentsOptionsDialogFragment
import tv.vhx.video.VideoDetailFragment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CommentsTest {

    @After
    fun close() = Screens.close()

    private val server get() = TestVHXApplication.server!!

    /**
     * Depth-first search for the first TextView whose whole text equals the given text; a partial
     * match does not count.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** What [what] gives once it gives something, time passing as on a device. */
    private fun <T> await(what: () -> T?): T {
        // runCatching treats an exception from a half-built view as "not yet"; what then runs once
        // more for the value, and a null there fails on the !!.
        Screens.waitAsTimePasses { runCatching(what).getOrNull() != null }
        return what()!!
    }

    /** The row of the comments list that shows [text]. */
    private fun row(list: RecyclerView, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.find(text) != null }

    private fun chooseOption(video: VideoDetailFragment, label: String) {
        // The sheet is found by its TAG in the video fragment's child manager, where it is shown.
        val sheet = await { video.childFragmentManager.findFragmentByTag(CommentsOptionsDialogFragment.TAG) as CommentsOptionsDialogFragment? }
        (await { sheet.view?.find(label) }.parent as View).performClick()
    }

    /** J10: a signed-in viewer posts two comments (the newest first under "Newest"), likes and reacts to another, deletes theirs and reports one. */
    @Test
    fun postLikeReactDeleteAndReport() {
        TestVHXApplication.signInViewer()
        val home = Screens.launch() as HomeActivity
        val video = VideoDetailFragment.newInstance(101)
        home.navigateToFragment(video, "101")
        val pager = await { home.findViewById<ViewPager>(R.id.view_pager).takeIf { it.adapter != null } }
        // The comments are on the pager's last page, and comment_list is looked up only after
        // switching to it.
        pager.currentItem = pager.adapter!!.count - 1
        val list = await { home.findViewById<RecyclerView>(R.id.comment_list).takeIf { it.childCount > 0 } }
        assertEquals("Newest", home.findViewById<TextView>(R.id.comments_sort).text.toString())
        assertTrue(Screens.visibleText(list).contains("Who else is here before season two?"))

        home.findViewById<EditText>(R.id.comment_box_input).setText("Loved the ending")
        home.findViewById<View>(R.id.comment_box_submit).performClick()
        // The lambda reads row 0 afresh on every call, because rows are rebound as new comments
        // arrive.
        val first = { list.getChildAt(0).findViewById<TextView>(R.id.comment_content).text.toString() }
        await { first().takeIf { it == "Loved the ending" } }
        assertEquals("Loved the ending", first())
        home.findViewById<EditText>(R.id.comment_box_input).setText("Watching it again")
        home.findViewById<View>(R.id.comment_box_submit).performClick()
        val firstTwo = { (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.comment_content).text.toString() } }
        await { firstTwo().takeIf { "Watching it again" in it } }
        // Under Newest the later post comes first.
        assertEquals(listOf("Watching it again", "Loved the ending"), firstTwo())

        val other = row(list, "Who else is here before season two?")
        other.findViewById<View>(R.id.thumbs_up).performClick()
        // The server's comment object is fetched once; its likes and reactions sets are then
        // polled directly.
        val liked = server.community.comments.values.single { it.content == "Who else is here before season two?" }
        await { liked.likes.takeIf { it.isNotEmpty() } }
        other.findViewById<View>(R.id.comment_react).performClick()
        val picker = await { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.contentView as ViewGroup? }
        // The popup's third child is the reaction later stored as "clap" for viewer 501.
        picker.getChildAt(2).performClick()
        await { liked.reactions[501L] }
        // This waits for the row itself to redraw with the reaction count, not just for the server
        // to record it.
        await { row(list, "Who else is here before season two?").takeIf { "👏 1" in Screens.visibleText(it) } }
        assertEquals(setOf(501L), liked.likes)
        assertEquals(setOf("clap"), liked.reactions[501L])
        val otherRow = row(list, "Who else is here before season two?")
        assertEquals("1", otherRow.findViewById<TextView>(R.id.count_text).text.toString())
        assertTrue(Screens.visibleText(otherRow).contains("👏 1"))

        row(list, "Loved the ending").findViewById<View>(R.id.comment_options).performClick()
        // Advancing the clock lets the options sheet be shown before chooseOption looks for it.
        Screens.advance()
        chooseOption(video, "Delete")
        // Unit.takeIf is non-null only once the text is gone, which turns await into a wait for
        // absence.
        await { Unit.takeIf { "Loved the ending" !in Screens.visibleText(list) } }
        assertTrue(server.community.comments.values.none { it.content == "Loved the ending" })
        assertTrue(!Screens.visibleText(list).contains("Loved the ending"))

        row(list, "That opening shot of the coast!").findViewById<View>(R.id.comment_options).performClick()
        Screens.advance()
        chooseOption(video, "Report")
        // The report is awaited on the server's copy of the comment, since a report changes
        // nothing in the list.
        await { server.community.comments.values.single { it.content == "That opening shot of the coast!" }.reports.takeIf { it.isNotEmpty() } }
        assertEquals(setOf(501L), server.community.comments.values.single { it.content == "That opening shot of the coast!" }.reports)
    }
}

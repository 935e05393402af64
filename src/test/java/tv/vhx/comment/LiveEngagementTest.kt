/*
 * Drives a live event's Chat and Q&A tabs on a video page reached from Browse's featured carousel.
 * The live room runs on the Firebase app named LIVE_CHAT_FIREBASE_INSTANCE. openLiveTab signs in,
 * sets the display name, selects the pager page titled after the tab, and waits until that tab's
 * input becomes focusable. It returns the video fragment, whose child manager holds the options
 * sheet, and the tab's LiveEngagementView. The Q&A test writes the session data straight into the
 * database before posting.
 */
package tv.vhx.comment

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.HomeTabsTest
import tv.vhx.home.HomeActivity
import tv.vhx.video.CommentsOptionsDialogFragment
import tv.vhx.video.VideoDetailFragment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class LiveEngagementTest {

    @After
    fun close() = Screens.close()

    private fun <T> await(what: () -> T?): T {
        // Up to 150 tries with 100 ms advanced after each, 15 seconds of clock in all; the return
        // inside repeat leaves await with the first non-null value.
        repeat(150) { runCatching(what).getOrNull()?.let { return it }; Screens.advance(100) }
        return what()!!
    }

    private fun View.find(text: String): View? = when {
        // Matching uses contains, so a name or message inside a longer label is still found.
        this is TextView && this.text.toString().contains(text) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** Opens the live event (61, its video 108) from its card in Browse's featured carousel on the [tab] tab, once the viewer has joined its room. */
    private fun openLiveTab(tab: String): Pair<VideoDetailFragment, LiveEngagementView> {
        TestVHXApplication.signInViewer()
        // The chat test later expects this name to appear beside the posted message.
        VHXApplication.preferences.userName = "Vera Viewer"
        val home = Screens.launch() as HomeActivity
        HomeTabsTest.pressFeatured(home, 2, "Launch Night Live")
        val video = await { home.supportFragmentManager.findFragmentById(R.id.home_content) as? VideoDetailFragment }
        val pager = await { home.findViewById<ViewPager>(R.id.view_pager).takeIf { it.adapter != null } }
        // first throws when no page carries the tab's title, failing the test at once.
        pager.currentItem = (0 until pager.adapter!!.count).first { pager.adapter!!.getPageTitle(it) == tab }
        // The pager can hold several LiveEngagementViews, so the one whose comments_title equals
        // the tab is chosen.
        val view = await { (0 until pager.childCount).map { pager.getChildAt(it) }.filterIsInstance<LiveEngagementView>()
            .firstOrNull { it.findViewById<TextView>(R.id.comments_title).text == tab } }
        // takeIf { it } stays null while the input isn't focusable, so await waits for it.
        await { view.findViewById<EditText>(R.id.comment_box_input).isFocusable.takeIf { it } }
        return video to view
    }

    private fun post(view: View, text: String) {
        view.findViewById<EditText>(R.id.comment_box_input).setText(text)
        view.findViewById<View>(R.id.comment_box_submit).performClick()
    }

    /** J11: signed in with the server's custom token, the viewer posts a chat message, sees it, and deletes it. */
    @Test
    fun chatMessageIsPostedAndDeleted() {
        val (video, chat) = openLiveTab("Chat")
        // The live app's Firebase user must carry the viewer's id, 501.
        assertEquals("501", FirebaseAuth.getInstance(FirebaseApp.getInstance("LIVE_CHAT_FIREBASE_INSTANCE")).currentUser?.uid)
        val list = chat.findViewById<RecyclerView>(R.id.comment_list)

        post(chat, "Hello from the front row")
        // The message's TextView sits two levels below the row; its grandparent is the row holding
        // the options button.
        val row = await { list.find("Hello from the front row")?.let { (it.parent as View).parent as View } }
        assertTrue(list.find("Vera Viewer") != null)

        row.findViewById<View>(R.id.live_chat_item_options).performClick()
        Screens.advance()
        // single fails if no options sheet is open, or more than one.
        val sheet = video.childFragmentManager.fragments.filterIsInstance<CommentsOptionsDialogFragment>().single()
        (sheet.requireView().find("Delete")!!.parent as View).performClick()
        await { list.takeIf { it.find("Hello from the front row") == null } }
    }

    /** J12: in the open Q&A session a question asked anonymously shows under "Anonymous", and a vote counts. */
    @Test
    fun questionIsAskedAnonymouslyAndVotedUp() {
        val (_, qna) = openLiveTab("Q&A")
        // The event's host opens a Q&A session in the room.
        val db = FirebaseDatabase.getInstance(FirebaseApp.getInstance("LIVE_CHAT_FIREBASE_INSTANCE")).reference
        // Both writes go to the live app's database, first the session record and then the room's
        // active session id; the advance lets listeners receive them before the question is
        // posted.
        db.child("qna/live-event-61/sessions/s1").setValue(mapOf("id" to "s1", "title" to "Ask the cast", "state" to "open"))
        db.child("chats/live-event-61/meta/activeQnASessionId").setValue("s1")
        Screens.advance()

        qna.findViewById<CheckBox>(R.id.comment_box_anonymous).isChecked = true
        post(qna, "Will there be a season three?")
        val list = qna.findViewById<RecyclerView>(R.id.comment_list)
        // Walks up the parents until the direct child of the list, whatever the row's nesting
        // depth.
        val row = await { list.find("Will there be a season three?")?.let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.parent == list } } }
        assertTrue((row.findViewById<TextView>(R.id.comment_content).text).startsWith("Anonymous"))
        assertEquals("0", row.findViewById<TextView>(R.id.count_text).text.toString())

        row.findViewById<View>(R.id.thumbs_up).performClick()
        // The count is read again from the list's first row, because rows are rebound when the
        // vote arrives.
        await { list.getChildAt(0).findViewById<TextView>(R.id.count_text).text.toString().takeIf { it == "1" } }
    }
}

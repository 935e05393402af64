package tv.vhx.collection

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.api.models.rating.RatableType
import tv.vhx.api.models.rating.RatingType
import tv.vhx.ratings.RatingsRepository

@RunWith(RobolectricTestRunner::class)
class ThumbsRatingTest {

    /** J5: a thumbs-up is stored on the server and loads again in a new session; a second tap clears it. */
    @Test
    fun thumbsRatingReachesTheServerAndLoadsAgain() {
        val server = TestVHXApplication.server!!
        TestVHXApplication.signInViewer()
        val profile = server.accounts.customers.getValue(501).profile(0)!!

        RatingsRepository().apply { toggle(RatableType.VIDEO, 101, RatingType.LIKE); Screens.settle(1000); clear() }
        assertEquals("like", profile.ratings["video:101"])

        val reopened = RatingsRepository()
        reopened.load(RatableType.VIDEO, 101)
        Screens.settle(1000)
        assertEquals(RatingType.LIKE, reopened.current(RatableType.VIDEO, 101))

        reopened.toggle(RatableType.VIDEO, 101, RatingType.LIKE)
        Screens.settle(1000)
        assertNull(profile.ratings["video:101"])
        reopened.clear()
        VHXApplication.preferences.userId = null
    }
}

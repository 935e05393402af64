package tv.vhx.tv.home

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import tv.vhx.R
import tv.vhx.ui.compose.consent.showConsentBannerOnRequest

/**
 * The TV app's home: hosts the TV screens, one at a time.
 */
class TvHomeActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_home)
        showConsentBannerOnRequest(tv = true)
    }
}

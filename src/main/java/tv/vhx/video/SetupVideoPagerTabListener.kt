/*
 * Tab listener that passes each selected tab's position to the fragment's video pager adapter,
 * when that adapter is not null.
 */
package tv.vhx.video

import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

class SetupVideoPagerTabListener(pager: ViewPager, private val fragment: VideoDetailFragment) : TabLayout.ViewPagerOnTabSelectedListener(pager) {
  override fun onTabSelected(tab: TabLayout.Tab) {
    fragment.videoPagerAdapter?.onTabSelected(tab.position)
  }
}

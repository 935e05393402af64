package tv.vhx.collection

import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.home.HomeActivity

/** Like [HomeActivity.navigateToFragment], with [sharedElement] carried over to the new screen when it has a transition name. */
fun HomeActivity.navigateToFragment(fragment: Fragment, tag: String?, sharedElement: View?) {
    val name = sharedElement?.let(ViewCompat::getTransitionName) ?: return navigateToFragment(fragment, tag)
    supportFragmentManager.beginTransaction()
        .setReorderingAllowed(true)
        .addSharedElement(sharedElement, name)
        .replace(R.id.home_content, fragment, tag)
        .addToBackStack(tag)
        .commit()
}

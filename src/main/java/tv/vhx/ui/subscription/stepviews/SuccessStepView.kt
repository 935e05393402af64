package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.util.Device

/** The end of the flow: the user is signed in (and subscribed); on TV a button starts watching. */
class SuccessStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AbstractStepView(context, attrs) {

    var onStartWatchingButtonPressed: (() -> Unit)? = null

    override fun createContentView(container: ViewGroup) {
        setTitle(R.string.subscription_success_title_text)
        setDescription(R.string.subscription_success_description_text)
        if (Device.type == Device.Type.TV) {
            View.inflate(context, R.layout.tv_subscription_success, container)
            findViewById<View>(R.id.start_watching).setOnClickListener { onStartWatchingButtonPressed?.invoke() }
        }
    }
}

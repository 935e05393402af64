/*
 * Shows a parental check inside the gate container and closes the whole gate stack once a child
 * step reports that it is finished. The check is a TV or a mobile step view, chosen by device
 * type. Back press also closes the stack, and it first clears the shared skip flag.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.routing.ParentalStepGate
import tv.vhx.routing.TVParentalStepGate
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Device

class ParentalGateFragment : GateFragment() {

    override val screen = Screen.PARENTAL_GATE

    companion object {
        /**
         * Shared through the companion object, so the value outlives this fragment instance.
         */
        var skipParentalGate = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        updateNavigationButtons(true, true)
        // The call does nothing if the layout has no blur view.
        findViewById<View>(R.id.gate_fragment_blur_view)?.visibility = View.GONE
        setupStepEventListener()

        val contentFragment: StepFragment = if (Device.isTv()) {
            TVParentalStepGate()
        } else {
            ParentalStepGate()
        }
        openFirstStep { contentFragment }
    }

    override fun onBackPressed(): Boolean {
        skipParentalGate = false
        closeGateStack()
        return true
    }

    override fun closeGateStack() {
        super.closeGateStack()
    }

    private fun setupStepEventListener() {
        // Only results that child fragments post under this key reach the listener, and it is
        // removed with the view lifecycle. Any event value other than the all-set one is ignored.
        childFragmentManager.setFragmentResultListener("GateFragment.stepEvent", viewLifecycleOwner) { _, bundle ->
            when (bundle.getString("GateFragment.stepEvent")) {
                "GateFragment.allSet" -> closeGateStack()
            }
        }
    }
}

@file:JvmName("ViewerProfileKt")

package tv.vhx.profile

import tv.vhx.VHXApplication

// Purchases are only allowed from the main profile while viewer profiles are active
fun isPurchaseAllowedForActiveProfile(): Boolean =
    !VHXApplication.preferences.userProfilesActive ||
        VHXApplication.preferences.activeViewerProfileId == "0"

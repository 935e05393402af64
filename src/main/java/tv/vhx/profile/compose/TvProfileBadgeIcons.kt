package tv.vhx.profile.compose

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import tv.vhx.R

private val BadgeIconTint = Color(0xFF141414)

/** The kids mark of a kids profile, on the light avatar badge. */
@Composable
fun KidsIcon(size: Dp) =
    Icon(painterResource(R.drawable.ic_tv_profile_kid), contentDescription = null, modifier = Modifier.size(size), tint = BadgeIconTint)

/** The kids mark of a profile being made for kids. */
@Composable
fun ZeeseIcon(size: Dp) = KidsIcon(size)

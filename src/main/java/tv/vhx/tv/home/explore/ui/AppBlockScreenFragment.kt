/*
 * Shows a full-screen notice that access is restricted, and makes the back key finish the hosting
 * activity. BlockScreen reads the current activity, remembers a back callback tied to it and
 * registers that callback. It then draws a centered column with a bold title and a smaller
 * message, both from string resources. The preview renders the screen inside AppTheme on a 1080p
 * TV device.
 */
package tv.vhx.tv.home.explore.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import tv.vhx.R
import tv.vhx.ui.AppTheme

/**
 * Displays a restricted access message and finishes the current activity
 * when back is pressed.
 */
@Composable
fun BlockScreen(modifier: Modifier = Modifier) {
    // LocalActivity is nullable, so the callback uses a safe call and does nothing when no
    // activity is present.
    val context = LocalActivity.current
    // Keyed on the activity, so recompositions reuse the same callback and it is rebuilt only if
    // the activity changes. The trailing Unit makes the lambda's type () -> Unit rather than
    // Unit?.
    val onBackPressed = remember(context) {
        { context?.finish(); Unit }
    }
    // While this is composed, the handler consumes back presses, so the default back navigation
    // does not run.
    BackHandler(onBack = onBackPressed)
    Surface(modifier = modifier.fillMaxSize()) {
        val defaultPadding = 26.dp
        val maxWidth = 600.dp
        val backgroundColor = MaterialTheme.colorScheme.background
        // The caller's modifier is applied to both the Surface and this Column. Padding comes
        // before widthIn, so the 26 dp on each side sits outside the 600 dp cap: the column is at
        // most 652 dp wide, and the background fills that padded area.
        Column(
            modifier = modifier
                .align(Alignment.Center)
                .background(backgroundColor)
                .wrapContentSize()
                .padding(horizontal = defaultPadding)
                .widthIn(max = maxWidth),
        ) {
            Text(
                text = stringResource(R.string.general_access_restricted_title),
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentSize()
                    .padding(bottom = 16.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(R.string.general_access_restricted_message),
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentSize(),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Preview(device = "id:tv_1080p", name = "BlockScreen Preview")
@Composable
private fun BlockScreenPreview() {
    AppTheme() {
        BlockScreen()
    }
}

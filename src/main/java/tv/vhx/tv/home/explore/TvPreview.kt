package tv.vhx.tv.home.explore

import androidx.compose.ui.tooling.preview.Preview

/** Previews a composable on a 1080p TV. */
@Preview(device = "id:tv_1080p")
annotation class TvPreview

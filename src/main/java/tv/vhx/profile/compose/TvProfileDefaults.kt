package tv.vhx.profile.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Single source of truth for TV profile screens' visual dimensions, colors, and font sizes.
 */
object TvProfileDefaults {
    // ═══ Avatar ═══
    val AvatarSize = 118.dp
    /**
     * Focused avatars grow 10dp over AvatarSize (118 to 128); the two sizes change together.
     */
    val AvatarFocusedSize = 128.dp
    val AvatarCornerRadius = 12.dp

    // ═══ Picture Picker sizes ═══
    object PicturePicker {
        val pictureSize = 128.dp
        /**
         * Focused pictures grow 12dp over pictureSize (128 to 140).
         */
        val pictureFocusedSize = 140.dp
        val pictureCornerRadius = 12.dp
        /**
         * Same gray as Loading.AvatarPlaceholder and Form.colorAvatarPlaceholder; change all three
         * together.
         */
        val placeholderColor = Color(0xFF464646)
    }

    // ═══ Loading screen ═══
    object Loading {
        val AvatarSize = 80.dp
        val AvatarCorner = 8.dp
        val LottieSize = 466.dp
        val AvatarPlaceholder = Color(0xFF464646)
    }

    // ═══ ProfileForm shared dimensions ═══
    object Form {
        val selectorWidth = 386.dp
        val selectorCornerRadius = 6.dp
        val selectorPaddingHorizontal = 12.dp
        val selectorPaddingVertical = 10.dp
        val selectorFontSize = 18.sp
        val selectorSpacing = 12.dp
        val avatarSize = 176.dp
        val avatarCornerRadius = 12.dp
        val avatarNameFontSize = 24.sp
        val titleFontSize = 30.sp
        val subtitleFontSize = 14.sp
        val kidsDescriptionFontSize = 13.sp
        val checkboxSize = 20.dp
        val checkboxCornerRadius = 4.dp

        // Colors
        val colorSelectorIdle = Color(0xFF1E1E1E)
        val colorSelectorFocused = Color(0xFFEFEFEF)
        /**
         * Dark text paired with the light colorSelectorFocused fill so labels stay readable on
         * focus.
         */
        val colorTextOnFocused = Color(0xFF141414)
        val colorSubtitle = Color(0xFFB5B5B5)
        val colorKidsDescription = Color(0xFF737373)
        val colorCheckboxBg = Color(0xFF515151)
        val colorCheckboxBorder = Color(0xFF848484)
        val colorAvatarPlaceholder = Color(0xFF464646)
        val colorFooterText = Color(0xFF737373)

        // Footer
        val footerTextFontSize = 13.sp
    }

    // ═══ Enter PIN screen ═══
    object Pin {
        val PinBoxWidth = 36.dp
        val PinBoxHeight = 46.dp
        val PinBoxCorner = 4.dp
        val PinBoxGap = 8.dp
        val KeyWidth = 100.dp
        val KeyHeight = 36.dp
        val KeyGap = 3.dp
        val KeyCorner = 2.dp
        val KeyBackground = Color(0xFF282828)
        val KeyTextColor = Color(0xFFC1C1C1)
        val ErrorColor = Color(0xFFFF4D4D)
        val SubtitleColor = Color(0xFFB5B5B5)
        val CancelBackground = Color(0xFF1E1E1E)
        /**
         * A compile-time constant, so callers inline its value and must be rebuilt when it
         * changes.
         */
        const val PIN_LENGTH = 4
    }
}

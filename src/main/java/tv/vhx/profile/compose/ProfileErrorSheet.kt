/*
 * Shows an error in a modal bottom sheet: an optional title, a message and a full-width button,
 * laid out top to bottom in one column. Swiping the sheet away, tapping outside it and pressing
 * the button all call the same onDismiss callback. The caller keeps the sheet on screen by
 * composing it and removes it by no longer composing it once onDismiss runs.
 */
package tv.vhx.profile.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer
import tv.vhx.R

/**
 * Bottom sheet showing an optional title, a message and a single dismiss
 * button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProfileErrorSheet(
    message: String,
    onDismiss: () -> Unit,
    title: String = "",
) {
    // With skipPartiallyExpanded set to true, the sheet opens straight to full height instead of
    // stopping at a half-expanded state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Only the button uses this shape, so its corners are rounded by 8dp.
    val shape = RoundedCornerShape(8.dp)

    // onDismissRequest fires on a swipe down, a tap on the scrim or a back press, but it does not
    // hide the sheet by itself.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
        dragHandle = {
            Box(
                Modifier
                    .padding(top = 12.dp)
                    .width(32.dp)
                    .height(4.dp)
                    .background(
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f),
                        RoundedCornerShape(2.dp),
                    ),
            )
        },
    ) {
        // The two padding calls add up, giving 24dp on each side, 36dp above the content and 56dp
        // below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(top = 36.dp, bottom = 56.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The default empty title hides both the title and its spacer. A title of only spaces
            // is not empty, so it still takes up that space.
            if (title.isNotEmpty()) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )

            Spacer(modifier = Modifier.height(32.dp))

            val accentColor = colorResource(R.color.profile_delete_red)
            val buttonColors = ButtonDefaults.buttonColors(
                containerColor = accentColor,
                contentColor = Color.White,
            )

            // The button reuses onDismiss, so pressing it behaves the same as dismissing the sheet
            // by gesture.
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth().height(40.dp),
                shape = shape,
                colors = buttonColors,
            ) {
                Text("Ok", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

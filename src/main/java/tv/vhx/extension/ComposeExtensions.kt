package tv.vhx.extension

import androidx.compose.ui.Modifier

/** Adds [ifTrue] when the condition holds, [ifFalse] otherwise. */
fun Modifier.ifElse(condition: Boolean, ifTrue: Modifier, ifFalse: Modifier = Modifier): Modifier =
    then(if (condition) ifTrue else ifFalse)

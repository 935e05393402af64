/*
 * Appends full-width buttons and text fields to a step's content container and defines the input
 * types for email and password fields. Each helper sets the view id so step views can find the
 * control again with findViewById.
 */
package tv.vhx.ui.subscription.stepviews

import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.annotation.IdRes
import androidx.annotation.StringRes

/** A full-width button of a step's content. */
internal fun ViewGroup.addStepButton(@IdRes id: Int, text: CharSequence, onClick: () -> Unit): Button =
    Button(context).also { button ->
        button.id = id
        button.text = text
        // Labels keep their own casing instead of the button's default all caps.
        button.isAllCaps = false
        button.setOnClickListener { onClick() }
        // Each view is appended after the existing children, so the order of calls is the
        // on-screen order.
        addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

/** A text field of a step's content. */
internal fun ViewGroup.addStepField(@IdRes id: Int, @StringRes hint: Int, inputType: Int = InputType.TYPE_CLASS_TEXT): EditText =
    EditText(context).also { field ->
        field.id = id
        field.setHint(hint)
        field.inputType = inputType
        addView(field, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

/**
 * The email variation requests an email keyboard, and the password variation masks the typed text.
 */
internal const val EMAIL_INPUT = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
internal const val PASSWORD_INPUT = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

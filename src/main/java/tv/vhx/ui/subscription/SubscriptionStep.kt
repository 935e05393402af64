package tv.vhx.ui.subscription

/**
 * Two separate constants with the same value, so either can change alone.
 */
private const val AUTH_CODE_CHECK_INTERVAL: Long = 2_000
private const val RESEND_EMAIL_MINIMUM_INTERVAL: Long = 2_000

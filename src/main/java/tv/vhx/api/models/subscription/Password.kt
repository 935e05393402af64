package tv.vhx.api.models.subscription

/** The rules a new account's password must meet. */
object Password {
    const val MIN_LENGTH = 8

    fun isValidPassword(password: String?): Boolean = password != null && password.length >= MIN_LENGTH && password.isNotBlank()
}

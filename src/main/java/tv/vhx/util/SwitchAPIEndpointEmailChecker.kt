/*
 * Maps certain login emails to other API base URLs and returns null for any other email.
 */
package tv.vhx.util

import tv.vhx.api.RestClient
import java.util.Locale

internal object SwitchAPIEndpointEmailChecker {

    private const val LIVE_EMAIL = "live@streamco.example"
    private const val QA_EMAIL_REGEX = "qa([0-9]+)@streamco.example"

    fun check(email: String): String? = when {
        email == LIVE_EMAIL -> "https://api.streamco.example"
        email.matches(QA_EMAIL_REGEX.toRegex()) -> {
            try {
                // For example, qa3 gives 3 and the URL api.streamcoqa3.example, while qa1 maps to
                // QA1_SERVER. A digit run too large for Int makes toInt throw, and the result is
                // then null.
                val qaNumber = (email.replace(QA_EMAIL_REGEX.toRegex(), "$1")).toInt()
                if (qaNumber == 1) RestClient.QA1_SERVER else String.format(Locale.US,"https://api.streamcoqa%d.example", qaNumber)
            } catch (e: Exception) {
                null
            }
        }
        else -> null
    }
}

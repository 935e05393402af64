package tv.vhx.extension

import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Patterns
import retrofit2.HttpException

fun CharSequence?.isEmail(): Boolean = !isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

/** The address without its scheme, e.g. "https://example.com/help" gives "example.com/help". */
fun String.removeHttp(): String = replaceFirst(Regex("^https?://", RegexOption.IGNORE_CASE), "")

/** The text with each occurrence of [part] underlined. */
fun String.underline(part: String): SpannableString = SpannableString(this).apply {
    if (part.isEmpty()) return@apply
    var start = indexOf(part)
    while (start >= 0) {
        setSpan(UnderlineSpan(), start, start + part.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        start = indexOf(part, start + part.length)
    }
}

fun Int?.orZero(): Int = this ?: 0

fun Long?.orZero(): Long = this ?: 0L

fun Float?.orZero(): Float = this ?: 0f

fun Double?.orZero(): Double = this ?: 0.0

/** The API answers 403 with a region message when the content is not offered in the viewer's country. */
fun Throwable?.isGeoBlockingException(): Boolean {
    val http = this as? HttpException ?: return false
    if (http.code() != 403) return false
    val body = runCatching { http.response()?.errorBody()?.source()?.peek()?.readUtf8() }.getOrNull().orEmpty()
    return body.contains("geo", ignoreCase = true) || body.contains("region", ignoreCase = true) ||
        body.contains("country", ignoreCase = true)
}

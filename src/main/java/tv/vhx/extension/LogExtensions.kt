package tv.vhx.extension

import android.util.Log

private const val MAX_TAG_LENGTH = 23

private val Any.logTag: String get() = (this::class.java.simpleName.ifEmpty { "VHX" }).take(MAX_TAG_LENGTH)

/** Logs a debug message under the given tag. */
fun debugLog(tag: String, message: String) {
    Log.d(tag.take(MAX_TAG_LENGTH), message)
}

/** Logs a debug message, and the error if any, under the caller's class name. */
fun Any.debugLog(message: String, throwable: Throwable? = null) {
    Log.d(logTag, message, throwable)
}

/** Logs an info message under the caller's class name. */
fun Any.infoLog(message: String) {
    Log.i(logTag, message)
}

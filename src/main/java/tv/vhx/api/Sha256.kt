package tv.vhx.api

import java.security.MessageDigest

/** The SHA-256 digest of [text] (UTF-8) as lowercase hex, as the profile verification tokens are built. */
fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

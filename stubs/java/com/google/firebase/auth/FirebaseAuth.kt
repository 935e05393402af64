// Stands in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry serves.
// A custom token is "<uid>.<hex HMAC-SHA256 of uid keyed with the app's API key>"; a wrong one fails the sign-in.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class FirebaseAuth private constructor(private val app: FirebaseApp) {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /**
     * The token is checked locally and an already completed Task is returned, whereas Firebase
     * sends the token to its servers and completes the Task later.
     */
    fun signInWithCustomToken(token: String): Task<AuthResult> {
        val uid = token.substringBeforeLast('.', "")
        val key = app.options.apiKey
        if (uid.isEmpty() || key.isEmpty() ||
            !MessageDigest.isEqual(hmacHex(uid, key).toByteArray(), token.substringAfterLast('.').lowercase().toByteArray())
        ) {
            return Tasks.forException(FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN", "The custom token is invalid for this app"))
        }
        val user = FirebaseUser(uid)
        // The user is held only in memory, whereas Firebase persists the signed-in user across app
        // restarts.
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        @JvmStatic
        @Synchronized
        fun getInstance(app: FirebaseApp): FirebaseAuth =
            instances[app.name]?.takeIf { it.app === app } ?: FirebaseAuth(app).also { instances[app.name] = it }

        private fun hmacHex(data: String, key: String): String =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
                .doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser)

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

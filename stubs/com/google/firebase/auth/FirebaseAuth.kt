// Stand-in for Firebase Authentication (not served by any registry): email/password accounts
// held in memory for this app's process. Results arrive on the main thread after the call returns.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.postTask
import com.google.firebase.randomId

class FirebaseUser(val uid: String, val email: String?)

class AuthResult(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    /** email (lower case) to password and user; touched only on the main thread */
    private val accounts = HashMap<String, Pair<String, FirebaseUser>>()

    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = postTask {
        val key = email.trim().lowercase()
        if (key in accounts) throw Exception("The email address is already used by another account.")
        val user = FirebaseUser(randomId(28), key)
        accounts[key] = password to user
        signedIn(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = postTask {
        val (stored, user) = accounts[email.trim().lowercase()]
            ?: throw Exception("No account exists for this email address.")
        if (stored != password) throw Exception("The password is wrong.")
        signedIn(user)
    }

    fun signOut() {
        currentUser = null
    }

    private fun signedIn(user: FirebaseUser): AuthResult {
        currentUser = user
        return AuthResult(user)
    }

    companion object {
        private val shared = FirebaseAuth()
        @JvmStatic fun getInstance(): FirebaseAuth = shared
    }
}

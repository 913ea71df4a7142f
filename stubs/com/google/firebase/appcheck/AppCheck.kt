// Stand-in for Firebase App Check (not served by any registry): records the provider factory
// that was installed and nothing more.
package com.google.firebase.appcheck

import com.google.firebase.Firebase

interface AppCheckProviderFactory

class FirebaseAppCheck private constructor() {
    @Volatile var installedFactory: AppCheckProviderFactory? = null
        private set

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        installedFactory = factory
    }

    companion object {
        private val shared = FirebaseAppCheck()
        @JvmStatic fun getInstance(): FirebaseAppCheck = shared
    }
}

val Firebase.appCheck: FirebaseAppCheck get() = FirebaseAppCheck.getInstance()

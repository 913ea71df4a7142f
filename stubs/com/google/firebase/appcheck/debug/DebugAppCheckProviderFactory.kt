// Stand-in for Firebase App Check's debug provider (not served by any registry): a marker object.
package com.google.firebase.appcheck.debug

import com.google.firebase.appcheck.AppCheckProviderFactory

class DebugAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val shared = DebugAppCheckProviderFactory()
        @JvmStatic fun getInstance(): DebugAppCheckProviderFactory = shared
    }
}

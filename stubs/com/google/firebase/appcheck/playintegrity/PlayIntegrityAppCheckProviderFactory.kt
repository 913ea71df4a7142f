// Stand-in for Firebase App Check's Play Integrity provider (not served by any registry): a marker object.
package com.google.firebase.appcheck.playintegrity

import com.google.firebase.appcheck.AppCheckProviderFactory

class PlayIntegrityAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val shared = PlayIntegrityAppCheckProviderFactory()
        @JvmStatic fun getInstance(): PlayIntegrityAppCheckProviderFactory = shared
    }
}

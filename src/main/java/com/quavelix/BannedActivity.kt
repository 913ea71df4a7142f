/*
 * Holds a banned user on a dedicated screen that offers a support link and watches the user's
 * record live. With no signed-in uid, it sends the user to AuthActivity. Otherwise a listener
 * reopens MainActivity as a fresh task once isBanned is false, and the listener is removed in
 * onDestroy.
 */
package com.quavelix

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class BannedActivity : AppCompatActivity() {

    private var userListener: com.google.firebase.firestore.ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banned)

        val btnContact = findViewById<Button>(R.id.btn_contact_support)
        btnContact.setOnClickListener {
            BrowserActivity.open(this, "https://support.example/contact", "Telegram Support")
        }
        
        // Monitor if user gets unbanned while on this screen
        val currentUid = FirebaseManager.currentUid
        if (currentUid == null) {
            startActivity(Intent(this, AuthActivity::class.java))
            finish()
            return
        }
        userListener = FirebaseManager.listenUserData(currentUid) { data ->
            val isBanned = data["isBanned"] as? Boolean ?: false
            if (!isBanned) {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        userListener?.remove()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Prevent going back to app if banned
        moveTaskToBack(true)
    }
}

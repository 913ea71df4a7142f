/*
 * Shows the FAQ layout; the back button closes it, and the support button opens the support chat
 * inside BrowserActivity with a title.
 */
package com.quavelix

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class FaqActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.btn_contact_support).setOnClickListener {
            BrowserActivity.open(this, "https://t.me/example_support", "Telegram Support")
        }
    }
}

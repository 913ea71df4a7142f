/*
 * Lets the user change their username and pick one of six avatars, then saves both. Six image
 * views map by index to avatar drawable names. A pick updates the preview and highlights the
 * chosen view. Current values are loaded from the user's data at start. On save, a non-empty name
 * is written first and the avatar second, and the screen closes only when both writes succeed.
 */
package com.quavelix

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.imageview.ShapeableImageView

class EditProfileActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    private lateinit var tvEmail: TextView
    private lateinit var ivAvatarPreview: ShapeableImageView
    /**
     * Set in setupAvatarSelection, and the view at index i stands for avatarDrawables[i].
     */
    private lateinit var choices: List<ShapeableImageView>
    /**
     * This value stays if loading fails or the user picks nothing.
     */
    private var selectedAvatar = "avatar_male_1"

    /**
     * The order must match choices, and each entry is a drawable resource name resolved at
     * runtime.
     */
    private val avatarDrawables = listOf(
        "avatar_male_1", "avatar_male_2", "avatar_male_3",
        "avatar_female_1", "avatar_female_2", "avatar_female_3"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        etUsername = findViewById(R.id.et_username)
        tvEmail = findViewById(R.id.tv_email)
        ivAvatarPreview = findViewById(R.id.iv_edit_avatar)

        // This must run before loadUserData, because updateSelectedAvatar reads the lateinit
        // choices list.
        setupAvatarSelection()
        loadUserData()

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_save).setOnClickListener { saveChanges() }
    }

    private fun setupAvatarSelection() {
        choices = listOf(
            findViewById(R.id.choice_male_1),
            findViewById(R.id.choice_male_2),
            findViewById(R.id.choice_male_3),
            findViewById(R.id.choice_female_1),
            findViewById(R.id.choice_female_2),
            findViewById(R.id.choice_female_3)
        )

        choices.forEachIndexed { index, imageView ->
            imageView.setOnClickListener {
                // For example, the third view (index 2) selects "avatar_male_3".
                updateSelectedAvatar(avatarDrawables[index])
            }
        }
    }

    private fun updateSelectedAvatar(name: String) {
        selectedAvatar = name
        // The name is looked up by string, so a stored avatar value only shows if a drawable has
        // that exact name.
        val resId = resources.getIdentifier(name, "drawable", packageName)
        ivAvatarPreview.setImageResource(resId)

        // Update selection UI
        avatarDrawables.forEachIndexed { index, s ->
            choices[index].strokeWidth = if (s == name) 6f else 0f
        }
    }

    private fun loadUserData() {
        // Without a signed-in user, the fields keep their layout defaults and the default avatar
        // stays selected.
        val uid = FirebaseManager.currentUid ?: return
        FirebaseManager.fetchUserData(uid, onSuccess = { data ->
            val username = data["username"] as? String ?: ""
            val email = data["email"] as? String ?: ""
            val avatar = data["avatar"] as? String ?: "avatar_male_1"

            etUsername.setText(username)
            tvEmail.text = email
            updateSelectedAvatar(avatar)
        }, onFailure = {
            Toast.makeText(this, "Failed to load data", Toast.LENGTH_SHORT).show()
        })
    }

    private fun saveChanges() {
        // Trimming means a name of only spaces counts as empty and is rejected.
        val newName = etUsername.text.toString().trim()
        if (newName.isEmpty()) {
            Toast.makeText(this, "Username cannot be empty", Toast.LENGTH_SHORT).show()
            return
        }

        val uid = FirebaseManager.currentUid ?: return
        
        // Update both username and avatar
        FirebaseManager.updateUsername(uid, newName, onSuccess = {
            FirebaseManager.updateAvatar(uid, selectedAvatar, onSuccess = {
                Toast.makeText(this, "Profile updated! ✨", Toast.LENGTH_SHORT).show()
                finish()
            }, onFailure = {
                Toast.makeText(this, "Error saving avatar", Toast.LENGTH_SHORT).show()
            })
        }, onFailure = {
            Toast.makeText(this, "Error saving name", Toast.LENGTH_SHORT).show()
        })
    }
}

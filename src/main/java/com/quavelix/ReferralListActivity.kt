/*
 * Shows the signed-in user's referral code and the users who signed up with it, along with totals
 * for count and coins. onCreate binds the views, wires the back, share and copy buttons, and then
 * starts loadReferrals. That method reads the user's profile to get the code and writes it into
 * tvMyCode. Only when the code is non-empty does it query for matching users, whose callback
 * refills listContainer with rows or a message. Share and copy read the code back from tvMyCode,
 * so they act on whatever the profile load has put there.
 */
package com.quavelix

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReferralListActivity : AppCompatActivity() {

    private lateinit var listContainer: LinearLayout
    private lateinit var tvTotalReferred: TextView
    private lateinit var tvTotalEarnings: TextView
    private lateinit var tvListCount: TextView
    private lateinit var tvMyCode: TextView
    private lateinit var btnBack: ImageView
    private lateinit var btnShare: View
    private lateinit var btnCopy: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral_list)

        // Bind Views
        listContainer = findViewById(R.id.referral_list_container)
        tvTotalReferred = findViewById(R.id.tv_total_referred)
        tvTotalEarnings = findViewById(R.id.tv_total_referral_earned)
        tvListCount = findViewById(R.id.tv_list_count)
        tvMyCode = findViewById(R.id.tv_my_code)
        btnBack = findViewById(R.id.btn_back)
        btnShare = findViewById(R.id.btn_share_referral)
        btnCopy = findViewById(R.id.btn_copy_code_list)

        btnBack.setOnClickListener { finish() }

        btnShare.setOnClickListener {
            val code = tvMyCode.text.toString()
            // Sharing and copying do nothing while the code view still reads "-------", or is
            // empty because the profile has no referral code.
            if (code == "-------" || code.isEmpty()) return@setOnClickListener
            
            // The message holds the code and a store link built from this app's package name, so
            // the link follows whichever package the app is installed as.
            val shareMsg = "Hey! Join Ads To Earn and get bonus coins using my referral code: $code\nDownload now: https://play.google.com/store/apps/details?id=$packageName"
            shareWithImage(shareMsg)
        }

        btnCopy.setOnClickListener {
            val code = tvMyCode.text.toString()
            if (code != "-------" && code.isNotEmpty()) {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Referral Code", code)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "Code Copied: $code", Toast.LENGTH_SHORT).show()
            }
        }

        loadReferrals()
    }

    private fun shareWithImage(text: String) {
        try {
            // 1. Load the illustration from resources
            val drawable = resources.getDrawable(R.drawable.ic_referral_illustration, null)
            // The preview is a fixed 500 by 350 pixel bitmap. The fill color is painted first, so
            // transparent areas of the stretched drawable show it instead of transparency.
            val bitmap = Bitmap.createBitmap(500, 350, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(android.graphics.Color.parseColor("#121212"))
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            // 2. Save to cache
            val pathDir = File(cacheDir, "shared_images")
            pathDir.mkdirs()
            // Each share writes to the same file name, so the previous preview in the cache is
            // overwritten rather than accumulated.
            val stream = FileOutputStream(pathDir.toString() + "/referral_preview.png")
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.close()

            // 3. Get URI using FileProvider
            val imagePath = File(cacheDir, "shared_images/referral_preview.png")
            // If no FileProvider with this authority covers the file, getUriForFile throws
            // IllegalArgumentException. That lands in the catch block below, which falls back to
            // text-only sharing.
            val imageUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", imagePath)

            // 4. Share Intent
            imageUri?.let {
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    // Without this read grant, the receiving app could not open the content URI of
                    // the cached image.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    setDataAndType(it, contentResolver.getType(it))
                    putExtra(Intent.EXTRA_STREAM, it)
                    putExtra(Intent.EXTRA_TEXT, text)
                    type = "image/png"
                }
                startActivity(Intent.createChooser(shareIntent, "Invite via"))
            }
        } catch (e: Exception) {
            // Any failure while drawing, writing or resolving the URI still lets the user share,
            // just without the picture.
            Log.e("ReferralList", "Share error: ${e.message}")
            // Fallback to simple text sharing if image fails
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            startActivity(Intent.createChooser(intent, "Invite via"))
        }
    }

    private fun loadReferrals() {
        // With no signed-in uid, nothing loads, the list stays empty and the code view keeps its
        // layout text.
        val uid = FirebaseManager.currentUid ?: return
        
        // 1. Get MY code first
        FirebaseManager.getUserRef(uid).get().addOnSuccessListener { doc ->
            val myReferralCode = doc.getString("referralCode") ?: ""
            // The code is written even when empty, and the share and copy guards then ignore it.
            tvMyCode.text = myReferralCode
            
            if (myReferralCode.isNotEmpty()) {
                // 2. Query users who used this code
                queryUsersByReferralCode(myReferralCode)
            } else {
                addEmptyView("Your referral code not found.")
            }
        }.addOnFailureListener {
            // On failure the list query never runs, so the totals and list keep their layout
            // defaults.
            Toast.makeText(this, "Failed to load profile", Toast.LENGTH_SHORT).show()
        }
    }

    private fun queryUsersByReferralCode(code: String) {
        FirebaseManager.db.collection("users")
            .whereEqualTo("referredByCode", code)
            .get()
            .addOnSuccessListener { result ->
                listContainer.removeAllViews()
                // The results are not paged, so every matching user document is counted and
                // rendered.
                val count = result.size()
                
                tvTotalReferred.text = count.toString()
                // The total is derived from the count, not read from stored data. For example, 3
                // referred users show "300".
                tvTotalEarnings.text = (count * 100).toString() // 100 coins per referral
                tvListCount.text = "$count Users"

                if (result.isEmpty) {
                    addEmptyView("No referrals found yet. Invite friends to earn!")
                } else {
                    result.documents.sortedByDescending { it.getLong("createdAt") ?: 0L }.forEach { doc ->
                        val username = doc.getString("username") ?: "User"
                        val timestamp = doc.getLong("createdAt") ?: System.currentTimeMillis()
                        val avatar = doc.getString("avatar") ?: "avatar_male_1"
                        addReferralItem(username, timestamp, avatar)
                    }
                }
            }
            .addOnFailureListener { e ->
                Log.e("ReferralList", "Error: ${e.message}")
                // Only a message is added here. The totals are not reset, and the container is not
                // cleared on this path.
                addEmptyView("Error loading list.")
            }
    }

    private fun addEmptyView(msg: String) {
        val tv = TextView(this).apply {
            text = msg
            setTextColor(resources.getColor(R.color.text_secondary, null))
            // setPadding takes raw pixels, so this spacing varies with screen density.
            setPadding(20, 100, 20, 0)
            gravity = android.view.Gravity.CENTER
            textSize = 14f
        }
        listContainer.addView(tv)
    }

    private fun addReferralItem(name: String, time: Long, avatar: String) {
        val inflater = LayoutInflater.from(this)
        // attachToRoot is false so the row gets layout params from listContainer without being
        // added twice. It is added explicitly at the end.
        val view = inflater.inflate(R.layout.item_referral, listContainer, false)

        view.findViewById<TextView>(R.id.tv_referral_name).text = name
        // The date uses the device's default locale, so month abbreviations follow the user's
        // language.
        view.findViewById<TextView>(R.id.tv_referral_date).text = 
            "Joined: " + SimpleDateFormat("dd MMM, yyyy", Locale.getDefault()).format(Date(time))
        
        // Set Avatar
        val ivIcon = view.findViewById<ImageView>(R.id.iv_referral_avatar)
        // getIdentifier returns 0 when no drawable has that name, for example for an unknown
        // avatar string. Such rows fall back to the default avatar.
        val resId = resources.getIdentifier(avatar, "drawable", packageName)
        if (resId != 0) {
            ivIcon.setImageResource(resId)
        } else {
            ivIcon.setImageResource(R.drawable.avatar_male_1)
        }

        listContainer.addView(view)
    }
}

/*
 * Renders a referral card offscreen and hands it to the system share sheet. The card layout is
 * inflated and filled with the username, code and avatar, then measured and laid out at a fixed
 * 1080×1080 and drawn into a bitmap. That bitmap is saved as a PNG under the cache directory,
 * exposed through a FileProvider content URI, and sent with an ACTION_SEND chooser. Any failure
 * while writing, building the URI or launching the chooser is caught and reported with a short
 * toast.
 */
package com.quavelix.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.quavelix.R

import java.io.File
import java.io.FileOutputStream

object ImageShareHelper {

    fun shareReferralCard(activity: Activity, username: String, referralCode: String, avatarResId: Int) {
        val context = activity.applicationContext
        
        // 1. Inflate the visual share card
        val view = LayoutInflater.from(context).inflate(R.layout.layout_share_card, null, false)
        
        // 2. Set data
        val tvUsername = view.findViewById<TextView>(R.id.tv_share_username)
        val tvCode = view.findViewById<TextView>(R.id.tv_share_code)
        val ivAvatar = view.findViewById<ImageView>(R.id.iv_share_avatar)
        
        tvUsername.text = username
        tvCode.text = referralCode
        ivAvatar.setImageResource(avatarResId)
        
        // 3. Measure and Layout (Hidden layout requires explicit sizing for Bitmap generation)
        val displayWidth = 1080
        val displayHeight = 1080
        
        // An inflated view that is never attached has no size. Without an explicit measure and
        // layout, the measured size stays 0, and both the bitmap creation and the drawing would
        // fail.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(displayHeight, View.MeasureSpec.EXACTLY)
        )
        
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        
        // 4. Create Bitmap and Draw
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        
        // 5. Save to Cache directory
        val cachePath = File(context.cacheDir, "shared_images")
        if (!cachePath.exists()) {
            cachePath.mkdirs()
        }
        
        // The file name is fixed, so each share overwrites the previous card.
        val imageFile = File(cachePath, "referral_card.png")
        try {
            val fileOutputStream = FileOutputStream(imageFile)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            fileOutputStream.flush()
            fileOutputStream.close()
            
            // 6. Create FileProvider URI (requires declaring it in Manifest)
            val contentUri = FileProvider.getUriForFile(
                context, 
                "com.quavelix.fileprovider", 
                imageFile
            )
            
            // 7. Create Share Intent
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, contentUri)
                putExtra(Intent.EXTRA_SUBJECT, "Ads To Earn - Earn Money!")
                putExtra(Intent.EXTRA_TEXT, "Join Ads To Earn and earn real money by watching ads!\n\nUse my referral code: $referralCode\n\nDownload now and start earning!")
                // The receiving app has no access to this app's cache, so the flag grants it read
                // access to the content URI for this share.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            activity.startActivity(Intent.createChooser(shareIntent, "Share Referral Card"))
            
        } catch (e: Exception) {
            // getUriForFile throws if the authority or the cache path is not configured for the
            // provider, and that case also ends up here.
            e.printStackTrace()
            Toast.makeText(activity, "Error generating Image", Toast.LENGTH_SHORT).show()
        }
    }
}

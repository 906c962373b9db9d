/*
 * Displays the image at the URI passed in EXTRA_IMAGE_URI; confirm saves it as the profile picture
 * and returns RESULT_OK, cancel returns RESULT_CANCELED, and both close the screen.
 */
package com.motorola.ptt.view.profile

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.motorola.ptt.R
import com.motorola.ptt.profile.ProfileUtils

/** Shows the picture just taken or chosen; on confirm it becomes my profile picture. */
class ImagePreviewActivity : AppCompatActivity() {

    /** The screen that asked for the preview. */
    enum class OriginClass { MandatoryProfile, Profile }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)
        val uri = Uri.parse(intent.getStringExtra("EXTRA_IMAGE_URI") ?: "")
        Glide.with(this).load(uri).into(findViewById<ImageView>(R.id.image_preview))
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // The picture is saved before the result is set, so the caller sees RESULT_OK only
            // after the save call has returned.
            ProfileUtils.saveMyProfilePicture(this, uri)
            setResult(Activity.RESULT_OK)
            finish()
        }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }
}

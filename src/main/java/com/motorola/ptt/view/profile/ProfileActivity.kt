/*
 * Shows one user's profile for the address in the intent: the contact name, the address and the
 * avatar at profile size.
 */
package com.motorola.ptt.view.profile

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.ContactUtils

/** The public profile of the PTT address in the extra "address": picture, name and address. */
class ProfileActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setTitle(R.string.profile_title)
        // Without an address there is nothing to show, so the screen finishes before filling any
        // view.
        val address = intent.getStringExtra("address") ?: return finish()
        // The same name is displayed and handed to the Profile used for loading the avatar.
        val name = ContactUtils.getContactName(this, address)
        findViewById<TextView>(R.id.profile_name).text = name
        findViewById<TextView>(R.id.profile_address).text = address
        ProfileUtils.loadImage(Profile(address, name), findViewById<ImageView>(R.id.profile_image), ProfileUtils.AvatarSize.PROFILE)
    }
}

package com.motorola.ptt.profile

import android.content.Context
import android.widget.ImageView
import com.motorola.ptt.R
import com.motorola.ptt.model.profile.Profile

object ProfileUtils {

    enum class AvatarSize { ITEM, PROFILE }

    /** How many profiles are requested at a time. */
    @JvmStatic
    fun getProfileRequestValue(): Int = 20

    @JvmStatic
    @JvmOverloads
    fun loadImage(profile: Profile?, view: ImageView, size: AvatarSize = AvatarSize.ITEM,
                  placeholder: Int = R.drawable.ic_contact_picture_holo_light, context: Context = view.context) {
        view.setImageResource(placeholder)
    }
}

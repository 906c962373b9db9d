/*
 * Hides an illustration when the window is shorter than 400 dp and shows it otherwise, so a 380 dp
 * split-screen half shows only the text.
 */
package com.motorola.ptt.util

import android.content.res.Configuration
import android.view.View
import android.widget.ImageView

object SplitScreenUtils {

    /** Below this window height (dp) an illustration leaves too little room for its text. */
    private const val MIN_HEIGHT_FOR_IMAGE_DP = 400

    fun hideImageOnSmallScreen(image: ImageView, configuration: Configuration) {
        image.visibility =
            if (configuration.screenHeightDp < MIN_HEIGHT_FOR_IMAGE_DP) View.GONE else View.VISIBLE
    }
}

package com.motorola.ptt.schedule.workday.model

import android.view.View
import androidx.annotation.DrawableRes

/**
 * One row of the workday report sheet; action runs when the row is tapped.
 */
data class ReportBottomSheetItem(
    val description: String,
    @DrawableRes val icon: Int,
    val action: (View) -> Unit
)

/*
 * Gives the question views the shared Gson of BaseActivity, read again on every access.
 */
package com.motorola.ptt.schedule.trade.form.view

import com.google.gson.Gson
import com.motorola.ptt.BaseActivity

/** The question views' JSON of answers. */
object QuestionItemView {
    val gson: Gson get() = BaseActivity.gson
}

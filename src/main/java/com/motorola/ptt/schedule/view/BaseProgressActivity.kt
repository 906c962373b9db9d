package com.motorola.ptt.schedule.view

import com.motorola.ptt.BaseActivity

/** The base of the screens that show the progress of sending something to the server. */
open class BaseProgressActivity : BaseActivity()

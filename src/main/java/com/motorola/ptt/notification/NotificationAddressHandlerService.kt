/*
 * A one-shot started service. Each start launches an activity in a new, top-cleared task and then
 * stops itself for that start id, and START_NOT_STICKY keeps it from being restarted.
 */
package com.motorola.ptt.notification

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.motorola.ptt.MainActivity
import com.motorola.ptt.util.PttUtils

/**
 * Started by a tap on an event notification: opens the conversation of the "address" extra, or the
 * main screen when the extra is absent.
 */
class NotificationAddressHandlerService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val address = intent?.getStringExtra(PttUtils.EXTRA_ADDRESS)
        // An empty address is treated like a missing one and opens the main screen. The
        // conversation activity is addressed by its class name string.
        val open = if (address.isNullOrEmpty()) Intent(this, MainActivity::class.java)
        else Intent().setClassName(this, PttUtils.CONVERSATION_ACTIVITY).putExtra(PttUtils.EXTRA_ADDRESS, address)
        startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        stopSelf(startId)
        return START_NOT_STICKY
    }
}

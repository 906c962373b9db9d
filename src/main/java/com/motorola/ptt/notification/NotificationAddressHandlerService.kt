package com.motorola.ptt.notification

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.motorola.ptt.MainActivity

/**
 * Started by a tap on an event notification: opens the app on the conversation of the "address"
 * extra (the main screen alone when the extra is absent).
 */
class NotificationAddressHandlerService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val open = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent?.getStringExtra(EXTRA_ADDRESS)?.let { open.putExtra(EXTRA_ADDRESS, it) }
        startActivity(open)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val EXTRA_ADDRESS = "address"
    }
}

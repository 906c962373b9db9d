/*
 * Shows the duration sheet over an otherwise empty screen and closes once the sheet goes away or
 * requestLocation runs, so the screen never outlives the sheet.
 */
package com.motorola.ptt.conversation.attachment.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.notification.livelocation.SharingLocationNotificationManager

/**
 * Shares this device's live location with a conversation (the extra "address"): the bottom sheet
 * asks for how long, then the share is stored as a live-location event of the conversation, handed to
 * the dispatch stack and shown in the sharing-location notice.
 */
open class ShareLocationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaving the sheet leaves the screen.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                // The callback is registered non-recursively, so only this manager's own fragments
                // count. A rotation destroys and recreates the sheet, and the
                // isChangingConfigurations check keeps the screen open through it.
                if (f is LiveLocationBottomSheetDialog && !isChangingConfigurations) finish()
            }
        }, false)
        if (savedInstanceState == null) {
            // Shown only on first creation; after recreation the fragment manager restores it.
            LiveLocationBottomSheetDialog().show(supportFragmentManager, LiveLocationBottomSheetDialog.TAG)
        }
    }

    /** Starts sharing for [durationMinutes] minutes. */
    open fun requestLocation(durationMinutes: Int) {
        val address = intent.getStringExtra("address")
        // A non-positive duration or a missing address stores and sends nothing but still closes
        // the screen; otherwise the event is stored before the dispatch call and the notification
        // refresh.
        if (durationMinutes > 0 && address != null) {
            ConversationEventDAO().addOutgoingLiveLocationEvent(this, address, durationMinutes)
            MainApp.getInstance().ipDispatch.shareLiveLocation(address, durationMinutes)
            SharingLocationNotificationManager.updateNotification()
        }
        finish()
    }
}

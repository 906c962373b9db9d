/*
 * Ties the shared dispatch stack, MainApp's ipDispatch, to the rest of the app for the service's
 * lifetime. onCreate sets the XmppRil floor listener, registers the PTT and headset-plug
 * receivers, activates a media session, starts tracking and registers two main-looper handlers
 * with the stack; onDestroy undoes each of these. Stack callbacks arrive as messages holding an
 * AsyncResult: incoming events are stored and noticed, tracking requests go to
 * TrackLocationManager.
 */
package com.motorola.ptt

import android.app.Notification
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.session.MediaSession
import android.os.Binder
import android.os.IBinder
import android.view.KeyEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.FusedLocationProviderClient
import android.os.Handler
import android.os.Looper
import com.motorola.ptt.callmanager.PttHeadphoneStateManager
import com.motorola.ptt.conversation.ConversationEvent
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.frameworks.os.AsyncResult
import com.motorola.ptt.notification.event.EventNotificationManager
import com.motorola.ptt.notification.livelocation.SharingLocationNotificationManager
import com.motorola.ptt.notification.service.ServiceNotificationManager
import com.motorola.ptt.stubs.DeviceLocation
import com.motorola.ptt.tracklocation.TrackLocationManager
import com.motorola.ptt.tracklocation.TrackLocationManager.RequestAnswer
import com.motorola.ptt.tracklocation.TrackLocationManager.RequestStatus

/**
 * The app's main service: it keeps the PTT stack running while the app is in the background (in
 * the foreground once the service notification promotes it) and hands its binder to MainApp. It
 * turns the local PTT down/up broadcasts into floor requests and releases, and the headset's
 * button and plug into the headset PTT key (PttHeadphoneStateManager).
 */
class PttService : Service() {

    private val binder = PttServiceBinder()

    // The device's location: Play services' fused provider is out of reach on this host, so its stand-in gives it.
    private val fusedLocationProviderClient: FusedLocationProviderClient
        get() = DeviceLocation.client

    // The status notice follows the dispatch stack's service state.
    private val serviceStateHandler = Handler(Looper.getMainLooper()) {
        // Every service-state message just refreshes the notice, whatever it carries; true marks
        // it handled.
        ServiceNotificationManager.updateNotification()
        true
    }

    // What the network delivers: an event is stored as new and noticed; the company's tracking request asks
    // for consent, and its stop ends the tracking, resets the answer and clears the request's notice.
    private val incomingHandler = Handler(Looper.getMainLooper()) { msg ->
        when (val received = (msg.obj as AsyncResult).result) {
            is Dispatch.IncomingEvent -> {
                // Every message's obj must be an AsyncResult, as the cast throws otherwise.
                // MESSAGE is Media with the TextOnly ordinal, ALERT is Alert with 0, and any other
                // kind is a Call, Crowd when a crowd is set, else Private; a MISSED_CALL from a
                // crowd is stored as a Call with the Crowd ordinal and the missed flag set.
                val (type, subtype) = when (received.kind) {
                    Dispatch.IncomingEvent.Kind.MESSAGE ->
                        ConversationEvent.EventType.Media to ConversationEvent.EventMediaSubtype.TextOnly.ordinal
                    Dispatch.IncomingEvent.Kind.ALERT -> ConversationEvent.EventType.Alert to 0
                    else -> ConversationEvent.EventType.Call to (if (received.crowd != null)
                        ConversationEvent.EventCallSubtype.Crowd else ConversationEvent.EventCallSubtype.Private).ordinal
                }
                // The missed flag is true only for MISSED_CALL; the text is passed as it comes for
                // every kind.
                ConversationEventDAO().addIncomingEvent(this, received.address, received.crowd, type, subtype,
                    received.kind == Dispatch.IncomingEvent.Kind.MISSED_CALL, received.text)
                EventNotificationManager.updateNotification()
            }
            is Dispatch.TrackLocationRequest -> if (received.stop) {
                TrackLocationManager.updateTrackingStatus(RequestStatus.NOT_TRACKING, RequestAnswer.NOT_REQUESTED, true)
                SharingLocationNotificationManager.clearDismissibleNotification()
            } else {
                // The requested frequency is applied before the status turns to TRACKING with a
                // PENDING answer, and the notice comes last.
                TrackLocationManager.updateFrequency(application, received.frequency, fusedLocationProviderClient)
                TrackLocationManager.updateTrackingStatus(RequestStatus.TRACKING, RequestAnswer.PENDING)
                TrackLocationManager.showTrackLocationNotification()
            }
        }
        // true marks every message handled, including results of neither type, which are dropped.
        true
    }

    inner class PttServiceBinder : Binder() {

        fun isInService(technology: Dispatch.Technology): Boolean =
            MainApp.getInstance().ipDispatch.isInService(technology)

        fun setMainServiceToFg(id: Int, notification: Notification) {
            OLog.d(TAG, "setMainServiceToFg")
            // The caller picks the id and notification, so later posts under that id update the
            // same foreground notice.
            startForeground(id, notification)
        }

        fun setMainServiceToBg() {
            OLog.d(TAG, "setMainServiceToBg")
            // false keeps the notification showing while the service leaves the foreground.
            stopForeground(false)
        }

        val trackLocationFusedLocationProviderClient: FusedLocationProviderClient
            get() = fusedLocationProviderClient

        // A private call to an employee, through the dispatch stack
        fun dialPrivate(address: String, fullDuplex: Boolean): Boolean =
            MainApp.getInstance().ipDispatch.dialPrivate(address, fullDuplex)
    }

    /**
     * Looked up on every access, not cached; ipDispatch has to be an IdenDispatchPhone whose
     * OMICRON interface is an XmppRil, or a cast throws ClassCastException.
     */
    private val xmppRil: XmppRil
        get() = (MainApp.getInstance().ipDispatch as IdenDispatchPhone)
            .getDispatchCommandsInterface(Dispatch.Technology.OMICRON) as XmppRil

    private val pttKeyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any action but ACTION_PTT_DOWN releases the floor; the filter admits only DOWN and
            // UP, so in practice UP releases.
            if (intent.action == ACTION_PTT_DOWN) xmppRil.requestFloor() else xmppRil.releaseFloor()
        }
    }

    private val headsetPlugReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // state 1 is plugged; 0, or a missing extra that reads 0, is unplugged.
            PttHeadphoneStateManager.updateHeadphoneState(
                if (intent.getIntExtra("state", 0) == 1) PttHeadphoneStateManager.PttHeadphoneState.PLUGGED
                else PttHeadphoneStateManager.PttHeadphoneState.UNPLUGGED)
        }
    }

    private lateinit var mediaSession: MediaSession

    override fun onCreate() {
        super.onCreate()
        // Floor held maps to TALKING and released to STANDARD; onDestroy sets the listener back to
        // null.
        xmppRil.floorListener = { held ->
            PttHeadphoneStateManager.updateFloorState(
                if (held) PttHeadphoneStateManager.FloorState.TALKING else PttHeadphoneStateManager.FloorState.STANDARD)
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(pttKeyReceiver,
            IntentFilter(ACTION_PTT_DOWN).apply { addAction(ACTION_PTT_UP) })
        // ACTION_HEADSET_PLUG is sticky, so the receiver also gets the current plug state right
        // after registering.
        registerReceiver(headsetPlugReceiver, IntentFilter(AudioManager.ACTION_HEADSET_PLUG))
        mediaSession = MediaSession(this, TAG).apply {
            setCallback(object : MediaSession.Callback() {
                override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                    val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    // Only a HEADSETHOOK press goes to the headset handler, whose return says
                    // whether it was consumed; key ups, other keys and a missing event go to the
                    // default handling.
                    return if (event?.keyCode == KeyEvent.KEYCODE_HEADSETHOOK && event.action == KeyEvent.ACTION_DOWN) {
                        PttHeadphoneStateManager.onHeadphoneButtonPressed(event)
                    } else {
                        super.onMediaButtonEvent(mediaButtonIntent)
                    }
                }
            })
            isActive = true
        }
        TrackLocationManager.startTrackLocationManager(application, fusedLocationProviderClient)
        MainApp.getInstance().ipDispatch.registerForDispatchServiceStateChanged(serviceStateHandler, 0, null)
        MainApp.getInstance().ipDispatch.registerForIncomingEvents(incomingHandler, 0, null)
    }

    override fun onDestroy() {
        // Undoes each step of onCreate, then marks tracking disabled and clears the notice before
        // super.
        mediaSession.release()
        unregisterReceiver(headsetPlugReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pttKeyReceiver)
        xmppRil.floorListener = null
        MainApp.getInstance().ipDispatch.unregisterForDispatchServiceStateChanged(serviceStateHandler)
        MainApp.getInstance().ipDispatch.unregisterForIncomingEvents(incomingHandler)
        TrackLocationManager.setServiceStatusEnabled(this, false)
        ServiceNotificationManager.clearNotification()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        OLog.d(TAG, "onStartCommand")
        // START_STICKY has the system recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    companion object {
        private const val TAG = "PttService"
        /**
         * Senders must broadcast these through LocalBroadcastManager, the only way pttKeyReceiver
         * is registered.
         */
        const val ACTION_PTT_DOWN = "com.motorola.ptt.ACTION_PTT_DOWN"
        const val ACTION_PTT_UP = "com.motorola.ptt.ACTION_PTT_UP"
    }
}

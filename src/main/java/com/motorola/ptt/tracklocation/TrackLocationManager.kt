/*
 * Keeps one process-wide live-location tracker: it restores the saved answer, status and report
 * frequency from default shared preferences, keeps the newest fused location in memory and reports
 * it to TrackLocationDataService on a repeating Handler loop. Reporting runs only while the answer
 * is ACCEPTED, the data service is enabled and the status is TRACKING. Changes to the answer or
 * status go through applyTrackingState into setServiceStatusEnabled, which either restarts the
 * updates and the loop or hands off to unregisterFusedLocation. startTrackLocationManager must run
 * first, because the lateinit fields are set there.
 */
package com.motorola.ptt.tracklocation

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.livelocation.SharingLocationNotificationManager
import java.lang.ref.WeakReference

object TrackLocationManager {

    private val TAG = TrackLocationManager::class.java.simpleName

    // Status handler
    private var currentTrackLocationStatusResponse = RequestAnswer.NOT_REQUESTED
    /**
     * Both status fields are defaults only until startTrackLocationManager reads the saved values.
     */
    private var currentTrackLocationStatus = RequestStatus.NOT_TRACKING
    /**
     * Set only in startTrackLocationManager; isTracking, setServiceStatusEnabled and
     * unregisterFusedLocation read it without an isInitialized check, so they need that start call
     * first.
     */
    private lateinit var trackLocationDataService: TrackLocationDataService
    // Location
    private var frequencyInMilliseconds: Long = 5000L
    /**
     * The no-argument Handler binds to the Looper of the thread that first touches this object,
     * and the report loop runs on that thread.
     */
    private val trackLocationHandler = Handler()
    private lateinit var locationManager: LocationManager
    /**
     * Written by locationCallback and set to null by the loop when both the GPS and network
     * providers are off; a null value makes the loop request updates again.
     */
    private var latestLocation: LatLng? = null
    private var locationRequest: LocationRequest? = null

    // Set once the manager has been started with the feature on
    private var isReady = false

    //Shared Preferences
    private var sharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())

    // Weak Reference
    private lateinit var contextWeakReference: WeakReference<Context>

    /**
     * The Boolean is what gets saved under preference_track_location_status.
     */
    enum class RequestStatus(val value: Boolean) {
        TRACKING(true), NOT_TRACKING(false),
    }

    /**
     * The Int is what gets saved under preference_track_location_response and what
     * startTrackLocationManager matches to read it back.
     */
    enum class RequestAnswer(val value: Int) {
        NOT_REQUESTED(0),
        PENDING(1),
        DENIED(2),
        ACCEPTED(3)
    }

    /**
     * Loads state from preferences every time, but sets isReady and applies the frequency only
     * when the feature is on. updateFrequency calls back here only while isReady is false, so the
     * two calls stop after one round trip.
     */
    fun startTrackLocationManager(
        application: Application,
        fusedLocationProviderClient: FusedLocationProviderClient
    ) {
        trackLocationDataService = TrackLocationDataService(application)
        // Stored in seconds; the default 5 becomes 5000 ms in updateFrequency.
        val trackLocationFrequencyPreference =
            sharedPreferences.getLong("preference_track_location_frequency", 5)
        // Looks up the saved Int by value: for example, 3 gives ACCEPTED, and an unknown 7 gives
        // null, which becomes NOT_REQUESTED.
        val requestAnswer: RequestAnswer? =
            RequestAnswer.values().associateBy { it.value }[sharedPreferences.getInt(
                "preference_track_location_response",
                RequestAnswer.NOT_REQUESTED.value
            )]
        currentTrackLocationStatusResponse = requestAnswer ?: RequestAnswer.NOT_REQUESTED
        currentTrackLocationStatus = if (sharedPreferences.getBoolean(
                "preference_track_location_status",
                false
            )
        ) RequestStatus.TRACKING else RequestStatus.NOT_TRACKING
        // Held weakly so the loop does not keep the Application alive; the loop skips its report
        // once this is cleared.
        contextWeakReference = WeakReference(application)
        locationManager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (MainApp.isTrackLocationFeatureOn()) {
            OLog.v(TAG, "Saved SharedPreference frequency with value: $trackLocationFrequencyPreference")
            isReady = true
            updateFrequency(application, trackLocationFrequencyPreference, fusedLocationProviderClient)
        }
    }

    /**
     * Converts seconds to milliseconds (10 becomes 10000), saves the seconds value and, while
     * tracking, restarts the updates and the loop so that the first report comes one full period
     * later. Before the manager is ready, the argument is ignored and the saved frequency is used
     * instead.
     */
    fun updateFrequency(
        application: Application,
        frequencyInSeconds: Long,
        fusedLocationProviderClient: FusedLocationProviderClient
    ) {
        if (!isReady) startTrackLocationManager(application, fusedLocationProviderClient) else {
            frequencyInMilliseconds = frequencyInSeconds * 1000
            sharedPreferences.edit().putLong(
                "preference_track_location_frequency", frequencyInSeconds
            ).apply()
            OLog.v(TAG, "Updated frequency with value: $frequencyInSeconds seconds")
            if (isTracking()) {
                // Removes the earlier request so the new one uses the new interval.
                fusedLocationProviderClient.removeLocationUpdates(locationCallback)
                startLocationUpdates(application, fusedLocationProviderClient)
                trackLocationHandler.apply {
                    // Removing before posting keeps at most one pending run of the loop.
                    removeCallbacks(trackLiveLocationRequestRunnable)
                    postDelayed(trackLiveLocationRequestRunnable, frequencyInMilliseconds)
                }
            }
        }
    }

    /**
     * This single instance is passed to every request and removal, so each removeLocationUpdates
     * call matches the registered listener. Only the coordinates of the last location are kept.
     */
    private var locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            latestLocation = LatLng(
                locationResult.lastLocation!!.latitude,
                locationResult.lastLocation!!.longitude
            )
        }
    }

    /**
     * Requires fine location permission; without it, this returns before changing the flag, the
     * request or the notification. The interval and the fastest interval both equal the current
     * frequency.
     */
    private fun startLocationUpdates(
        context: Context,
        fusedLocationClient: FusedLocationProviderClient
    ) {
        // Updates are only requested with fine location permission
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            OLog.v(TAG, "Application does not have fine location permissions")
            return
        }
        locationRequest = LocationRequest().apply {
            interval = frequencyInMilliseconds
            fastestInterval = frequencyInMilliseconds
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        // Marks updates as requested; unregisterFusedLocation and the loop's re-request path set
        // it back to false.
        sharedPreferences.edit()
            .putBoolean(
                "preference_location_track_enabled",
                true
            )
            .apply()
        // Results are delivered on the main Looper, so locationCallback writes latestLocation on
        // the main thread.
        fusedLocationClient.requestLocationUpdates(
            locationRequest!!,
            locationCallback,
            Looper.getMainLooper()
        )
        SharingLocationNotificationManager.updateNotification()
        OLog.v(TAG, "Location Updates requested")
    }

    /**
     * Reports NOT_REQUESTED as PENDING, and sends nothing before the data service exists.
     */
    private fun sendRequestResponse() {
        if (this::trackLocationDataService.isInitialized)
            trackLocationDataService.sendPermissionResponse(
                if (currentTrackLocationStatusResponse == RequestAnswer.NOT_REQUESTED) RequestAnswer.PENDING.name else currentTrackLocationStatusResponse.name,
                MainApp.getInstance().ipDispatch.dispatchId
            )
    }

    /**
     * Stores and saves the answer, sends it, and then starts or stops tracking to match it.
     */
    fun sendRequestResponse(requestAnswer: RequestAnswer) {
        currentTrackLocationStatusResponse = requestAnswer
        sharedPreferences.edit().putInt(
            "preference_track_location_response",
            requestAnswer.value
        ).apply()
        sendRequestResponse()
        applyTrackingState()
    }

    /** Starts or stops the location updates and the report loop as the answer and status now allow. */
    private fun applyTrackingState() {
        // Passes the current enabled flag back in so that setServiceStatusEnabled checks the
        // answer and status again.
        if (this::trackLocationDataService.isInitialized)
            setServiceStatusEnabled(MainApp.getInstance(), trackLocationDataService.isServiceEnabled)
    }

    /**
     * Any answer other than ACCEPTED, including DENIED, is changed to PENDING and saved before the
     * notification is created.
     */
    fun showTrackLocationNotification() {
        if (currentTrackLocationStatusResponse != RequestAnswer.ACCEPTED) {
            currentTrackLocationStatusResponse = RequestAnswer.PENDING
            sharedPreferences.edit().putInt(
                "preference_track_location_response",
                currentTrackLocationStatusResponse.value
            ).apply()
            SharingLocationNotificationManager.createNotification()
        }
    }

    /**
     * Sends one location report per run. It reschedules itself only while tracking, so any other
     * answer or status stops the loop after the current run.
     */
    private val trackLiveLocationRequestRunnable: Runnable = object : Runnable {
        // Each run reports once and then reschedules itself only if isTracking still holds; with
        // any other state the loop ends after this run.
        override fun run() {
            // True if either the GPS or the network provider is on.
            val isGPSEnabled: Boolean =
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
                    LocationManager.NETWORK_PROVIDER
                )
            if (latestLocation != null && !isGPSEnabled) {
                latestLocation = null
            }

            // Services
            val mainApp = MainApp.getInstance()
            // May be null when no service binder exists; the report is still sent, but updates are
            // not requested again.
            val fusedLocationProviderClient =
                mainApp?.mainServiceBinder?.trackLocationFusedLocationProviderClient
            val context: Context? = contextWeakReference.get()

            // If the Application reference is gone, no report is sent, but the loop still
            // reschedules.
            if (context != null) {
                // Fine or coarse permission counts here, but startLocationUpdates needs fine
                // permission, so with coarse only the request below returns early.
                val hasLocationPermission =
                    (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED)

                // Send location
                trackLocationDataService.sendLocation(
                    latestLocation,
                    hasLocationPermission,
                    isGPSEnabled
                )

                // Remove old listeners and register new ones when the location gets null
                if (fusedLocationProviderClient != null && latestLocation == null && hasLocationPermission) {
                    // Clears the flag first; startLocationUpdates sets it back to true only if the
                    // request is made.
                    val sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
                    sharedPreferences.edit().putBoolean(
                        "preference_location_track_enabled",
                        false
                    ).apply()
                    fusedLocationProviderClient.removeLocationUpdates(locationCallback)
                    startLocationUpdates(context, fusedLocationProviderClient)
                }
            }

            // Repeat Task
            if(isTracking()) trackLocationHandler.postDelayed(
                this,
                frequencyInMilliseconds
            )
        }
    }

    /**
     * Saves the enabled flag first, because isTracking reads it. Nothing else happens without a
     * service binder. Updates and the loop restart only when the flag is enabled, the answer is
     * ACCEPTED and the status is TRACKING; every other case unregisters.
     */
    fun setServiceStatusEnabled(
        context: Context,
        enabled: Boolean
    ) {
        trackLocationDataService.isServiceEnabled = enabled
        if (MainApp.getInstance().mainServiceBinder != null) {
            val trackLocationFusedLocationProviderClient =
                MainApp.getInstance().mainServiceBinder.trackLocationFusedLocationProviderClient
            if (enabled && currentTrackLocationStatusResponse == RequestAnswer.ACCEPTED && currentTrackLocationStatus == RequestStatus.TRACKING) {
                trackLocationFusedLocationProviderClient.removeLocationUpdates(locationCallback)
                startLocationUpdates(context, trackLocationFusedLocationProviderClient)
                trackLocationHandler.removeCallbacks(trackLiveLocationRequestRunnable)
                trackLocationHandler.postDelayed(
                    trackLiveLocationRequestRunnable,
                    frequencyInMilliseconds
                )
            } else {
                unregisterFusedLocation(context, trackLocationFusedLocationProviderClient)
            }
        }
    }


     /**
      * The fixed notification is updated only when conversations still have active live locations
      * and the service is enabled; otherwise it is cleared. Afterwards, the flag is cleared, the
      * pending loop run is removed and the updates stop.
      */
     fun unregisterFusedLocation(
        context: Context,
        fusedLocationClient: FusedLocationProviderClient
    ) {
        if (ConversationEventDAO().haveActiveLiveLocations(context)) {
            if (trackLocationDataService.isServiceEnabled) SharingLocationNotificationManager.updateNotification() else SharingLocationNotificationManager.clearFixedNotification()
        } else {
            SharingLocationNotificationManager.clearFixedNotification()
        }
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        sharedPreferences.edit()
            .putBoolean(
                "preference_location_track_enabled",
                false
            )
            .apply()
        trackLocationHandler.removeCallbacks(trackLiveLocationRequestRunnable)
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * All three conditions must hold; this reads trackLocationDataService, so it needs
     * startTrackLocationManager first.
     */
    fun isTracking() : Boolean {
        return currentTrackLocationStatusResponse == RequestAnswer.ACCEPTED && trackLocationDataService.isServiceEnabled && currentTrackLocationStatus == RequestStatus.TRACKING
    }

    fun isPending() : Boolean {
        return currentTrackLocationStatusResponse == RequestAnswer.PENDING
    }

    /**
     * Saves the status, but saves the answer only as a reset. For example, (NOT_TRACKING,
     * ACCEPTED, true) saves NOT_REQUESTED while memory keeps ACCEPTED until the next start reloads
     * it.
     */
    fun updateTrackingStatus(
        status: RequestStatus,
        statusResponse: RequestAnswer,
        resetPermission: Boolean = false
    ) {
        sharedPreferences.edit().putBoolean(
            "preference_track_location_status",
            status.value
        ).apply()
        if(status == RequestStatus.NOT_TRACKING && resetPermission) sharedPreferences.edit().putInt(
            "preference_track_location_response",
            RequestAnswer.NOT_REQUESTED.value
        ).apply()
        currentTrackLocationStatusResponse = statusResponse
        currentTrackLocationStatus = status
        applyTrackingState()
    }

    /**
     * Falls back to the generic company name resource when no name is saved.
     */
    fun getCompanyName(context: Context) : String {
        return sharedPreferences.getString("preference_company_name", context.getString(R.string.generic_company_name) )!!
    }

    /**
     * Resets memory and preferences only; it does not remove updates or the pending loop run,
     * which will not reschedule because isTracking is now false.
     */
    fun clearTrackLocationStatus(context: Context) {
        currentTrackLocationStatusResponse = RequestAnswer.NOT_REQUESTED
        currentTrackLocationStatus = RequestStatus.NOT_TRACKING
        val trackSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        trackSharedPreferences.edit().putBoolean(
            "preference_track_location_status",
            RequestStatus.NOT_TRACKING.value
        ).apply()
        trackSharedPreferences.edit().putInt(
            "preference_track_location_response",
            RequestAnswer.NOT_REQUESTED.value
        ).apply()
    }
}

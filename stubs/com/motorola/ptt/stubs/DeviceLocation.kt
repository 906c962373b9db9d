/*
 * Stand-in for the device's location as Google Play services' fused location provider gives it
 * (FusedLocationProviderClient needs the Play services app, which this host lacks). The client keeps
 * the callbacks registered with requestLocationUpdates and delivers to them, on their looper, each
 * location it is fed (feed); removeLocationUpdates drops a callback. Its other members answer a
 * completed task without a result.
 */
package com.motorola.ptt.stubs

import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy

object DeviceLocation {

    private val callbacks = LinkedHashMap<LocationCallback, Looper>()

    val client: FusedLocationProviderClient = Proxy.newProxyInstance(
        FusedLocationProviderClient::class.java.classLoader,
        arrayOf(FusedLocationProviderClient::class.java)
    ) { proxy, method, args ->
        synchronized(callbacks) {
            when {
                // The LocationRequest in args[0] is ignored, so a callback gets only the fixes
                // passed to feed. The fused provider instead sends fixes on its own at the
                // request's interval and priority until removeLocationUpdates.
                method.name == "requestLocationUpdates" && args[1] is LocationCallback ->
                    callbacks[args[1] as LocationCallback] = args[2] as? Looper ?: Looper.getMainLooper()
                method.name == "removeLocationUpdates" -> callbacks.remove(args[0])
                else -> {}
            }
        }
        when (method.name) {
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "DeviceLocation.client"
            else -> if (method.returnType == Task::class.java) Tasks.forResult(null) else null
        }
    } as FusedLocationProviderClient

    /** Whether some callback is registered for updates. */
    val isRequested: Boolean get() = synchronized(callbacks) { callbacks.isNotEmpty() }

    /** Delivers a fix at [latitude], [longitude] to every registered callback. */
    fun feed(latitude: Double, longitude: Double) {
        val location = Location("fused").apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        }
        synchronized(callbacks) { callbacks.toList() }.forEach { (callback, looper) ->
            Handler(looper).post { callback.onLocationResult(LocationResult.create(listOf(location))) }
        }
    }
}

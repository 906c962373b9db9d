/*
 * Answers connectivity questions for the app: which network of a given legacy type exists, whether
 * the active network uses a given transport, and what type the active network is. It also reports
 * whether an HTTP probe succeeds. Each check queries ConnectivityManager afresh, using the
 * NetworkCapabilities path on API 23 and newer and the deprecated NetworkInfo path on older
 * releases. The typed isNetworkConnected(context, type) also requires the untyped one.
 * isInternetConnected combines the app's own network flag with the blocking HTTP probe.
 */
package com.motorola.ptt.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.provider.Settings

import com.motorola.ptt.MainApp
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.OLog

import java.net.HttpURLConnection
import java.net.URL

object NetworkUtils {

    private const val TEST_VALUE_PROPERTY = "Test"
    private const val USER_KEY_PROPERTY = "User-Agent"
    private const val CONNECTION_KEY_PROPERTY = "Connection"
    private const val CLOSE_VALUE_PROPERTY = "close"
    /**
     * Connect timeout in milliseconds for the probe in hasInternetConnection.
     */
    private const val TIMEOUT = 1000
    /**
     * Sentinel returned by getActiveNetworkType when there is no active network or no recognised
     * transport.
     */
    private const val TYPE_NONE = -1

    /**
     * Returns the first network whose legacy type matches networkInfoType, or null when none does;
     * on API 23+ the order is that of allNetworks.
     */
    @JvmStatic
    fun getNetworkInfo(context: Context, networkInfoType: Int): NetworkInfo? {

        var networkInfo: NetworkInfo? = null

        val mConnectivityManager = context.getSystemService(
                Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (network in mConnectivityManager.allNetworks) {
                val info = mConnectivityManager.getNetworkInfo(network)
                if (info != null &&
                        info.type == networkInfoType) {
                    networkInfo = info
                    break
                }
            }
        } else {
            networkInfo = mConnectivityManager.getNetworkInfo(networkInfoType)
        }
        return networkInfo
    }

    /**
     * Both parts must hold: the active network carries the transport mapped from networkType, and
     * isNetworkConnected(context) sees Wi-Fi, cellular or Ethernet. Example: active Wi-Fi with
     * networkType TYPE_MOBILE maps to TRANSPORT_CELLULAR, which Wi-Fi lacks, so the result is
     * false.
     */
    @JvmStatic
    fun isNetworkConnected(context: Context, networkType: Int): Boolean {
        var rc = false
        val mConnectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities: NetworkCapabilities?
            val networkTransport = getNetworkCapability(networkType)
            // No active network or no capabilities means not connected.
            val currentNetwork: Network = mConnectivityManager.activeNetwork ?: return false
            networkCapabilities = mConnectivityManager.getNetworkCapabilities(currentNetwork)
            if (networkCapabilities == null) {
                return false
            }
            rc = networkCapabilities.hasTransport(networkTransport)
        } else {
            val activeNetworkInfo = mConnectivityManager.activeNetworkInfo
            if (activeNetworkInfo != null &&
                    activeNetworkInfo.type == networkType) {
                rc = true
            }
        }
        return isNetworkConnected(context) && rc
    }

    @JvmStatic
    fun getActiveNetworkInfo(context: Context): NetworkInfo? {
        val mConnectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return mConnectivityManager.activeNetworkInfo
    }

    /**
     * On API 23+ networks whose NetworkInfo is null are dropped, so the array can be shorter than
     * allNetworks, or empty.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getAllNetworkInfo(context: Context): Array<NetworkInfo> {
        val mConnectivityManager = context.getSystemService(
                Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkInfoList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<NetworkInfo>().apply {
                for (network in mConnectivityManager.allNetworks) {
                    mConnectivityManager.getNetworkInfo(network)?.let(::add)
                }
            }.toTypedArray()
        } else {
            mConnectivityManager.allNetworkInfo
        }
        return networkInfoList
    }

    /**
     * Maps the active network's transports back to legacy ConnectivityManager types.
     */
    @JvmStatic
    fun getActiveNetworkType(context: Context): Int {
        var activeNetworkType = TYPE_NONE
        return if (getActiveNetworkInfo(context) != null) {

            val mConnectivityManager = context.getSystemService(
                    Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val expectedNetwork: Network = mConnectivityManager.activeNetwork
                        ?: return TYPE_NONE
                // apply returns its receiver, so the trailing elvis return fires only when
                // getNetworkCapabilities gives null.
                mConnectivityManager.getNetworkCapabilities(expectedNetwork)?.apply {
                    // Checks run in order, so a network reporting both Wi-Fi and cellular is
                    // reported as TYPE_WIFI; a network with none of the three keeps TYPE_NONE.
                    when {
                        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> activeNetworkType =
                            ConnectivityManager.TYPE_WIFI
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> activeNetworkType =
                            ConnectivityManager.TYPE_MOBILE
                        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> activeNetworkType =
                            ConnectivityManager.TYPE_ETHERNET
                    }
                } ?: return TYPE_NONE
            } else {
                activeNetworkType = mConnectivityManager.activeNetworkInfo?.type ?: TYPE_NONE
            }
            activeNetworkType
        } else {
            TYPE_NONE
        }
    }

    /**
     * True only when the active network uses Wi-Fi, cellular or Ethernet; any other transport, or
     * no active network, gives false. It does not test whether the network actually reaches the
     * internet.
     */
    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        var rc = false
        val mConnectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val currentNetwork: Network = mConnectivityManager.activeNetwork
                ?: return false
            val networkCapabilities: NetworkCapabilities =
                    mConnectivityManager.getNetworkCapabilities(currentNetwork)
                            ?: return false
            when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    rc = true
                }
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    rc = true
                }
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                    rc = true
                }
            }
        } else {

            val activeNetworkInfo = mConnectivityManager.activeNetworkInfo
            val networkConnectivityType = activeNetworkInfo?.type

            // On older releases the same three legacy types count as connected.
            if ((networkConnectivityType != null) && ((networkConnectivityType
                            == ConnectivityManager.TYPE_WIFI) || (networkConnectivityType
                            == ConnectivityManager.TYPE_MOBILE) || (networkConnectivityType
                            == ConnectivityManager.TYPE_ETHERNET))) {
                rc = true
            }
        }
        return rc
    }

    /**
     * Reads the global airplane-mode setting, treating a missing value as off.
     */
    fun isAirplaneModeOn(context: Context): Boolean {
        return Settings.Global.getInt(context.contentResolver,
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0
    }

    /**
     * Blocks the calling thread while opening the test URL and returns true only for HTTP 200. Any
     * exception, including a connect timeout, yields false, and both outcomes are reported to
     * analytics.
     */
    fun hasInternetConnection(): Boolean {
        var rc: Boolean
        try {
            val connection = URL(MainApp.getTestConnectionUrl()).openConnection() as HttpURLConnection
            connection.setRequestProperty(USER_KEY_PROPERTY, TEST_VALUE_PROPERTY)
            // Connection: close asks the server not to keep the socket alive after the probe.
            connection.setRequestProperty(CONNECTION_KEY_PROPERTY, CLOSE_VALUE_PROPERTY)
            connection.connectTimeout = TIMEOUT
            connection.connect()

            rc = connection.responseCode == HttpURLConnection.HTTP_OK
            AnalyticsWrapper.logPingHasInternetConnection(
                    rc, connection.responseCode)
        } catch (e: Exception) {
            rc = false
            AnalyticsWrapper.logPingHasInternetConnection(rc, exception = e)
            OLog.e("KotlinUtils", "Couldn't connect: $e")
        }
        return rc
    }

    @JvmStatic
    fun isInternetConnected(): Boolean {
        // && short-circuits, so the HTTP probe is skipped when the app already reports no network.
        return MainApp.getInstance().isNetworkAvailable && hasInternetConnection()
    }

    /**
     * Unknown types map to -1, which matches none of the three transports.
     */
    private fun getNetworkCapability(networkType: Int): Int {
        return when (networkType) {
            ConnectivityManager.TYPE_MOBILE -> NetworkCapabilities.TRANSPORT_CELLULAR
            ConnectivityManager.TYPE_WIFI -> NetworkCapabilities.TRANSPORT_WIFI
            ConnectivityManager.TYPE_ETHERNET -> NetworkCapabilities.TRANSPORT_ETHERNET
            else -> -1
        }
    }
}

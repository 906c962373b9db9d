/*
 * Shows a screen where the user answers a location tracking request, sending DENIED at once or
 * ACCEPTED only after the allow checks pass, then closing. The allow path checks for mock
 * location, then for fine and (on Android 10+) background location permission, then that a GPS or
 * network provider is on. The permission result re-enters that check with requesting turned off,
 * or lists permanently refused permissions in a dialog. A preference listener registered in
 * onCreate and removed in onDestroy stops the buttons reacting once the stored response is reset.
 */
package com.motorola.ptt.tracklocation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceManager
import com.airbnb.lottie.LottieDrawable
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.EulaDialog
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.tracklocation.TrackLocationManager.RequestAnswer
import kotlinx.android.synthetic.main.activity_track_location_details.*

class TrackLocationDetailsActivity : BaseActivity() {

  companion object {
    /**
     * Request code that onRequestPermissionsResult matches to route the result of this screen's
     * location request.
     */
    private const val RC_LOCATION_PERMISSION = 0
  }

  // Once the request is reset to "not requested", the answer buttons stop reacting.
  private val onSharedPreferenceChangeListener =
    OnSharedPreferenceChangeListener { sharedPreference, key ->
      if (key == "preference_track_location_response" &&
        sharedPreference.getInt(
          "preference_track_location_response", -1
        ) == RequestAnswer.NOT_REQUESTED.value
      ) {
        btn_allow_track_location.isClickable = false
        btn_deny_track_location.isClickable = false
      }
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_track_location_details)

    setSupportActionBar(tool_bar)
    supportActionBar?.apply {
      setDisplayHomeAsUpEnabled(true)
      title = getString(R.string.title_track_location_dialog)
    }

    // The listener is kept in a field because shared preferences do not hold a strong reference to
    // registered listeners; onDestroy unregisters it.
    PreferenceManager.getDefaultSharedPreferences(this)
      .registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)

    val context = MainApp.getInstance()
    // Falls back to the generic company name string when the preference has never been stored.
    val companyName = PreferenceManager.getDefaultSharedPreferences(context)
      .getString("preference_company_name", context.getString(R.string.generic_company_name))

    // The company name is passed twice, followed by the app name, as format arguments to the
    // details text.
    text_view_track_location_details.text = getString(
      R.string.track_location_details, companyName, companyName,
      getString(R.string.app_name)
    )
    text_view_track_location_details_reminder.text =
      getString(R.string.track_location_details_reminder, getString(R.string.app_name))
    text_view_terms_and_conditions.setOnClickListener {
      EulaDialog().show(supportFragmentManager, null)
    }

    btn_allow_track_location.setOnClickListener {
      // Allow sends no answer here; ACCEPTED goes out only after every check in
      // checkAllowConditions passes.
      checkAllowConditions()
    }
    btn_deny_track_location.setOnClickListener {
      // Deny answers immediately, with no permission or provider checks.
      TrackLocationManager.sendRequestResponse(RequestAnswer.DENIED)
      finish()
    }

    animation_track_location.setAnimation("mapview_alert_animation.json")
    animation_track_location.playAnimation()
    animation_track_location.repeatCount = LottieDrawable.INFINITE
  }

  private fun checkAllowConditions(
    shouldRequestPermission: Boolean = true
  ) {
    // With mock location in use, the method stops here: nothing is requested or sent and the
    // screen stays open.
    if (MainApp.isUsingMockLocation()) {
      showMockLocationDialog()
    } else {
      val locationPermissions = mutableListOf<String>()
      locationPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
      // Background location is a separate permission from Android 10 on. For example, on Android
      // 10 with fine location granted and background not, the array holds only the background
      // permission.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        locationPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
      }
      val locationPermissionsToRequest =
        locationPermissions.filter {
          ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
      if (locationPermissionsToRequest.isEmpty()) {
        // If no provider is on, the settings dialog is shown instead and no answer is sent.
        if (showEnableGpsDialog()) {
          TrackLocationManager.sendRequestResponse(RequestAnswer.ACCEPTED)
          finish()
        }
      } else {
        // On the re-check from the permission result this is false, so a denied permission leaves
        // the screen open instead of prompting again in a loop.
        if (shouldRequestPermission) {
          ActivityCompat.requestPermissions(
            this, locationPermissionsToRequest, RC_LOCATION_PERMISSION
          )
        }
      }
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return if (item.itemId == android.R.id.home) {
      onBackPressed()
      true
    } else {
      super.onOptionsItemSelected(item)
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {
    // Collects the permissions that PermissionManager reports as marked never ask again.
    val permissionsNeverAskAgain = permissions.filter {
      PermissionManager.isNeverAskAgainChecked(this, it)
    }
    when (requestCode) {
      RC_LOCATION_PERMISSION -> {
        if (permissionsNeverAskAgain.isEmpty()) {
          // If everything is now granted, the flow continues to the provider check; otherwise
          // nothing more happens.
          checkAllowConditions(shouldRequestPermission = false)
        } else {
          showDeniedForeverPermissionsDialog(permissionsNeverAskAgain)
        }
      }
    }
  }

  private fun showEnableGpsDialog(): Boolean {
    val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    // Either provider is enough: with GPS off and network on, this is true and no dialog appears.
    val isLocationProviderEnabled = isGpsProviderEnabled || locationManager.isProviderEnabled(
      LocationManager.NETWORK_PROVIDER
    )

    if (!isLocationProviderEnabled) {
      AlertDialog.Builder(this)
        .setTitle(R.string.gps_error_title)
        .setMessage(R.string.gps_error_message)
        .setPositiveButton(R.string.permission_denied_go_to_settings) { _, _ ->
          val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
          // Opening settings does not finish the screen; after returning, the user has to tap
          // Allow again.
          startActivity(intent)
        }
        .setNegativeButton(R.string.cancel_label) { _, _ ->
          finish()
        }
        .setOnCancelListener {
          // Dismissing the dialog by back or an outside tap closes the screen without sending an
          // answer.
          finish()
        }
        .show()
    }

    // Returns the provider state found before the dialog; the dialog's buttons act later, on their
    // own.
    return isLocationProviderEnabled
  }

  private fun showDeniedForeverPermissionsDialog(deniedForever: List<String>) {
    val messages = mutableListOf<Int>()
    deniedForever.forEach { permission ->
      val message = when (permission) {
        Manifest.permission.ACCESS_FINE_LOCATION -> R.string.location_permission_denied
        // Permissions not listed here add no message.
        Manifest.permission.ACCESS_BACKGROUND_LOCATION -> R.string.permission_denied_message_location_background
        else -> null
      }
      message?.let {
        messages.add(it)
      }
    }
    PermissionManager.getPermissionDeniedDialog(
      this, messages.joinToString("\n") {
        // Each message is formatted with the app name and placed on its own line.
        getString(it, getString(R.string.app_name))
      }
    ).setCancelable(true).create().show()
  }

  override fun onDestroy() {
    super.onDestroy()
    PreferenceManager.getDefaultSharedPreferences(this)
      .unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
  }
}

/*
 * Screen listing the location shares in progress, one line each, with an empty-state text when
 * there are none.
 */
package com.motorola.ptt.view.livelocation

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.tracklocation.TrackLocationManager

/**
 * Lists what is being shared: the live locations and the location tracking.
 */
class SharingLocationListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sharing_location_list)
        title = getString(R.string.sharing_location_title)
    }

    override fun onResume() {
        // The list is rebuilt on every resume, so a share started or stopped elsewhere shows when
        // the user returns.
        super.onResume()
        val shares = mutableListOf<String>()
        if (ConversationEventDAO().haveActiveLiveLocations(this)) {
            shares.add(getString(R.string.notification_live_location_content))
        }
        if (TrackLocationManager.isTracking()) {
            // The tracking line names the company returned by TrackLocationManager.getCompanyName.
            shares.add(getString(R.string.notification_tracking_location_content, TrackLocationManager.getCompanyName(this)))
        }
        findViewById<ListView>(R.id.list_sharing_location).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, shares)
        // With neither share active the list is empty and only the empty text shows; with one or
        // both it is hidden.
        findViewById<View>(R.id.text_view_sharing_location_empty).visibility =
            if (shares.isEmpty()) View.VISIBLE else View.GONE
    }
}

package com.motorola.ptt;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

/**
 * Base of the app's screens. It re-declares no callback, so subclasses override
 * onRequestPermissionsResult and onCreateOptionsMenu with the nullability they need.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** The JSON mapper the screens share for the objects they pass in extras. */
    public static final Gson gson = new Gson();

    /** Tells that a mock-location app is in use, so the device's location can't be shared. */
    protected void showMockLocationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.mock_location_title)
                .setMessage(R.string.mock_location_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

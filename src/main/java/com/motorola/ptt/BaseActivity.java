/*
 * Routes the device's PTT key to the shared InputManager before normal key handling, and gives
 * every screen one shared Gson and a mock-location notice. A key is consumed only when
 * InputManager's handler returns true; other keys, and PTT keys it declines, fall through to
 * AppCompatActivity.
 */
package com.motorola.ptt;

import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.util.PttUtils;

/**
 * Base of the app's screens: it hands the device's PTT key to InputManager. It re-declares no other
 * callback, so subclasses override onRequestPermissionsResult and onCreateOptionsMenu with the
 * nullability they need.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** The JSON mapper the screens share for the objects they pass in extras. */
    public static final Gson gson = new Gson();

    /** The device's PTT keys go to InputManager (their first press only, not the repeats). */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat check sits before the InputManager call, so the repeated onKeyDown calls of a
        // held key go straight to super.
        if (PttUtils.isPttKeycode(keyCode, this) && event.getRepeatCount() == 0
                && InputManager.getInstance().onKeyDown(this, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Release has no repeat check and passes no event: every up of a PTT key is offered to
        // InputManager.onKeyUp, and super gets it only when that returns false.
        if (PttUtils.isPttKeycode(keyCode, this) && InputManager.getInstance().onKeyUp(this)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** Tells that a mock-location app is in use, so the device's location can't be shared. */
    protected void showMockLocationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.mock_location_title)
                .setMessage(R.string.mock_location_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

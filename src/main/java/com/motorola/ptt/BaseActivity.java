package com.motorola.ptt;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

/**
 * Base of the app's screens. It re-declares no callback, so subclasses override
 * onRequestPermissionsResult and onCreateOptionsMenu with the nullability they need.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** The JSON mapper the screens share for the objects they pass in extras. */
    public static final Gson gson = new Gson();
}

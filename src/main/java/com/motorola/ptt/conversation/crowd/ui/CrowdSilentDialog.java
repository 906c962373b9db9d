/*
 * Asks the user to confirm silencing crowd calls in a dialog that cannot be cancelled. Confirming
 * notifies the optional Callback, stores false under the default preference "preferences_crowd"
 * and calls maskServices on the app's IP dispatch. The cancel button only dismisses. Keys that
 * PttUtils.isPttKeycode accepts are consumed while the dialog shows.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.util.PttUtils;

import java.util.Objects;

public final class CrowdSilentDialog extends DialogFragment {

    public interface Callback {
        void onActivate();
    }

    private Callback mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        // Throws if the fragment is not attached to an activity.
        final Activity activity = Objects.requireNonNull(getActivity());
        // The fragment's own flag decides, so the builder's setCancelable(false) alone would not hold.
        setCancelable(false);

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.warn_silence_crowd_title)
                .setMessage(R.string.warn_silence_crowd_message)
                .setPositiveButton(R.string.disable_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        // mListener is a plain field, null unless setListener ran on this
                        // instance. The preference write and service call below happen either way.
                        if (mListener != null) {
                            mListener.onActivate();
                        }

                        PreferenceManager.getDefaultSharedPreferences(activity)
                                .edit()
                                .putBoolean("preferences_crowd", false)
                                .apply();

                        MainApp.getInstance().getIpDispatch().maskServices(64, false, 1);
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Keys for which PttUtils.isPttKeycode returns true are consumed; every other
                    // key goes on to the dialog's default handling.
                    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                        return PttUtils.isPttKeycode(keyCode, getContext());
                    }
                })
                .setNegativeButton(R.string.cancel_label, null)
                .setCancelable(false)
                .create();
    }

    public void setListener(Callback callback) {
        this.mListener = callback;
    }
}

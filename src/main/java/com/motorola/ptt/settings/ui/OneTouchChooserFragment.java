/*
 * Lets the user choose what one PTT button does; the preference key for that button comes in
 * through the fragment arguments. Each radio's OnCheckListener either stores its option at once or
 * opens EntryPickerActivity to pick a private contact, a talkgroup or a crowd. onActivityResult
 * then stores that option with the returned address. If the pick is cancelled, it calls
 * refreshRadioSelection to put the radios back to the stored option. The refresh and the listeners
 * share mPreviousChecked so that only one radio stays checked. Every save goes through
 * setOneTouchFunction, which writes the option and the address, logs the choice and closes the
 * screen.
 */
package com.motorola.ptt.settings.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.entry.EntryPickerActivity;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.util.AddressType;

public final class OneTouchChooserFragment extends Fragment {

    public static final String TAG = "OneTouchChooserFragment";

    /**
     * Bundle keys used by newInstance: one for a string resource id used as the title, one for the
     * preference key the choice is saved under.
     */
    private static final String ARG_TITLE = "fragment_title";

    private static final String ARG_TARGET_PTT = "fragment_target_ptt";

    /**
     * Request codes that tell onActivityResult which picker returned, and so which option to store
     * with the address.
     */
    private static final int RC_ENTRY_PICKER_CONTACTS = 0;
    private static final int RC_ENTRY_PICKER_GROUPS = 1;
    private static final int RC_ENTRY_PICKER_TALKGROUP = 2;

    /**
     * Inner button of the radio checked last, by either the refresh or the user; it is the one
     * unchecked when another radio is chosen.
     */
    private CompoundButton mPreviousChecked;

    /**
     * Preference key of the button being configured, read from the arguments; setOneTouchFunction
     * also derives the address key from it.
     */
    private String mTargetPtt;

    private TextualRadioButton mDisabledRadio;
    private TextualRadioButton mRecentRadio;
    private TextualRadioButton mLastCaller;
    private TextualRadioButton mContactsRadio;
    private TextualRadioButton mTalkgroupRadio;
    private TextualRadioButton mGroupRadio;

    /**
     * title is a string resource id that onResume passes to setTitle; targetPtt is the preference
     * key the choice is written to.
     */
    public static OneTouchChooserFragment newInstance(int title, @NonNull String targetPtt) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putString(ARG_TARGET_PTT, targetPtt);
        OneTouchChooserFragment f = new OneTouchChooserFragment();
        f.setArguments(args);
        return f;
    }

    public OneTouchChooserFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.motorola.ptt.R.layout.button_shortcut_chooser_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            mTargetPtt = getArguments().getString(ARG_TARGET_PTT);
        }

        mDisabledRadio = view.findViewById(com.motorola.ptt.R.id.disabledRadio);
        mRecentRadio = view.findViewById(com.motorola.ptt.R.id.recentRadio);
        mLastCaller = view.findViewById(com.motorola.ptt.R.id.lastCallerRadio);
        mContactsRadio = view.findViewById(com.motorola.ptt.R.id.contactsRadio);
        mTalkgroupRadio = view.findViewById(com.motorola.ptt.R.id.talkGroupRadio);
        mGroupRadio = view.findViewById(com.motorola.ptt.R.id.groupRadio);
        // Marks the stored option before any listener is attached, so restoring it neither saves
        // nor opens a picker.
        refreshRadioSelection();

        mDisabledRadio.setOnCheckedChangeListener(new OnCheckListener(
                "preference_dedicated_disabled"));

        mRecentRadio.setOnCheckedChangeListener(new OnCheckListener(
                "preference_dedicated_recents"));

        mLastCaller.setOnCheckedChangeListener(new OnCheckListener(
                "preference_dedicated_last_caller"));

        mContactsRadio.setOnCheckedChangeListener(new OnCheckListener(
                "preference_dedicated_contacts"));

        // With the feature off, the talkgroup radio is hidden and gets no listener, so it cannot
        // start the talkgroup picker.
        if (MainApp.isTalkGroupFeatureOn()) {
            mTalkgroupRadio.setOnCheckedChangeListener(new OnCheckListener(
                    "preference_dedicated_talkgroup"));
        } else {
            mTalkgroupRadio.setVisibility(View.GONE);
        }

        // The crowd choice is offered only when this device reports crowd-call capability;
        // otherwise it is hidden and gets no listener.
        if (CapabilityManager.getInstance(getActivity()).isSelfCrowdCallCapable()) {
            mGroupRadio.setOnCheckedChangeListener(new OnCheckListener(
                    "preference_dedicated_group"));
        } else {
            mGroupRadio.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getArguments() != null) {
            getActivity().setTitle(getArguments().getInt(ARG_TITLE));
        }
    }

    /**
     * A pick is saved only on RESULT_OK, and the address extra becomes the stored address.
     * Example: the stored option is recents, the user taps Contacts and backs out of the picker.
     * mPreviousChecked now holds the Contacts button, so refreshRadioSelection unchecks it and
     * checks Recents again. Other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case RC_ENTRY_PICKER_CONTACTS:
                if (resultCode == Activity.RESULT_OK) {
                    setOneTouchFunction("preference_dedicated_contacts",
                            intent.getStringExtra("address"));
                } else {
                    refreshRadioSelection();
                }
                break;
            case RC_ENTRY_PICKER_GROUPS:
                if (resultCode == Activity.RESULT_OK) {
                    setOneTouchFunction("preference_dedicated_group",
                            intent.getStringExtra("address"));
                } else {
                    refreshRadioSelection();
                }
                break;
            case RC_ENTRY_PICKER_TALKGROUP:
                if (resultCode == Activity.RESULT_OK) {
                    setOneTouchFunction("preference_dedicated_talkgroup",
                            intent.getStringExtra("address"));
                } else {
                    refreshRadioSelection();
                }
                break;
        }
    }

    /**
     * Reads the stored option for mTargetPtt, defaulting to recents, unchecks the previously
     * marked button and checks the one that matches. A stored value that matches no case leaves
     * the old button unchecked and no radio checked.
     */
    private void refreshRadioSelection() {
        if (getActivity() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String currentOption = prefs.getString(mTargetPtt, "preference_dedicated_recents");

            // The button is disabled only while it is being unchecked and is enabled again
            // straight after, so it stays usable.
            if (mPreviousChecked != null) {
                mPreviousChecked.setEnabled(false);
                mPreviousChecked.setChecked(false);
                mPreviousChecked.setEnabled(true);
            }

            switch (currentOption) {
                case "preference_dedicated_disabled":
                    mDisabledRadio.setRawChecked(true);
                    mPreviousChecked = mDisabledRadio.getCompoundButton();
                    break;
                case "preference_dedicated_recents":
                    mRecentRadio.setRawChecked(true);
                    mPreviousChecked = mRecentRadio.getCompoundButton();
                    break;
                case "preference_dedicated_last_caller":
                    mLastCaller.setRawChecked(true);
                    mPreviousChecked = mLastCaller.getCompoundButton();
                    break;
                case "preference_dedicated_contacts":
                    mContactsRadio.setRawChecked(true);
                    mPreviousChecked = mContactsRadio.getCompoundButton();
                    break;
                case "preference_dedicated_talkgroup":
                    mTalkgroupRadio.setRawChecked(true);
                    mPreviousChecked = mTalkgroupRadio.getCompoundButton();
                    break;
                case "preference_dedicated_group":
                    mGroupRadio.setRawChecked(true);
                    mPreviousChecked = mGroupRadio.getCompoundButton();
                    break;
            }
        }
    }

    /**
     * Bound to one option string. When its radio becomes checked, it clears the previous radio and
     * then either saves at once or starts a picker, whose result arrives in onActivityResult.
     */
    private class OnCheckListener implements CompoundButton.OnCheckedChangeListener {

        private final String mTargetPreference;

        OnCheckListener(final String targetPreference) {
            this.mTargetPreference = targetPreference;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (mPreviousChecked != null) {
                    mPreviousChecked.setChecked(false);
                }

                Intent intent;
                // The three options that need no address are stored at once; the other three store
                // nothing until a pick comes back.
                switch (mTargetPreference) {
                    case "preference_dedicated_disabled":
                    case "preference_dedicated_last_caller":
                    case "preference_dedicated_recents":
                        setOneTouchFunction(mTargetPreference);
                        break;
                    case "preference_dedicated_contacts":
                        intent = new Intent(getContext(), EntryPickerActivity.class);
                        intent.putExtra("extra_entry_picker_type", AddressType.Private);
                        startActivityForResult(intent, RC_ENTRY_PICKER_CONTACTS);
                        break;
                    case "preference_dedicated_talkgroup":
                        intent = new Intent(getContext(), EntryPickerActivity.class);
                        intent.putExtra("extra_entry_picker_type", AddressType.TalkGroup);
                        startActivityForResult(intent, RC_ENTRY_PICKER_TALKGROUP);
                        break;
                    case "preference_dedicated_group":
                        intent = new Intent(getContext(), EntryPickerActivity.class);
                        intent.putExtra("extra_entry_picker_type", AddressType.Crowd);
                        startActivityForResult(intent, RC_ENTRY_PICKER_GROUPS);
                        break;
                }
                // Recorded even when a picker was started, so that after a cancelled pick
                // refreshRadioSelection can find this radio and uncheck it.
                mPreviousChecked = buttonView;
            }
        }
    }

    /**
     * Saves an option that has no address; through the two-argument overload this also removes any
     * address saved earlier.
     */
    private void setOneTouchFunction(String option) {
        setOneTouchFunction(option, null);
    }

    /**
     * Writes the option and the address in one editor, so both change together. A null or empty
     * address removes the address key, so an address from an earlier choice does not remain. Once
     * the fragment has no activity, nothing is saved, logged or popped.
     */
    private void setOneTouchFunction(String option, String selectedAddress) {
        if (getActivity() != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putString(mTargetPtt, option);
            if (!TextUtils.isEmpty(selectedAddress)) {
                editor.putString(InputManager.getAddressPrefKey(mTargetPtt), selectedAddress);
            } else {
                editor.remove(InputManager.getAddressPrefKey(mTargetPtt));
            }

            editor.apply();

            AnalyticsWrapper.logOneTouchPrimaryPTTChosen(EventSource.ButtonShortcutsPreferenceSource.getByStringConstant(option));
            // Returns to the previous screen after every save.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}

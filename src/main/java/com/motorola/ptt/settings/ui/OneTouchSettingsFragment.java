/*
 * Builds the button-shortcut preference screen, with entries for the dedicated PTT button, the
 * headset PTT button and the locked-screen level. On each resume it fills their summaries from
 * stored preferences. Clicks on all three entries go to the hosting activity, which onAttach
 * requires to implement Preference.OnPreferenceClickListener. Fixed options show string resources.
 * A chosen contact or talkgroup is resolved to a name by a ContactLoadTask, and a crowd is
 * resolved to its alias by a CrowdDAO lookup; each updates the summary when its task finishes. The
 * dedicated and headset paths mirror each other and differ only in keys, strings and the entry
 * they update.
 */
package com.motorola.ptt.settings.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadTask;

public final class OneTouchSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Screen entries whose summaries onResume rewrites; they are looked up once in
     * onCreatePreferences.
     */
    private Preference mPrimaryPtt;
    private Preference mHeadsetPtt;
    private Preference mLockedLevel;
    /**
     * The host activity, set in onAttach and cleared in onDetach; it receives clicks on all three
     * entries.
     */
    private Preference.OnPreferenceClickListener mOnPreferenceClickListener;

    public OneTouchSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(com.motorola.ptt.R.xml.button_shortcut_options);

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        mPrimaryPtt = preferenceScreen.findPreference("preference_dedicated_ptt1");
        // onAttach runs before onCreatePreferences, so the listener already holds the host
        // activity here.
        mPrimaryPtt.setOnPreferenceClickListener(mOnPreferenceClickListener);
        // Shown only on devices that report a dedicated PTT button.
        mPrimaryPtt.setVisible(InputManager.getInstance().hasDedicatedPttButton());

        mHeadsetPtt = preferenceScreen.findPreference("preference_headset_ptt1");
        mHeadsetPtt.setOnPreferenceClickListener(mOnPreferenceClickListener);
        // Visibility follows whether a headset was plugged in when the screen was built; onResume
        // does not check it again.
        mHeadsetPtt.setVisible(MDTAudioSystem.getInstance().isHeadSetPlugged());

        mLockedLevel = preferenceScreen.findPreference("preference_locked_level");
        mLockedLevel.setOnPreferenceClickListener(mOnPreferenceClickListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.requestFocus();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails at attach time with a message that
            // names it.
            mOnPreferenceClickListener = (Preference.OnPreferenceClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnPreferenceClickListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(com.motorola.ptt.R.string.button_shortcut);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Missing values default to recents for the button and to an empty address.
            String currentOption = prefs.getString("preference_dedicated_ptt1", "preference_dedicated_recents");
            String address = prefs.getString("preference_dedicated_ptt1_address", "");

            // Contact and talkgroup share one lookup by address. Case order does not affect
            // matching, so preference_dedicated_group still reaches updateGroupInfo even though it
            // comes after default. Any other value clears the summary.
            switch (currentOption) {
                case "preference_dedicated_disabled":
                    mPrimaryPtt.setSummary(com.motorola.ptt.R.string.button_shortcut_option_disabled);
                    break;
                case "preference_dedicated_recents":
                    mPrimaryPtt.setSummary(com.motorola.ptt.R.string.button_shortcut_option_conversation);
                    break;
                case "preference_dedicated_last_caller":
                    mPrimaryPtt.setSummary(com.motorola.ptt.R.string.button_shortcut_option_last_caller);
                    break;
                case "preference_dedicated_contacts":
                case "preference_dedicated_talkgroup":
                    updateContactInfo(address);
                    break;
                default:
                    mPrimaryPtt.setSummary(null);
                    break;
                case "preference_dedicated_group":
                    updateGroupInfo(address);
                    break;
            }

            // The chooser stores the same option values for every button.
            String headsetOption = prefs.getString("preference_headset_ptt1", "preference_headset_recents")
                    .replace("preference_dedicated_", "preference_headset_");
            String headsetAddress = prefs.getString("preference_headset_ptt1_address", "");

            // Example: a stored headset value of preference_dedicated_contacts becomes
            // preference_headset_contacts after the replace, and starts the contact lookup with
            // the headset address.
            switch (headsetOption) {
                case "preference_headset_disabled":
                    mHeadsetPtt.setSummary(com.motorola.ptt.R.string.headset_option_disabled);
                    break;
                case "preference_headset_recents":
                    mHeadsetPtt.setSummary(com.motorola.ptt.R.string.headset_option_conversation);
                    break;
                case "preference_headset_last_caller":
                    mHeadsetPtt.setSummary(com.motorola.ptt.R.string.headset_option_last_caller);
                    break;
                case "preference_headset_contacts":
                case "preference_headset_talkgroup":
                    updateHeadsetContactInfo(headsetAddress);
                    break;
                case "preference_headset_group":
                    updateHeadsetGroupInfo(headsetAddress);
                    break;
                default:
                    mHeadsetPtt.setSummary(null);
                    break;
            }

            // Defaults to semi-locked when nothing is stored; an unknown value clears the summary.
            String level = prefs.getString("preference_locked_level", "preference_locked_level_semi_locked");
            switch (level) {
                case "preference_locked_level_locked":
                    mLockedLevel.setSummary(com.motorola.ptt.R.string.locked_screen_lock);
                    break;
                case "preference_locked_level_unlocked":
                    mLockedLevel.setSummary(com.motorola.ptt.R.string.locked_screen_unlock);
                    break;
                case "preference_locked_level_semi_locked":
                    mLockedLevel.setSummary(com.motorola.ptt.R.string.locked_screen_semi_lock);
                    break;
                default:
                    mLockedLevel.setSummary(null);
                    break;
            }
        }
    }

    /**
     * Resolves the stored address in a ContactLoadTask. Only private and talkgroup addresses start
     * a lookup; other types leave the summary as it was. The READ_CONTACTS grant is checked here
     * and passed to the task.
     */
    private void updateContactInfo(final String selectedAddress) {
        if (getActivity() != null) {
            AddressType addressType = PttUtils.getAddressType(selectedAddress);
            boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED;
            switch (addressType) {
                case Private:
                case TalkGroup:
                    new ContactLoadTask(getActivity(), hasPermission) {
                        @Override
                        protected void onPostExecute(Contact contact) {
                            super.onPostExecute(contact);
                            // When no contact is found, the summary shows the raw address instead.
                            if (contact != null) {
                                updatePrimaryPttSummary(contact.getName(), contact.getUfmi());
                            } else {
                                updatePrimaryPttSummary(selectedAddress);
                            }
                        }
                    }.execute(selectedAddress);
                    break;
            }
        }
    }

    /**
     * Headset version of updateContactInfo, writing through updateHeadsetPttSummary.
     */
    private void updateHeadsetContactInfo(final String selectedAddress) {
        if (getActivity() != null) {
            AddressType addressType = PttUtils.getAddressType(selectedAddress);
            boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED;
            switch (addressType) {
                case Private:
                case TalkGroup:
                    new ContactLoadTask(getActivity(), hasPermission) {
                        @Override
                        protected void onPostExecute(Contact contact) {
                            super.onPostExecute(contact);
                            if (contact != null) {
                                updateHeadsetPttSummary(contact.getName(), contact.getUfmi());
                            } else {
                                updateHeadsetPttSummary(selectedAddress);
                            }
                        }
                    }.execute(selectedAddress);
                    break;
            }
        }
    }

    private void updatePrimaryPttSummary(String name) {
        updatePrimaryPttSummary(name, null);
    }

    /**
     * Builds a summary of one or two lines. Examples: name Dispatch with ufmi 1*2*3 gives Dispatch
     * and 1*2*3 on two lines; a name equal to the ufmi is shown once; an empty name gives the
     * ufmi, which is null through the one-argument overload and so clears the summary.
     */
    private void updatePrimaryPttSummary(String name, String ufmi) {
        String title;
        if (TextUtils.isEmpty(name)) {
            title = ufmi;
        } else if (!TextUtils.isEmpty(ufmi) && !name.equals(ufmi)) {
            title = name + "\n" + ufmi;
        } else {
            title = name;
        }

        mPrimaryPtt.setSummary(title);
    }

    private void updateHeadsetPttSummary(String name) {
        updateHeadsetPttSummary(name, null);
    }

    /**
     * Same rules as updatePrimaryPttSummary, applied to the headset entry.
     */
    private void updateHeadsetPttSummary(String name, String ufmi) {
        String title;
        if (TextUtils.isEmpty(name)) {
            title = ufmi;
        } else if (!TextUtils.isEmpty(ufmi) && !name.equals(ufmi)) {
            title = name + "\n" + ufmi;
        } else {
            title = name;
        }

        mHeadsetPtt.setSummary(title);
    }

    /**
     * Looks up the crowd by address in doInBackground. The summary changes only when the crowd
     * exists and is active; otherwise it keeps what it showed before.
     */
    private void updateGroupInfo(final String address) {
        new AsyncTaskWrapper<String, Void, Crowd>() {
            @Override
            protected Crowd doInBackground(String... params) {
                return new CrowdDAO().getCrowd(MainApp.getInstance(), address, false);
            }

            @Override
            protected void onPostExecute(Crowd crowd) {
                super.onPostExecute(crowd);

                if (crowd != null && crowd.isActive()) {
                    mPrimaryPtt.setSummary(crowd.getAlias());
                }
            }
        }.execute(address);
    }

    /**
     * Headset version of updateGroupInfo, updating mHeadsetPtt instead.
     */
    private void updateHeadsetGroupInfo(final String address) {
        new AsyncTaskWrapper<String, Void, Crowd>() {
            @Override
            protected Crowd doInBackground(String... params) {
                return new CrowdDAO().getCrowd(MainApp.getInstance(), address, false);
            }

            @Override
            protected void onPostExecute(Crowd crowd) {
                super.onPostExecute(crowd);

                if (crowd != null && crowd.isActive()) {
                    mHeadsetPtt.setSummary(crowd.getAlias());
                }
            }
        }.execute(address);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity once the fragment is detached; onAttach sets it
        // again on the next attach.
        mOnPreferenceClickListener = null;
    }
}

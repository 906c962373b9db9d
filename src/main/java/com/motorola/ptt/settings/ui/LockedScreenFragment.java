/*
 * Shows three radio choices for the locked-screen level and marks the one stored under
 * preference_locked_level, or semi-locked when nothing is stored. When the user picks a new level,
 * it saves that level. refreshLockedScreenSelection reads the stored value and records the
 * matching button in mPreviousChecked. Each OnCheckListener carries the level constant for its
 * button; on check it writes that constant, logs it to analytics and pops this fragment off the
 * back stack. onViewCreated refreshes before it attaches the listeners, so restoring the stored
 * choice does not save anything or close the screen.
 */
package com.motorola.ptt.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;

public final class LockedScreenFragment extends Fragment {

    public static final String TAG = "LockedScreenFragment";

    /**
     * Inner button of the choice marked by the last refresh; a new check unchecks it so only one
     * radio stays selected.
     */
    private CompoundButton mPreviousChecked = null;
    private TextualRadioButton mLock;
    private TextualRadioButton mUnlock;
    private TextualRadioButton mSemiLock;

    /**
     * Bound to one level constant, which is what gets saved when its radio becomes checked.
     */
    private class OnCheckListener implements CompoundButton.OnCheckedChangeListener {

        private String mTargetPreference;

        OnCheckListener(final String targetPreference) {
            this.mTargetPreference = targetPreference;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // Unchecking events are ignored, as are checks that arrive after the fragment has left
            // its activity.
            if (checked && getActivity() != null) {
                if (mPreviousChecked != null) {
                    mPreviousChecked.setChecked(false);
                }

                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
                        getActivity()).edit();
                // The value written is one of the three level constants given to the listeners in
                // onViewCreated; apply() stores it asynchronously.
                prefs.putString("preference_locked_level", mTargetPreference);
                prefs.apply();

                AnalyticsWrapper.logOneTouchSecurityLevelChosen(EventSource.ButtonShortcutsSecurityLevelSource.getByStringConstant(mTargetPreference));

                // The screen closes right after the save, so mPreviousChecked is not moved to the
                // new button.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    public LockedScreenFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(com.motorola.ptt.R.layout.locked_level_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLock = view.findViewById(com.motorola.ptt.R.id.lockRadio);
        mSemiLock = view.findViewById(com.motorola.ptt.R.id.semiLockRadio);
        mUnlock = view.findViewById(com.motorola.ptt.R.id.unlockRadio);

        // Runs before any listener is attached, so checking the stored choice here writes nothing
        // and does not pop the screen.
        int checkedId = refreshLockedScreenSelection();

        mLock.setOnCheckedChangeListener(new OnCheckListener("preference_locked_level_locked"));
        mUnlock.setOnCheckedChangeListener(new OnCheckListener("preference_locked_level_unlocked"));
        mSemiLock.setOnCheckedChangeListener(new OnCheckListener("preference_locked_level_semi_locked"));

        // 0 means no button matched, for example an unknown stored value or a missing context, so
        // focus is left where it is.
        if (checkedId != 0) {
            view.findViewById(checkedId).requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshLockedScreenSelection();
        if(getActivity() != null) {
            getActivity().setTitle(com.motorola.ptt.R.string.locked_screen);
        }
    }

    /**
     * Returns the id of the radio it checked, or 0. If the stored value matches none of the three
     * constants, nothing is checked and mPreviousChecked keeps its old value.
     */
    private int refreshLockedScreenSelection() {
        int checkedId = 0;
        if (getContext() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String currentLevel = prefs.getString("preference_locked_level",
                    "preference_locked_level_semi_locked");
            switch (currentLevel) {
                case "preference_locked_level_locked":
                    mLock.setChecked(true);
                    mPreviousChecked = mLock.getCompoundButton();
                    checkedId = mLock.getId();
                    break;
                case "preference_locked_level_unlocked":
                    mUnlock.setChecked(true);
                    mPreviousChecked = mUnlock.getCompoundButton();
                    checkedId = mUnlock.getId();
                    break;
                case "preference_locked_level_semi_locked":
                    mSemiLock.setChecked(true);
                    mPreviousChecked = mSemiLock.getCompoundButton();
                    checkedId = mSemiLock.getId();
                    break;
                default:
                    break;
            }
        }
        return checkedId;
    }
}

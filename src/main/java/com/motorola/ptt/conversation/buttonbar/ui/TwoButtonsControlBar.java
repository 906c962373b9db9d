/*
 * Subclasses fill in the two buttons with setLeftButton and setRightButton once onViewCreated has
 * found them, and they call back through mListener. The listener is resolved in onAttach and the
 * address is read in onCreate, both before any view exists.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.motorola.ptt.R;

/**
 * Base of the conversation's bottom bars: a left and a right button around the bar's own views.
 * The address comes from the argument "address"; the listener is the parent fragment or, failing
 * that, the host activity.
 */
public abstract class TwoButtonsControlBar<L> extends Fragment {

    protected String mAddress;
    protected L mListener;
    protected ImageButton mLeftButton;
    protected ImageButton mRightButton;

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        // The cast is unchecked because of erasure, so a host that does not implement L fails with
        // ClassCastException only where a subclass first uses mListener. A parent fragment takes
        // precedence over the activity.
        mListener = (L) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mAddress stays null.
        if (getArguments() != null) {
            mAddress = getArguments().getString("address");
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each subclass layout must contain views with these ids; otherwise the buttons are null
        // and the setters throw.
        mLeftButton = view.findViewById(R.id.left_button);
        mRightButton = view.findViewById(R.id.right_button);
    }

    protected void setLeftButton(@DrawableRes final int icon, @StringRes final int description,
                                 final View.OnClickListener listener) {
        setButton(mLeftButton, icon, description, listener);
    }

    protected void setRightButton(@DrawableRes final int icon, @StringRes final int description,
                                  final View.OnClickListener listener) {
        setButton(mRightButton, icon, description, listener);
    }

    protected void setLeftButtonVisible(final boolean visible) {
        // GONE also frees the button's space in the layout.
        mLeftButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static void setButton(final ImageButton button, @DrawableRes final int icon,
                                  @StringRes final int description, final View.OnClickListener listener) {
        // Setting a button always makes it visible, so a left button hidden earlier reappears when
        // it is set again.
        button.setImageResource(icon);
        button.setContentDescription(button.getContext().getString(description));
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }
}

/*
 * A horizontal LinearLayout that builds its own label and RadioButton in code, reading only
 * android:text from the layout attributes. The whole row is clickable and checks the inner button.
 * The check listener is kept in mListener so setRawChecked can detach it while changing state and
 * then reattach it.
 */
package com.motorola.ptt.settings.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * A row with a label (android:text) and a radio button. Clicking the row checks the button.
 */
public class TextualRadioButton extends LinearLayout {

    private final TextView mLabel;
    private final RadioButton mRadioButton;
    private CompoundButton.OnCheckedChangeListener mListener;

    public TextualRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setFocusable(true);
        setClickable(true);

        mLabel = new TextView(context);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        mLabel.setText(a.getText(0));
        a.recycle();
        // A width of 0 with weight 1 lets the label take all the width the radio button leaves,
        // which pushes the button to the end of the row.
        addView(mLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mRadioButton = new RadioButton(context);
        addView(mRadioButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // A click only ever checks the button; clicking a row that is already checked changes
        // nothing, so the listener is not called again.
        setOnClickListener(v -> mRadioButton.setChecked(true));
    }

    /** The listener's buttonView is the inner radio button. */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mListener = listener;
        mRadioButton.setOnCheckedChangeListener(listener);
    }

    /** Checks or unchecks the button; the listener hears of a change. */
    public void setChecked(boolean checked) {
        mRadioButton.setChecked(checked);
    }

    /** Checks or unchecks the button without telling the listener. */
    public void setRawChecked(boolean checked) {
        // Reattaching mListener afterwards matters; without it the button would stay silent for
        // every later change.
        mRadioButton.setOnCheckedChangeListener(null);
        mRadioButton.setChecked(checked);
        mRadioButton.setOnCheckedChangeListener(mListener);
    }

    public CompoundButton getCompoundButton() {
        return mRadioButton;
    }
}

/*
 * Runs a text message input bar: a send button on the right, a cancel button on the left, and an
 * edit field whose draft is stored per conversation address. newInstance puts the address in the
 * fragment arguments under "address", and drafts are saved and removed under mAddress.
 * onViewCreated wires the field, keyboard and buttons, then restores any stored draft from
 * ContentManager. From then on the text watcher reacts to every edit: it enables or disables send,
 * saves or removes the draft, shows or hides the cancel button and reshapes the container. Sending
 * hands the trimmed text to the listener and clears the field, which the watcher then treats as an
 * empty edit.
 */
package com.motorola.ptt.conversation.buttonbar.ui.messaging;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;

public final class MessageControlBar extends TwoButtonsControlBar<MessageControlBarListener> {

    private EditText mMessage;
    private ConstraintLayout mMessageContainer;
    /**
     * Set in onViewCreated only when a context is attached; shows the keyboard there and hides it
     * again in onStop.
     */
    private InputMethodManager mInputMethodManager;

    /**
     * Stores the address in the arguments rather than a field, so the framework keeps it when it
     * recreates the fragment.
     */
    @NonNull
    public static MessageControlBar newInstance(@NonNull String address) {
        final Bundle args = new Bundle();
        args.putString("address", address);
        final MessageControlBar fragment = new MessageControlBar();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.control_bar_message, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMessageContainer = view.findViewById(R.id.message_container);

        mMessage = view.findViewById(R.id.text);
        // The watcher is attached before the draft is restored further down, so setting the draft
        // text runs afterTextChanged and the buttons and shape already match the restored text.
        mMessage.requestFocus();
        mMessage.addTextChangedListener(mMessageWatcher);

        if (this.getContext() != null) {
            mInputMethodManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (mInputMethodManager != null) {
            mInputMethodManager.showSoftInput(mMessage, 0);
        }

        // Only the first ACTION_DOWN of Enter or D-pad centre acts. That down event is consumed
        // even when the trimmed text is empty, so Enter never inserts a newline. Repeats and the
        // matching up event return false.
        mMessage.setOnKeyListener((v, keyCode, event) -> {
            boolean handled = false;
            keyCode = event.getKeyCode();
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (event.getRepeatCount() == 0) &&
                    ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                // Trimming sends "  hi  " as "hi", and text of only spaces sends nothing.
                final String text = mMessage.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    sendMessage(text);
                }
                handled = true;
            }

            return handled;
        });

        // A click sends the trimmed text without its own empty check; while the text is blank, the
        // watcher keeps this button disabled through refreshSendButton.
        setRightButton(R.drawable.ic_send_conversation_message,
                R.string.talkback_send_btn,
                v -> sendMessage(mMessage.getText().toString().trim()));

        // Clearing the text first makes the watcher remove the stored draft before the listener
        // hears about the cancel.
        setLeftButton(R.drawable.ic_confirmation_cancel, R.string.talkback_cancel_btn,
                v -> {
                    mMessage.setText("");
                    mListener.onCancel();
                });

        // Send starts disabled and is enabled only by the watcher, including for the draft
        // restored below.
        refreshSendButton(false);

        final ContentManager manager = ContentManager.getInstance();
        if (manager != null) {
            final String draft = manager.getMessageDraft(mAddress);
            if (!TextUtils.isEmpty(draft)) {
                mMessage.setText(draft);
                // Places the cursor after the restored draft so typing continues at its end.
                mMessage.setSelection(draft.length());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard that onViewCreated showed, using the field's window token.
        mInputMethodManager.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
    }

    /**
     * Sets the enabled state and the matching tint. With no context attached, only the enabled
     * state changes.
     */
    private void refreshSendButton(final boolean enabled) {
        final int color;

        if (enabled) {
            color = R.color.send_button_enabled;
        } else {
            color = R.color.send_button_disabled;
        }
        mRightButton.setEnabled(enabled);

        if (this.getContext() != null) {
            mRightButton.setColorFilter(ContextCompat.getColor(this.getContext(), color));
        }
    }

    /**
     * The listener receives the text before the field is cleared. Clearing then fires the watcher,
     * which removes the draft and shows the cancel button again.
     */
    private void sendMessage(@NonNull final String message) {
        mListener.onSend(message);
        mMessage.setText("");
        mMessage.requestFocus();
    }

    private final TextWatcher mMessageWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            /* Not Used */
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            /* Not Used */
        }

        @Override
        public void afterTextChanged(final Editable editable) {
            if (mMessage != null) {
                final String text = editable.toString();
                /* Don't consider a message with only blanks space as valid */
                final boolean validMessage = !TextUtils.isEmpty(text.trim());

                refreshSendButton(validMessage);

                final ContentManager manager = ContentManager.getInstance();
                if (manager != null) {
                    // Empty here means no characters at all. For "   ", the draft is still saved
                    // and the cancel button hidden, while send stays disabled because the trimmed
                    // text is empty.
                    if (TextUtils.isEmpty(text)) {
                        manager.removeMessageDraft(mAddress);
                        mLeftButton.setVisibility(View.VISIBLE);
                        updateMultilineMessageShape();
                    } else {
                        manager.setMessageDraft(mAddress, text);
                        mLeftButton.setVisibility(View.GONE);
                        updateMultilineMessageShape();
                    }
                }
            }
        }
    };

    /**
     * When the field shows more than one line, uses the multiline background and pins the send
     * button to the bottom (vertical bias 1.0). Otherwise it uses the single-line shape and
     * centres the button (0.5). The bias is written into the button's existing layout params
     * object.
     */
    private void updateMultilineMessageShape() {
        if (mMessageContainer != null) {
            boolean needsMultilineBackground = (mMessage != null)
                    && (mMessage.getLineCount() > 1);
            int shapeResource = needsMultilineBackground
                    ? R.drawable.rounded_bottom_bar_multiline_message_shape
                    : R.drawable.rounded_bottom_bar_message_shape;
            mMessageContainer.setBackground(getResources().getDrawable(shapeResource));
            if (mRightButton != null) {
                float buttonBias = needsMultilineBackground ? 1.0f : 0.5f;
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mRightButton.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.verticalBias = buttonBias;
                }
            }
        }
    }
}

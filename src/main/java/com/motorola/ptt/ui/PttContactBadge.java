package com.motorola.ptt.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.motorola.ptt.R;

/** A contact's picture: the placeholder until a profile photo is loaded into it. */
public class PttContactBadge extends AppCompatImageView {

    private boolean mPhotoLoad;

    public PttContactBadge(Context context) {
        this(context, null);
    }

    public PttContactBadge(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the placeholder for the contact of lookupUri (may be null) with this address. */
    public void assignContact(@Nullable Uri lookupUri, String address) {
        setImageResource(R.drawable.ic_contact_picture_holo_light);
    }

    /** Whether a photo (not the placeholder) is shown. */
    public boolean isPhotoLoad() {
        return mPhotoLoad;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        mPhotoLoad = false;
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        mPhotoLoad = drawable != null;
    }
}

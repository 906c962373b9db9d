/*
 * An image view that remembers whether its current image counts as a photo. setImageDrawable marks
 * any non-null drawable as a photo, and setImageResource always marks the placeholder.
 * assignContact hands the picture for the address to ProfileUtils.loadImage, and isPhotoLoad
 * reports the flag.
 */
package com.motorola.ptt.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;

/** A contact's picture: its saved profile photo, or the placeholder. */
public class PttContactBadge extends AppCompatImageView {

    private boolean mPhotoLoad;

    public PttContactBadge(Context context) {
        this(context, null);
    }

    public PttContactBadge(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the saved profile picture of this address, or the placeholder when there is none, for
     * the contact of lookupUri (may be null).
     */
    public void assignContact(@Nullable Uri lookupUri, String address) {
        ProfileUtils.loadImage(new Profile(address), this);
    }

    /** Whether a photo (not the placeholder) is shown. */
    public boolean isPhotoLoad() {
        return mPhotoLoad;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // The flag is cleared after the super call, so an image set by resource always ends up
        // counted as no photo, even if the superclass passes it on to setImageDrawable.
        mPhotoLoad = false;
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        mPhotoLoad = drawable != null;
    }
}

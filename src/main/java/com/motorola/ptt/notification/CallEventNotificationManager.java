/*
 * Adds helpers that turn conversation data into notification content: a display name for a crowd
 * address, and large-icon bitmaps made from a drawable resource or from a profile picture file. It
 * stays abstract and leaves createChannels to the concrete managers.
 */
package com.motorola.ptt.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.model.profile.Profile;

import java.io.File;

/**
 * Notification manager for call and conversation events: crowd aliases and the large icons.
 */
public abstract class CallEventNotificationManager extends BaseNotificationManager {

    /** The crowd's alias, or the address when the crowd is unknown or has none. */
    public String getCrowdAlias(Context context, String address) {
        Crowd crowd = new CrowdDAO().getCrowd(context, address, false);
        // The method falls back to the raw address when the crowd is missing or its alias is null
        // or empty.
        return crowd != null && crowd.getAlias() != null && !crowd.getAlias().isEmpty() ? crowd.getAlias() : address;
    }

    public Bitmap getLargeIconForDrawable(Context context, @DrawableRes int res) {
        Drawable drawable = ContextCompat.getDrawable(context, res);
        if (drawable == null) {
            return null;
        }
        // Some drawables report an intrinsic size of -1; clamping to 1 keeps createBitmap from
        // throwing on a zero or negative dimension.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The picture of the profile, as the profile server gave it, or null when there is none. */
    public Bitmap getContactThumbnailPhoto(Context context, Profile profile) {
        File picture = new File(profile.getImagePath(context));
        // decodeFile can still return null for a file that exists but is unreadable or not a valid
        // image.
        return picture.exists() ? BitmapFactory.decodeFile(picture.getPath()) : null;
    }
}

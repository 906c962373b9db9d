package com.motorola.ptt.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.model.profile.Profile;

import java.io.InputStream;

/**
 * Notification manager for call and conversation events: crowd aliases and the large icons.
 */
public abstract class CallEventNotificationManager extends BaseNotificationManager {

    /** The crowd's alias, or the address when the crowd is unknown or has none. */
    public String getCrowdAlias(Context context, String address) {
        Crowd crowd = new CrowdDAO().getCrowd(context, address, false);
        return crowd != null && crowd.getAlias() != null && !crowd.getAlias().isEmpty() ? crowd.getAlias() : address;
    }

    public Bitmap getLargeIconForDrawable(Context context, @DrawableRes int res) {
        Drawable drawable = ContextCompat.getDrawable(context, res);
        if (drawable == null) {
            return null;
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The thumbnail of the phone contact holding the profile's address, or null. */
    public Bitmap getContactThumbnailPhoto(Context context, Profile profile) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(profile.getUfmi()));
        try (android.database.Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() || cursor.getString(0) == null) {
                return null;
            }
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(cursor.getString(0)))) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Every event write goes through insertEvent. It finds or creates the conversation for an address,
 * inserts the event with the current time and moves the conversation's last-event time to that
 * time. Media and live-location rows are inserted first so their ids can be put on the event.
 * Outgoing events are stored as read; incoming ones stay new until markAsRead clears them for an
 * address. Incoming crowd events are stored in the crowd's conversation, which is then linked to
 * the crowd row found through CrowdDAO.
 */
package com.motorola.ptt.conversation;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.data.NdmContract.ConversationColumns;
import com.motorola.ptt.data.NdmContract.ConversationEventColumns;
import com.motorola.ptt.data.NdmContract.ConversationEventsViewColumns;
import com.motorola.ptt.data.NdmContract.MediaColumns;

/** Reads and writes conversation events through the content provider. */
public class ConversationEventDAO {

    /** True while a live-location share started here is still within its duration (minutes). */
    public boolean haveActiveLiveLocations(Context context) {
        // Counts LiveLocation rows of either direction whose start plus duration in milliseconds
        // lies after now: a share started at 1,000,000 for 5 minutes stays active until 1,300,000.
        // Selection arguments are bound as text, so the CAST makes the time comparison numeric.
        try (Cursor c = context.getContentResolver().query(NdmContract.CONVERSATION_EVENTS_VIEW_URI,
                new String[]{ConversationEventColumns._ID},
                ConversationEventColumns.TYPE + " = ? AND " + ConversationEventColumns.TIMESTAMP + " + "
                        + ConversationEventsViewColumns.LIVE_LOCATION_DURATION + " * 60000 > CAST(? AS INTEGER)",
                new String[]{String.valueOf(ConversationEvent.EventType.LiveLocation.ordinal()),
                        String.valueOf(System.currentTimeMillis())}, null)) {
            // A null cursor gives false; try-with-resources skips closing a null resource.
            return c != null && c.getCount() > 0;
        }
    }

    /** The id of the conversation with {@code address}, created when there is none yet. */
    public long getOrCreateConversation(Context context, String address, long timestamp) {
        final ContentResolver resolver = context.getContentResolver();
        // The address travels as a query parameter of the URI, not as a selection.
        final Uri uri = NdmContract.CONVERSATION_URI.buildUpon()
                .appendQueryParameter(NdmContract.QueryParams.ADDRESS, address).build();
        try (Cursor c = resolver.query(uri, new String[]{ConversationColumns._ID}, null, null, null)) {
            // An existing conversation is returned as it is; timestamp is used only for a new row.
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        final ContentValues values = new ContentValues();
        values.put(ConversationColumns.ADDRESS, address);
        values.put(ConversationColumns.LAST_EVENT_TIMESTAMP, timestamp);
        // The new row's id is parsed from the URI the insert returns.
        return ContentUris.parseId(resolver.insert(NdmContract.CONVERSATION_URI, values));
    }

    /**
     * Stores an outgoing media event (its media row, the event, the conversation's last event time)
     * and returns the id of the media row.
     */
    public long addOutgoingMediaEvent(Context context, String address, ConversationEvent.EventMediaSubtype subtype,
                                      String path, String text, boolean isForwarded) {
        // Inserted first so its id can go on the event; text-only messages pass a null path.
        final long mediaId = insertMedia(context, path, text);
        final ContentValues event = new ContentValues();
        event.put(ConversationEventColumns.TYPE, ConversationEvent.EventType.Media.ordinal());
        event.put(ConversationEventColumns.SUBTYPE, subtype.ordinal());
        event.put(ConversationEventColumns.DIRECTION, ConversationEvent.DIRECTION_OUTGOING);
        event.put(ConversationEventColumns.MEDIA_ID, mediaId);
        event.put(ConversationEventColumns.IS_FORWARD, isForwarded ? 1 : 0);
        // Outgoing events are never unread.
        event.put(ConversationEventColumns.IS_NEW, 0);
        insertEvent(context, address, System.currentTimeMillis(), event);
        return mediaId;
    }

    /** Stores an outgoing live-location share of {@code durationMinutes} minutes, starting now. */
    public void addOutgoingLiveLocationEvent(Context context, String address, int durationMinutes) {
        final ContentResolver resolver = context.getContentResolver();
        // One instant serves as both the share's last-updated time and the event's timestamp,
        // which haveActiveLiveLocations counts the duration from.
        final long now = System.currentTimeMillis();

        final ContentValues liveLocation = new ContentValues();
        liveLocation.put(NdmContract.LiveLocationColumns.LAST_UPDATED, now);
        liveLocation.put(NdmContract.LiveLocationColumns.DURATION, durationMinutes);
        // The live-location row comes first because the event links to its id.
        final long liveLocationId = ContentUris.parseId(resolver.insert(NdmContract.LIVE_LOCATION_URI, liveLocation));

        final ContentValues event = new ContentValues();
        event.put(ConversationEventColumns.TYPE, ConversationEvent.EventType.LiveLocation.ordinal());
        event.put(ConversationEventColumns.DIRECTION, ConversationEvent.DIRECTION_OUTGOING);
        event.put(ConversationEventColumns.LIVE_LOCATION_ID, liveLocationId);
        event.put(ConversationEventColumns.IS_NEW, 0);
        insertEvent(context, address, now, event);
    }

    /** Stores an outgoing alert to {@code address}. */
    public void addOutgoingAlertEvent(Context context, String address) {
        // No originator, subtype 0, not missed and no text, so no media row is made.
        addEvent(context, address, null, ConversationEvent.DIRECTION_OUTGOING, ConversationEvent.EventType.Alert, 0,
                false, null);
    }

    /**
     * Stores an event received from {@code originator} as new (unread), in the conversation with the crowd
     * {@code crowdAddress} (linked to its crowd) or, when that is null, with the originator; a message's
     * {@code text} goes into its media row.
     */
    public void addIncomingEvent(Context context, String originator, String crowdAddress, ConversationEvent.EventType type,
                                 int subtype, boolean missed, String text) {
        // A message from A in crowd C is stored in C's conversation with originator A; with no
        // crowd, it goes in A's conversation.
        final long conversationId = addEvent(context, crowdAddress != null ? crowdAddress : originator, originator,
                ConversationEvent.DIRECTION_INCOMING, type, subtype, missed, text);
        // Looked up after the event is stored; with no crowd row the conversation gets no crowd
        // link, and an existing link is rewritten on each event.
        final Crowd crowd = crowdAddress != null ? new CrowdDAO().getCrowd(context, crowdAddress, false) : null;
        if (crowd != null) {
            final ContentValues conversation = new ContentValues();
            conversation.put(ConversationColumns.CROWD_ID, crowd.getId());
            context.getContentResolver().update(ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, conversationId),
                    conversation, null, null);
        }
    }

    /** Stores an event and returns the id of its conversation. */
    private long addEvent(Context context, String address, String originator, int direction,
                          ConversationEvent.EventType type, int subtype, boolean missed, String text) {
        final ContentValues event = new ContentValues();
        if (text != null) {
            // A text makes a media row without a file, linked by its id.
            event.put(ConversationEventColumns.MEDIA_ID, insertMedia(context, null, text));
        }
        event.put(ConversationEventColumns.TYPE, type.ordinal());
        event.put(ConversationEventColumns.SUBTYPE, subtype);
        event.put(ConversationEventColumns.DIRECTION, direction);
        event.put(ConversationEventColumns.ORIGINATOR_ADDRESS, originator);
        event.put(ConversationEventColumns.MISSED, missed ? 1 : 0);
        // Incoming events start unread, and markAsRead clears them.
        event.put(ConversationEventColumns.IS_NEW, direction == ConversationEvent.DIRECTION_INCOMING ? 1 : 0);
        return insertEvent(context, address, System.currentTimeMillis(), event);
    }

    /**
     * The one writer of event rows: stores {@code event} at {@code now} in the conversation with
     * {@code address} (created when there is none), as its last event, and returns the conversation's id.
     */
    private long insertEvent(Context context, String address, long now, ContentValues event) {
        final ContentResolver resolver = context.getContentResolver();
        // The conversation must exist before the event, whose row points to it.
        final long conversationId = getOrCreateConversation(context, address, now);
        event.put(ConversationEventColumns.CONVERSATION_ID, conversationId);
        event.put(ConversationEventColumns.TIMESTAMP, now);
        resolver.insert(NdmContract.CONVERSATION_EVENTS_URI, event);

        final ContentValues conversation = new ContentValues();
        // The last-event time is set to now on every insert.
        conversation.put(ConversationColumns.LAST_EVENT_TIMESTAMP, now);
        resolver.update(ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, conversationId), conversation, null, null);
        return conversationId;
    }

    /** Stores a media row with {@code text} and the file at {@code path} (may be null); returns its id. */
    private long insertMedia(Context context, String path, String text) {
        final ContentValues media = new ContentValues();
        // A null path or text is stored as SQL NULL.
        media.put(MediaColumns.PATH, path);
        media.put(MediaColumns.TEXT, text);
        if (path != null) {
            // For /a/vn_1.amr the name is vn_1.amr; the length is 0 when the file does not exist.
            media.put(MediaColumns.NAME, Uri.parse(path).getLastPathSegment());
            media.put(MediaColumns.SIZE, new java.io.File(path).length());
        }
        return ContentUris.parseId(context.getContentResolver().insert(NdmContract.MEDIA_URI, media));
    }

    /** Marks the new events of the conversation with {@code address} read; returns how many there were. */
    public int markAsRead(Context context, String address) {
        final ContentValues values = new ContentValues();
        values.put(ConversationEventColumns.IS_NEW, 0);
        // Only rows still new are changed, so the count is what was unread: three the first time,
        // zero on a repeated call.
        return context.getContentResolver().update(NdmContract.CONVERSATION_EVENTS_URI, values,
                ConversationEventColumns.IS_NEW + " = 1 AND " + ConversationEventColumns.CONVERSATION_ID + " IN (SELECT "
                        + ConversationColumns._ID + " FROM " + NdmContract.TableNames.CONVERSATION_TABLE + " WHERE "
                        + ConversationColumns.ADDRESS + " = ?)", new String[]{address});
    }

    /** Records the server's id of an uploaded media row. */
    public void setMediaRemoteId(Context context, long mediaId, String remoteId) {
        final ContentValues values = new ContentValues();
        values.put(MediaColumns.REMOTE_ID, remoteId);
        // The update's row count is not checked, so an unknown media id goes unnoticed.
        context.getContentResolver().update(ContentUris.withAppendedId(NdmContract.MEDIA_URI, mediaId), values, null, null);
    }
}

/*
 * Builds the local SQLite schema on first open: eleven tables named by TableNames and
 * NdmContract's column constants, plus two read views that join conversation events with their
 * media, location, status and live location rows. Access goes through getInstance, which hands out
 * one shared helper per application context, so every caller works on the same database. Rows
 * refer to each other by plain INTEGER ids with no foreign key clauses, so nothing cascades or
 * checks that a referenced row exists; the writers must keep those ids consistent.
 */
package com.motorola.ptt.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.motorola.ptt.data.NdmContract.CampaignColumns;
import com.motorola.ptt.data.NdmContract.CapabilitiesColumns;
import com.motorola.ptt.data.NdmContract.ConversationColumns;
import com.motorola.ptt.data.NdmContract.ConversationEventColumns;
import com.motorola.ptt.data.NdmContract.CrowdColumns;
import com.motorola.ptt.data.NdmContract.CrowdMemberColumns;
import com.motorola.ptt.data.NdmContract.LiveLocationColumns;
import com.motorola.ptt.data.NdmContract.LocationColumns;
import com.motorola.ptt.data.NdmContract.MediaColumns;
import com.motorola.ptt.data.NdmContract.NewContactColumns;
import com.motorola.ptt.data.NdmContract.StatusColumns;
import com.motorola.ptt.data.NdmContract.TableNames;

/** Creates the tables and views that NdmContentProvider serves, with NdmContract's columns. */
public class NdmDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ndm.db";
    /**
     * onCreate runs only when the database does not exist yet. A database that is already
     * installed at this version is opened as it is, so schema changes here do not reach existing
     * installs unless this number is raised.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * AUTOINCREMENT makes SQLite never reuse the id of a deleted row, so a stale id kept elsewhere
     * cannot point at a newer row.
     */
    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT";

    /**
     * Shared by all callers; it is replaced only when a caller's application context differs from
     * the one the helper was built with.
     */
    private static NdmDatabaseHelper sInstance;

    /**
     * Synchronized so that two threads asking at once cannot build two helpers over the same file.
     */
    public static synchronized NdmDatabaseHelper getInstance(Context context) {
        // one helper per application (each Robolectric test has its own)
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new NdmDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Always the application context, so the helper keeps no activity alive; getInstance also
     * compares against it.
     */
    private final Context mContext;

    private NdmDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TableNames.CONVERSATION_TABLE + " (" + ID + ", "
                + ConversationColumns.ADDRESS + " TEXT, "
                + ConversationColumns.CROWD_ID + " INTEGER, "
                + ConversationColumns.LAST_EVENT_TIMESTAMP + " INTEGER)");
        // Each event points at its conversation and, optionally, at one media, location or live
        // location row by id. Flag columns are 0/1 integers that default to 0, so an insert that
        // omits is_new leaves the event out of the new events view.
        db.execSQL("CREATE TABLE " + TableNames.CONVERSATION_EVENTS_TABLE + " (" + ID + ", "
                + ConversationEventColumns.DIRECTION + " INTEGER, "
                + ConversationEventColumns.TYPE + " INTEGER, "
                + ConversationEventColumns.SUBTYPE + " INTEGER, "
                + ConversationEventColumns.ORIGINATOR_ADDRESS + " TEXT, "
                + ConversationEventColumns.TIMESTAMP + " INTEGER, "
                + ConversationEventColumns.SECTION_TIMESTAMP + " INTEGER, "
                + ConversationEventColumns.LIVE_LOCATION_ID + " INTEGER, "
                + ConversationEventColumns.LOCATION_ID + " INTEGER, "
                + ConversationEventColumns.MEDIA_ID + " INTEGER, "
                + ConversationEventColumns.DURATION + " INTEGER, "
                + ConversationEventColumns.IS_NEW + " INTEGER DEFAULT 0, "
                + ConversationEventColumns.TECHNOLOGY + " INTEGER, "
                + ConversationEventColumns.NUMBER_OF_STREAMED + " INTEGER, "
                + ConversationEventColumns.CONVERSATION_ID + " INTEGER, "
                + ConversationEventColumns.MISSED + " INTEGER DEFAULT 0, "
                + ConversationEventColumns.IS_FROM_PORTAL + " INTEGER DEFAULT 0, "
                + ConversationEventColumns.IS_FORWARD + " INTEGER DEFAULT 0, "
                + ConversationEventColumns.CONTROL_MESSAGE_DATA + " TEXT)");
        db.execSQL("CREATE TABLE " + TableNames.MEDIA_TABLE + " (" + ID + ", "
                + MediaColumns.REMOTE_ID + " TEXT, "
                + MediaColumns.NAME + " TEXT, "
                + MediaColumns.PATH + " TEXT, "
                + MediaColumns.TEXT + " TEXT, "
                + MediaColumns.SIZE + " INTEGER, "
                + MediaColumns.STATUS + " INTEGER, "
                + MediaColumns.THUMBNAIL_PATH + " TEXT)");
        db.execSQL("CREATE TABLE " + TableNames.LOCATION_TABLE + " (" + ID + ", "
                + LocationColumns.REMOTE_ID + " TEXT, "
                + LocationColumns.LATITUDE + " REAL, "
                + LocationColumns.LONGITUDE + " REAL)");
        // Status rows point back at their event, the reverse of how media and location are linked,
        // so one event can have several status rows.
        db.execSQL("CREATE TABLE " + TableNames.STATUS_TABLE + " (" + ID + ", "
                + StatusColumns.ADDRESS + " TEXT, "
                + StatusColumns.CONVERSATION_EVENT_ID + " INTEGER, "
                + StatusColumns.STATUS + " INTEGER, "
                + StatusColumns.TIMESTAMP + " INTEGER)");
        db.execSQL("CREATE TABLE " + TableNames.LIVE_LOCATION_TABLE + " (" + ID + ", "
                + LiveLocationColumns.LAST_UPDATED + " INTEGER, "
                + LiveLocationColumns.LATITUDE + " REAL, "
                + LiveLocationColumns.LONGITUDE + " REAL, "
                + LiveLocationColumns.DURATION + " INTEGER, "
                + LiveLocationColumns.SESSION_NUMBER + " INTEGER)");
        // is_active defaults to 1, so a new crowd shows up in the lists that filter on is_active =
        // 1 until it is explicitly set to 0.
        db.execSQL("CREATE TABLE " + TableNames.CROWD_TABLE + " (" + ID + ", "
                + CrowdColumns.ADDRESS + " TEXT, "
                + CrowdColumns.ALIAS + " TEXT, "
                + CrowdColumns.VERSION + " INTEGER, "
                + CrowdColumns.AUTO_VOICE_NOTE_ENABLED + " INTEGER DEFAULT 0, "
                + CrowdColumns.IS_ACTIVE + " INTEGER DEFAULT 1, "
                + CrowdColumns.IS_PTT_FEATURE_DISABLED + " INTEGER DEFAULT 0, "
                + CrowdColumns.IS_BROADCAST + " INTEGER DEFAULT 0, "
                + CrowdColumns.OWNER_ADDRESS + " TEXT, "
                + CrowdColumns.IS_ENTERPRISE + " INTEGER DEFAULT 0, "
                + CrowdColumns.IS_EXIT_RESTRICTED + " INTEGER DEFAULT 0, "
                + CrowdColumns.ALIAS_NORMALIZED + " TEXT)");
        // There is one membership row per crowd and address; no unique constraint stops the same
        // address from being added to one crowd twice.
        db.execSQL("CREATE TABLE " + TableNames.CROWD_MEMBER_TABLE + " (" + ID + ", "
                + CrowdMemberColumns.CROWD_ID + " INTEGER, "
                + CrowdMemberColumns.ADDRESS + " TEXT, "
                + CrowdMemberColumns.ANDROID_CONTACT_ID + " INTEGER)");
        db.execSQL("CREATE TABLE " + TableNames.CAPABILITIES_TABLE + " (" + ID + ", "
                + CapabilitiesColumns.ADDRESS + " TEXT, "
                + CapabilitiesColumns.TIMESTAMP + " INTEGER, "
                + CapabilitiesColumns.TYPE_BITMASK + " INTEGER, "
                + CapabilitiesColumns.OMICRON_CALL_FAIL_COUNT + " INTEGER DEFAULT 0, "
                + CapabilitiesColumns.OMICRON_CALL_FAIL_TIMESTAMP + " INTEGER)");
        db.execSQL("CREATE TABLE " + TableNames.CAMPAIGN_TABLE + " (" + ID + ", "
                + CampaignColumns.CAMPAIGN_ID + " TEXT)");
        db.execSQL("CREATE TABLE " + TableNames.NEW_CONTACTS_TABLE + " (" + ID + ", "
                + NewContactColumns.NEW_CONTACT_ID + " INTEGER)");

        // The view SQL names tables and columns literally rather than through the contract
        // constants, so those constants must keep these exact values. The LEFT JOINs keep every
        // event even when it has no media, location, status or live location, and fill the joined
        // columns with null. The status join is one-to-many, so an event with three status rows
        // appears three times.
        db.execSQL("CREATE VIEW " + TableNames.CONVERSATION_EVENTS_VIEW + " AS SELECT e.*, "
                + "m.text AS text, l.latitude AS latitude, l.longitude AS longitude, s.status AS status, "
                + "m.size AS size, m.name AS name, m.path AS path, m.remote_id AS media_remote_id, "
                + "l.remote_id AS location_remote_id, ll.last_updated AS last_updated, "
                + "m.thumbnail_path AS thumbnail_path, s._id AS status_id, s.timestamp AS status_timestamp, "
                + "s.address AS status_address, ll.session_number AS session_number, "
                + "ll.duration AS live_location_duration, ll.latitude AS live_location_latitude, "
                + "ll.longitude AS live_location_longitude "
                + "FROM conversation_events e "
                + "LEFT JOIN media m ON e.media_id = m._id "
                + "LEFT JOIN location l ON e.location_id = l._id "
                + "LEFT JOIN status s ON s.conversation_event_id = e._id "
                + "LEFT JOIN live_location ll ON e.live_location_id = ll._id");
        // The inner JOIN drops events whose conversation_id matches no conversation. Only rows
        // with is_new = 1 pass, and each row also carries the conversation's address and crowd_id.
        db.execSQL("CREATE VIEW " + TableNames.NEW_EVENTS_VIEW + " AS SELECT e._id AS _id, "
                + "c.address AS address, e.conversation_id AS conversation_id, "
                + "e.originator_address AS originator_address, e.timestamp AS timestamp, e.is_new AS is_new, "
                + "e.type AS type, e.subtype AS subtype, e.media_id AS media_id, m.remote_id AS remote_id, "
                + "m.path AS path, e.missed AS missed, c.crowd_id AS crowd_id, m.text AS text, "
                + "e.is_from_portal AS is_from_portal, e.control_message_data AS control_message_data "
                + "FROM conversation_events e JOIN conversation c ON e.conversation_id = c._id "
                + "LEFT JOIN media m ON e.media_id = m._id WHERE e.is_new = 1");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

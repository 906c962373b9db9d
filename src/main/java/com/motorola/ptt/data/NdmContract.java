package com.motorola.ptt.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class NdmContract {

    /**
     * Every URI below is built from this authority, so it must match the authority the provider
     * declares in the manifest, or resolving any of these URIs fails.
     */
    public static final String AUTHORITY = "com.motorola.ptt.data.v2.com.motorola.ptt.prip.br";

    /**
     * The trailing slash lets a table name be appended directly as the first path segment.
     */
    public static final String BASE_URI = "content://" + AUTHORITY + "/";

    /**
     * Interface fields are implicitly public static final, and these String values are
     * compile-time constants inlined into callers, so changing one requires recompiling the code
     * that uses it.
     */
    public interface TableNames {
        String MYINFO_TABLE = "myinfo";

        String LOCATION_TABLE = "location";

        String MEDIA_TABLE = "media";

        String CAPABILITIES_TABLE = "capabilities";

        /*
         * Table with all the communications. E.g. Regular calls, emergency
         * calls, private and open messages (all kinds), forward requests and
         * forward responses.
         */
        String CONVERSATION_EVENTS_TABLE = "conversation_events";

        /*
         * Table with only the most recent communications for a specific
         * conversation (one of the possible conversations with Private
         * messages, Private calls, Open conversations and Open calls or other
         * special conversations like emergency or very instant calls).
         */
        String CONVERSATION_TABLE = "conversation";

        /*
         * The new contacts of the conversation_events table. The new incoming
         * or outgoing events will be updated here for each contact (user
         * or Open conversation) involved.
         */
        String NEW_CONTACTS_TABLE = "new_contacts";

        /*
         * The new events of the conversation_events table. The events will be
         * updated here for each contact (user or Open conversation) involved.
         */
        String NEW_EVENTS_VIEW = "new_events";

        String CROWD_TABLE = "crowd";

        String CROWD_MEMBER_TABLE = "crowd_member";

        String CAMPAIGN_TABLE = "campaign";

        String CONVERSATION_EVENTS_VIEW = "conversation_events_view";

        String STATUS_TABLE = "status";

        String LIVE_LOCATION_TABLE = "live_location";
    }

    public interface QueryParams {

        /*
         * The remote id of the media field in the conversation_events table.
         * This information is in the media table.
         */
        String MEDIA_REMOTE_ID = "remote_id";

        /*
         * The media id field in the conversation_events table. The valid values
         * are set in TableNames.MEDIA_TABLE.
         */
        String MEDIA_ID = "media_id";

        /*
         * The conversation id field in the conversation_events table. The valid values
         * are set in TableNames.CONVERSATION_TABLE.
         */
        String CONVERSATION_ID = "conversation_id";

        /*
         * The address field in the conversation_events table.
         */
        String ADDRESS = "address";

        /*
         * The local path field of the media field in the conversation_events
         * table. This information is in the media table.
         */
        String MEDIA_PATH = "media_path";

        /*
         * The remote id field in the conversation_events table. The valid values
         * are set in TableNames.LOCATION_TABLE.
         */
        String LOCATION_REMOTE_ID = "location_remote_id";

        /*
         * The live location id field in the conversation_events table. The valid values
         * are set in TableNames.LIVE_LOCATION_TABLE.
         */
        String LIVE_LOCATION_ID = "live_location_id";

        String CONVERSATION_EVENT_ID = "conversation_event_id";

        String EVENT_TYPE = "event_type";

        String EVENT_STATUS = "event_status";
    }

    /**
     * This must stay declared above the URIs derived from it (LOCATION_URI through
     * LIVE_LOCATION_URI). Uri fields are not compile-time constants and are initialized in textual
     * order, so an earlier use would read null and build the path "null/location".
     */
    public static final Uri CONVERSATION_EVENTS_URI = Uri.parse(BASE_URI
            + TableNames.CONVERSATION_EVENTS_TABLE);

    public static final Uri CROWDS_URI = Uri.parse(BASE_URI
            + TableNames.CROWD_TABLE);

    /**
     * The path segment is "crowd_WITH_MEMBERS_COUNT" with mixed case. Uri paths are
     * case-sensitive, so whatever matches this URI must use the exact same casing.
     */
    public static final Uri CROWDS_WITH_MEMBERS_COUNT_URI = Uri.parse(NdmContract.BASE_URI
            + NdmContract.TableNames.CROWD_TABLE + "_WITH_MEMBERS_COUNT");

    public static final Uri CROWDS_MEMBER_URI = Uri.parse(BASE_URI
            + TableNames.CROWD_MEMBER_TABLE);

    public static final Uri CAMPAIGN_URI = Uri.parse(BASE_URI
            + TableNames.CAMPAIGN_TABLE);

    /**
     * This concatenates the Uri's string form, so the result is BASE_URI +
     * "conversation_events/location". It is a sub-path of the events URI, not the top-level
     * "location" table path.
     */
    public static final Uri LOCATION_URI = Uri.parse(CONVERSATION_EVENTS_URI
            + "/location");

    public static final Uri MYINFO_URI = Uri.parse(CONVERSATION_EVENTS_URI
            + "/myinfo");

    public static final Uri MEDIA_URI = Uri.parse(CONVERSATION_EVENTS_URI
            + "/media");

    public static final Uri CAPABILITIES_URI = Uri.parse(BASE_URI
                    + TableNames.CAPABILITIES_TABLE);

    public static final Uri CONVERSATION_EVENTS_NEWEST_URI = Uri
            .parse(CONVERSATION_EVENTS_URI + "/newest");

    public static final Uri CONVERSATION_URI = Uri.parse(BASE_URI
            + TableNames.CONVERSATION_TABLE);

    /**
     * This relies on CONVERSATION_URI being initialized above it, and yields BASE_URI +
     * "conversation/recents".
     */
    public static final Uri CONVERSATION_MOST_RECENT_URI = Uri
            .parse(CONVERSATION_URI + "/recents");

    public static final Uri CONVERSATION_LAST_CALLER = Uri
            .parse(CONVERSATION_URI + "/last_caller");

    public static final Uri CONVERSATION_EVENTS_VIEW_URI = Uri.parse(BASE_URI
            + TableNames.CONVERSATION_EVENTS_VIEW);

    public static final Uri NEW_CONTACTS_URI = Uri.parse(BASE_URI
            + TableNames.NEW_CONTACTS_TABLE);

    public static final Uri NEW_EVENTS_URI = Uri.parse(BASE_URI
            + TableNames.NEW_EVENTS_VIEW);

    public static final Uri EVENT_STATUS_URI = Uri.parse(CONVERSATION_EVENTS_URI
            + "/status");

    public static final Uri LIVE_LOCATION_URI = Uri.parse(CONVERSATION_EVENTS_URI
            + "/live_location");

    public interface MyInfoColumns extends BaseColumns {
        String NAME = "name";

        String PTT1 = "ptt1";

        String PTT2 = "ptt2";

        String PHONE1 = "phone1";

        String PHONE1_TYPE = "phone1_type";

        String PHONE2 = "phone2";

        String PHONE2_TYPE = "phone2_type";

        String MAIL1 = "mail1";

        String MAIL1_TYPE = "mail1_type";

        String MAIL2 = "mail2";

        String MAIL2_TYPE = "mail2_type";

        String TALKGROUP = "talkgroup";
    }

    public interface LiveLocationColumns extends BaseColumns {
        String LAST_UPDATED = "last_updated";

        String LATITUDE = "latitude";

        String LONGITUDE = "longitude";

        String DURATION = "duration";

        String SESSION_NUMBER = "session_number";
    }

    public interface LocationColumns extends BaseColumns {
        String REMOTE_ID = "remote_id";

        String LATITUDE = "latitude";

        String LONGITUDE = "longitude";
    }

    public interface MediaColumns extends BaseColumns {
        String REMOTE_ID = "remote_id";

        String NAME = "name";

        String PATH = "path";

        String TEXT = "text";

        String SIZE = "size";

        String STATUS = "status";

        String THUMBNAIL_PATH = "thumbnail_path";
    }

    public interface NewContactColumns extends BaseColumns {
        String NEW_CONTACT_ID = "contact_id";
    }

    public interface CapabilitiesColumns extends BaseColumns {

        String ADDRESS = "address";

        String TIMESTAMP = "timestamp";

        String TYPE_BITMASK = "type_bitmask";

        String OMICRON_CALL_FAIL_COUNT = "omicron_call_fail_count";

        String OMICRON_CALL_FAIL_TIMESTAMP = "omicron_call_fail_timestamp";
    }

    public interface ConversationEventColumns extends BaseColumns {

        String DIRECTION = "direction";

        String TYPE = "type";

        String SUBTYPE = "subtype";

        String ORIGINATOR_ADDRESS = "originator_address";

        String TIMESTAMP = "timestamp";

        String SECTION_TIMESTAMP = "section_timestamp";

        String LIVE_LOCATION_ID = "live_location_id";

        String LOCATION_ID = "location_id";

        String MEDIA_ID = "media_id";

        String DURATION = "duration";

        String IS_NEW = "is_new";

        String TECHNOLOGY = "technology";

        String NUMBER_OF_STREAMED = "number_of_streamed";

        String CONVERSATION_ID = "conversation_id";

        String MISSED = "missed";

        String IS_FROM_PORTAL = "is_from_portal";

        String IS_FORWARD = "is_forward";

        String CONTROL_MESSAGE_DATA = "control_message_data";
    }

    public interface ConversationColumns extends BaseColumns {

        String ADDRESS = "address";

        String CROWD_ID = "crowd_id";

        String LAST_EVENT_TIMESTAMP = "last_event_timestamp";
    }

    public interface NewEventsColumns extends BaseColumns {
        /**
         * This hides BaseColumns._ID with the same value "_id", so either reference names the same
         * column.
         */
        String _ID = "_id";

        String ADDRESS = "address";

        String CONVERSATION_ID = "conversation_id";

        String ORIGINATOR_ADDRESS = "originator_address";

        String TIMESTAMP = "timestamp";

        String IS_NEW = "is_new";

        String TYPE = "type";

        String SUBTYPE = "subtype";

        String MEDIA_ID = "media_id";

        /**
         * In this view the media remote id column is "remote_id", while
         * ConversationEventsViewColumns uses "media_remote_id" for the same-named constant. Each
         * constant must stay with its own interface.
         */
        String MEDIA_REMOTE_ID = "remote_id";

        String PATH = "path";

        String MISSED = "missed";

        String CROWD_ID = "crowd_id";

        String TEXT = "text";

        String IS_FROM_PORTAL = "is_from_portal";

        String CONTROL_MESSAGE_DATA = "control_message_data";
    }

    public interface CrowdColumns extends BaseColumns {

        String ADDRESS = "address";

        String ALIAS = "alias";

        String VERSION = "version";

        /**
         * The constant name and the column string differ. The string "voice_note_enabled" is what
         * a query actually reads or writes.
         */
        String AUTO_VOICE_NOTE_ENABLED = "voice_note_enabled";

        String IS_ACTIVE = "is_active";

        String IS_PTT_FEATURE_DISABLED = "is_ptt_feature_disabled";

        String IS_BROADCAST = "is_broadcast";

        String OWNER_ADDRESS = "owner_address";

        String IS_ENTERPRISE = "is_enterprise";

        String IS_EXIT_RESTRICTED = "is_exit_restricted";

        String ALIAS_NORMALIZED = "alias_normalized";
    }

    /**
     * This inherits every CrowdColumns name and adds only the member count column.
     */
    public interface CrowdWithMembersCountColumns extends CrowdColumns {

        String NUMBER_OF_MEMBERS = "number_members";
    }

    public interface CrowdMemberColumns extends BaseColumns {

        String CROWD_ID = "crowd_id";

        String ADDRESS = "address";

        String ANDROID_CONTACT_ID = "android_contact_id";
    }

    public interface CampaignColumns extends BaseColumns {
        String CAMPAIGN_ID = "campaign_id";
    }

    /**
     * This inherits every ConversationEventColumns name and adds the media, location, status and
     * live-location fields. LIVE_LOCATION_ID repeats the inherited value, so both references give
     * "live_location_id".
     */
    public interface ConversationEventsViewColumns extends ConversationEventColumns {

        String TEXT = "text";

        String LATITUDE = "latitude";

        String LONGITUDE = "longitude";

        String STATUS = "status";

        String SIZE = "size";

        String NAME = "name";

        String PATH = "path";

        String MEDIA_REMOTE_ID = "media_remote_id";

        String LOCATION_REMOTE_ID = "location_remote_id";

        String LAST_UPDATED = "last_updated";

        String THUMBNAIL_PATH = "thumbnail_path";

        String STATUS_ID = "status_id";

        String STATUS_TIMESTAMP = "status_timestamp";

        String STATUS_ADDRESS = "status_address";

        String SESSION_NUMBER = "session_number";

        String LIVE_LOCATION_DURATION = "live_location_duration";

        String LIVE_LOCATION_LATITUDE = "live_location_latitude";

        String LIVE_LOCATION_LONGITUDE = "live_location_longitude";

        String LIVE_LOCATION_ID = "live_location_id";
    }

    public interface StatusColumns extends BaseColumns {

        String ADDRESS = "address";

        String CONVERSATION_EVENT_ID = "conversation_event_id";

        String STATUS = "status";

        String TIMESTAMP = "timestamp";

    }
}

/*
 * Exposes the app's SQLite database through content URIs. A static UriMatcher turns each path into
 * an int code, and a SparseArray maps that same code to a table name or a join expression. query
 * uses the code to pick a projection map, WHERE fragments built from query parameters or the
 * trailing id segment, a default sort order and a row limit, then runs everything through
 * SQLiteQueryBuilder. insert, update and delete accept a narrower set of codes, run straight
 * against SQLiteDatabase, and notify observers of the URI they were given. All calls share the
 * helper set in onCreate.
 */
package com.motorola.ptt.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.SparseArray;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.data.db.NdmDatabaseHelper;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class NdmContentProvider extends ContentProvider {

	private final static String TAG = NdmContentProvider.class.getSimpleName();

	/**
	 * Set in onCreate and used by every query and write to obtain a readable or writable database;
	 * shutdown closes it.
	 */
	private NdmDatabaseHelper dbHelper;

	private static final String AUTHORITY = NdmContract.AUTHORITY;

	/**
	 * Match codes returned by sUriMatcher. Each one is also a key in sUriMatchTableArray, so a new
	 * code needs an entry in both plus a case in every operation that should accept it.
	 */
	private static final int LOCATION = 0;

	private static final int CROWD_MEMBER = 2;

	private static final int CAPABILITIES = 3;

	private static final int CONVERSATION = 4;

	private static final int CONVERSATION_EVENTS = 5;

	private static final int CROWD = 6;

	private static final int LOCATION_ID = 7;

	private static final int CROWD_MEMBER_ID = 9;

	private static final int CAPABILITIES_ID = 10;

	private static final int CONVERSATION_ID = 11;

	private static final int CONVERSATION_MEDIA = 12;

	private static final int CONVERSATION_MOST_RECENT = 13;

	private static final int CONVERSATION_EVENTS_ID = 14;

	private static final int CONVERSATION_EVENTS_NEWEST = 15;

	private static final int CROWD_ID = 16;

	private static final int CAMPAIGN = 17;

	private static final int CROWD_WITH_MEMBERS_COUNT = 18;

	private static final int CROWD_WITH_MEMBERS_COUNT_ID = 19;

	private static final int MEDIA = 20;

	private static final int MEDIA_ID = 21;

	private static final int NEW_CONTACT = 22;

	private static final int NEW_CONTACT_ID = 23;

	private static final int NEW_EVENTS = 24;

	private static final int EVENT_STATUS = 25;

	private static final int EVENT_STATUS_ID = 26;

	private static final int CONVERSATION_EVENTS_VIEW = 27;

	private static final int CONVERSATION_LAST_CALLER = 28;

	private static final int LIVE_LOCATION = 29;

	private static final int LIVE_LOCATION_ID = 30;


	/**
	 * The inner join drops crowds that have no crowd_member rows. A crowd with three member rows
	 * comes back once, with number_members = 3.
	 */
	private static final String JOIN_CROWD_WITH_MEMBERS_COUNT = " inner join (select crowd_member.crowd_id as crowd_id, count(crowd_member._id) as number_members from crowd_member GROUP BY crowd_id ) on crowd_id = crowd._id";

	/**
	 * Produces one row per conversation event, so query must filter and order these rows and limit
	 * them to a single event.
	 */
	private static final String JOIN_LAST_CALLER_CONVERSATION = " inner join conversation_events on conversation_events.conversation_id = c._id";

	/**
	 * Used for both the list path and its "/#" id path, so the two always match.
	 */
	private static final String CROWD_WITH_MEMBERS_COUNT_URI_SUFFIX = "crowd_WITH_MEMBERS_COUNT";

	/**
	 * A '#' segment matches only digits, so paths such as "conversation/media",
	 * "conversation/recents" or "conversation_events/newest" never collide with the numeric id
	 * paths.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * For query codes the value may be a join expression. insert, update and delete pass the value
	 * straight to SQLiteDatabase as a table name, so they accept only codes that map to a plain
	 * table.
	 */
	private static final SparseArray<String> sUriMatchTableArray = new SparseArray<String>();

	static {
		sUriMatcher.addURI(AUTHORITY, "conversation", CONVERSATION);

		sUriMatcher.addURI(AUTHORITY, "conversation/#", CONVERSATION_ID);

		sUriMatcher.addURI(AUTHORITY, "conversation/media", CONVERSATION_MEDIA);

		sUriMatcher.addURI(AUTHORITY, "conversation/recents",
				CONVERSATION_MOST_RECENT);

		sUriMatcher.addURI(AUTHORITY, "conversation/last_caller",
				CONVERSATION_LAST_CALLER);

		sUriMatcher.addURI(AUTHORITY, "conversation_events",
				CONVERSATION_EVENTS);

		sUriMatcher.addURI(AUTHORITY, "conversation_events/#",
				CONVERSATION_EVENTS_ID);

		sUriMatcher.addURI(AUTHORITY, "conversation_events/newest",
				CONVERSATION_EVENTS_NEWEST);

		sUriMatcher.addURI(AUTHORITY, "conversation_events_view",
				CONVERSATION_EVENTS_VIEW);

		sUriMatcher.addURI(AUTHORITY, "new_events", NEW_EVENTS);

		sUriMatcher.addURI(AUTHORITY, "conversation_events/location",
				LOCATION);

		sUriMatcher.addURI(AUTHORITY, "conversation_events/location/#",
				LOCATION_ID);

		sUriMatcher.addURI(AUTHORITY, "crowd_member", CROWD_MEMBER);

		sUriMatcher.addURI(AUTHORITY, "crowd_member/#", CROWD_MEMBER_ID);

		sUriMatcher.addURI(AUTHORITY, "crowd", CROWD);

		sUriMatcher.addURI(AUTHORITY, "crowd/#", CROWD_ID);

		sUriMatcher.addURI(AUTHORITY, CROWD_WITH_MEMBERS_COUNT_URI_SUFFIX,
				CROWD_WITH_MEMBERS_COUNT);

		sUriMatcher.addURI(AUTHORITY, CROWD_WITH_MEMBERS_COUNT_URI_SUFFIX + "/#",
				CROWD_WITH_MEMBERS_COUNT_ID);

		sUriMatcher.addURI(AUTHORITY, "capabilities", CAPABILITIES);

		sUriMatcher.addURI(AUTHORITY, "capabilities/#", CAPABILITIES_ID);

		sUriMatcher.addURI(AUTHORITY, "campaign", CAMPAIGN);

		sUriMatcher.addURI(AUTHORITY, "conversation_events/media", MEDIA);

		sUriMatcher.addURI(AUTHORITY, "conversation_events/media/#", MEDIA_ID);

		sUriMatcher.addURI(AUTHORITY, "new_contacts", NEW_CONTACT);

		sUriMatcher.addURI(AUTHORITY, "new_contacts/#", NEW_CONTACT_ID);

		sUriMatcher.addURI(AUTHORITY, "conversation_events/status",
				EVENT_STATUS);

		sUriMatcher.addURI(AUTHORITY, "conversation_events/status/#",
				EVENT_STATUS_ID);

		sUriMatcher.addURI(AUTHORITY, "conversation_events/live_location",
				LIVE_LOCATION);

		sUriMatcher.addURI(AUTHORITY, "conversation_events/live_location/#",
				LIVE_LOCATION_ID);

		sUriMatchTableArray.put(LOCATION, "location");
		sUriMatchTableArray.put(LOCATION_ID, "location");
		sUriMatchTableArray.put(CROWD_MEMBER, "crowd_member");
		sUriMatchTableArray.put(CROWD_MEMBER_ID, "crowd_member");
		sUriMatchTableArray.put(CAPABILITIES, "capabilities");
		sUriMatchTableArray.put(CAPABILITIES_ID, "capabilities");
		sUriMatchTableArray.put(CONVERSATION, "conversation");
		sUriMatchTableArray.put(CONVERSATION_LAST_CALLER, "conversation as c " + JOIN_LAST_CALLER_CONVERSATION);
		// Inner joins keep only events that have a media row. query selects m._id as _id, so each
		// result row is one media item.
		sUriMatchTableArray.put(
				CONVERSATION_MEDIA,
				"conversation"
						+ " as c "
						+ "join "
						+ "conversation_events"
						+ " as e on e.conversation_id=c._id "
						+ "join media as m on e.media_id = m._id"
				);

		// SQLite returns the other columns of the row holding max(timestamp), so the subquery
		// yields each conversation's latest event. The left joins keep conversations with no crowd
		// or media, leaving those columns null.
		sUriMatchTableArray.put(CONVERSATION_MOST_RECENT, "conversation" +
				" as c join (select *, max(timestamp) from conversation_events group by conversation_id) as e on e.conversation_id=c._id left join crowd as cr on c.crowd_id = cr._id left join media as m on e.media_id = m._id"
		);
		sUriMatchTableArray.put(NEW_EVENTS, "new_events");
		sUriMatchTableArray.put(CONVERSATION_ID, "conversation");
		sUriMatchTableArray.put(CONVERSATION_EVENTS, "conversation_events");
		sUriMatchTableArray.put(CONVERSATION_EVENTS_ID, "conversation_events");
		sUriMatchTableArray.put(CONVERSATION_EVENTS_NEWEST, "conversation_events");
		sUriMatchTableArray.put(CONVERSATION_EVENTS_VIEW, "conversation_events_view");

		sUriMatchTableArray.put(CROWD, "crowd");
		sUriMatchTableArray.put(CROWD_ID, "crowd");

		sUriMatchTableArray.put(MEDIA, "media");
		sUriMatchTableArray.put(MEDIA_ID, "media");
		sUriMatchTableArray.put(CAMPAIGN, "campaign");
		sUriMatchTableArray.put(CROWD_WITH_MEMBERS_COUNT,
				"crowd" + JOIN_CROWD_WITH_MEMBERS_COUNT);
		sUriMatchTableArray.put(CROWD_WITH_MEMBERS_COUNT_ID,
				"crowd" + JOIN_CROWD_WITH_MEMBERS_COUNT);

        sUriMatchTableArray.put(NEW_CONTACT, "new_contacts");
        sUriMatchTableArray.put(NEW_CONTACT_ID, "new_contacts");

		// The status and live_location paths sit under conversation_events/ but map to their own
		// tables.
		sUriMatchTableArray.put(EVENT_STATUS, "status");
		sUriMatchTableArray.put(EVENT_STATUS_ID, "status");

		sUriMatchTableArray.put(LIVE_LOCATION, "live_location");
        sUriMatchTableArray.put(LIVE_LOCATION_ID, "live_location");
	}

	@Override
	public boolean onCreate() {
		if (getContext() != null) {
			dbHelper = NdmDatabaseHelper.getInstance(getContext());
		}
		// Returning true reports a successful load to the framework; the database itself is opened
		// lazily through dbHelper.
		return true;
	}

	@Override
	public void shutdown() {
		dbHelper.close();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteDatabase db;

        try {
            // If the helper throws Resources.NotFoundException, the method returns null instead of
            // a cursor, so callers must handle a null result.
            db = dbHelper.getReadableDatabase();
        } catch (Resources.NotFoundException e) {
            String error = "Resource not found:\n" + e.getMessage();
            OLog.e(TAG, error);
            return null;
        }
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Map<String, String> projectionMap = null;
		int matchedUri = sUriMatcher.match(uri);

		String defaultSortOrder = "timestamp" + " DESC";
		String limit = null;

		switch (matchedUri) {
		case CONVERSATION_MEDIA:
		    projectionMap = new HashMap<String, String>();

			// The values qualify each column with its join alias, because c, e and m all have
			// columns such as _id.
			projectionMap.put("_id", "m." + "_id");

			projectionMap.put("address", "c." + "address");

			projectionMap.put("last_event_timestamp",
					"c." + "last_event_timestamp");

			projectionMap.put("duration", "e." + "duration");

			projectionMap.put("direction", "e." + "direction");

			projectionMap.put("missed", "e." + "missed");

			projectionMap.put("type", "e." + "type");

			projectionMap.put("subtype", "e." + "subtype");

			projectionMap.put("originator_address", "e."
					+ "originator_address");

			projectionMap.put("control_message_data", "e."
					+ "control_message_data");

			projectionMap.put("path", "m." + "path");

			projectionMap.put("remote_id", "m." + "remote_id");

			projectionMap.put("status", "m." + "status");

			projectionMap.put("text", "m." + "text");

			projectionMap.put("thumbnail_path", "m." + "thumbnail_path");

			qb.setProjectionMap(projectionMap);
			break;
		case CONVERSATION_MOST_RECENT:
			// Newest conversation first unless the caller passes a sort order.
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = defaultSortOrder;
			}
			projectionMap = new HashMap<String, String>();

			// _id here is the conversation's id, so each row is one conversation paired with its
			// latest event.
			projectionMap.put("_id", "c." + "_id");

			projectionMap.put("address", "c." + "address");

			projectionMap.put("last_event_timestamp",
					"c." + "last_event_timestamp");

			projectionMap.put("duration", "e." + "duration");

			projectionMap.put("direction", "e." + "direction");

			projectionMap.put("missed", "e." + "missed");

			projectionMap.put("is_new", "e." + "is_new");

			projectionMap.put("is_forward", "e." + "is_forward");

			projectionMap.put("is_from_portal", "e." + "is_from_portal");

			projectionMap.put("type", "e." + "type");

			projectionMap.put("subtype", "e." + "subtype");

			projectionMap.put("originator_address", "e."
					+ "originator_address");

			projectionMap.put("control_message_data", "e."
					+ "control_message_data");

			projectionMap.put("alias", "cr." + "alias");

			projectionMap.put("owner_address", "cr." + "owner_address");

						projectionMap.put("remote_id", "m." + "remote_id");

			projectionMap.put("text", "m." + "text");

			projectionMap.put("path", "m." + "path");

			projectionMap.put("is_enterprise",
					"cr." + "is_enterprise");

			projectionMap.put("is_broadcast",
					"cr." + "is_broadcast");

			qb.setProjectionMap(projectionMap);

			break;
		case CONVERSATION_LAST_CALLER:
			projectionMap = new HashMap<String, String>();

			projectionMap.put("_id", "c." + "_id");

			projectionMap.put("address", "c." + "address");

			projectionMap.put("crowd_id", "c." + "crowd_id");

			projectionMap.put("last_event_timestamp",
					"c." + "last_event_timestamp");

			qb.setProjectionMap(projectionMap);
			// Keeps only events whose type equals the ordinal of EventType.Call and whose missed
			// column is 0.
			qb.appendWhere("conversation_events" + "." + "type" + " = "
					+ ConversationEvent.EventType.Call.ordinal());

			qb.appendWhere(" AND " + "conversation_events" + "." + "missed"
					+ " = 0");

			// The caller's sortOrder is overwritten. Together with LIMIT 1, the result is the
			// conversation behind the newest answered call.
			limit = "1";
			sortOrder = "timestamp" + " DESC";

			break;
		case CONVERSATION_EVENTS_NEWEST:
			limit = "1";

			sortOrder = "timestamp" + " DESC";
			// Long.parseLong throws NumberFormatException for a non-numeric id, and the parsed
			// number is written into the clause.
			String convId = uri.getQueryParameter("conversation_id");
			if (!TextUtils.isEmpty(convId)) {
				qb.appendWhere("conversation_id" + " = " + Long.parseLong(convId));
			}
			break;

		case CONVERSATION_EVENTS_VIEW:
			String remoteLocationId = uri.getQueryParameter(
					"location_remote_id");

			String remoteMediaId = uri.getQueryParameter(
					"remote_id");

			String messageStatus = uri.getQueryParameter(
					"event_status");

			String liveLocationId = uri.getQueryParameter(
					"live_location_id");

			// Only the first non-empty parameter in this order applies. If both location_remote_id
			// and remote_id are given, only location_remote_id filters.
			if (!TextUtils.isEmpty(remoteLocationId)) {
				qb.appendWhere("location_remote_id" + " = ");
				qb.appendWhereEscapeString(remoteLocationId);
			} else if (!TextUtils.isEmpty(remoteMediaId)) {
				qb.appendWhere("media_remote_id" + " = ");
				qb.appendWhereEscapeString(remoteMediaId);
			} else if (!TextUtils.isEmpty(messageStatus)) {
				qb.appendWhere("status" + " = ");
				qb.appendWhereEscapeString(messageStatus);
			} else if (!TextUtils.isEmpty(liveLocationId)) {
				qb.appendWhere("live_location_id" + " = ");
				qb.appendWhereEscapeString(liveLocationId);
			}
			// falls through
		case CONVERSATION_EVENTS:
			// appendWhereStandalone adds AND when a clause already exists and wraps this chunk in
			// parentheses. For example, location_remote_id=abc with conversation_id=7 gives
			// location_remote_id = 'abc' AND (conversation_id = 7).
			String conversationId = uri
					.getQueryParameter("conversation_id");

			if (!TextUtils.isEmpty(conversationId)) {
				qb.appendWhereStandalone("conversation_id"
						+ " = " + Long.parseLong(conversationId));
			}
			if (TextUtils.isEmpty(sortOrder)) {
				// Events default to oldest first, the opposite of the recents and new_events
				// lists.
				sortOrder = "timestamp" + " ASC";
			}
			break;
		case NEW_EVENTS:

			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "timestamp" + " DESC";
			}
			break;

		case EVENT_STATUS:
			String conversationEventId = uri
					.getQueryParameter("conversation_event_id");

			if (!TextUtils.isEmpty(conversationEventId)) {
				qb.appendWhere("conversation_event_id"
						+ " = " + Long.parseLong(conversationEventId));
			}

			String statusAddress = uri
					.getQueryParameter("address");
			if (!TextUtils.isEmpty(statusAddress)) {
				// AND is added only when both filters are present. For example,
				// conversation_event_id=5 with address=x gives conversation_event_id = 5 AND
				// address = 'x'.
				qb.appendWhere((TextUtils.isEmpty(conversationEventId) ? "" : " AND ") + "address" + " = ");
				qb.appendWhereEscapeString(statusAddress);
			}
			break;
		case CROWD_MEMBER:
			break;
		case CONVERSATION:
			String convAddress = uri
					.getQueryParameter("address");
			if (!TextUtils.isEmpty(convAddress)) {
				qb.appendWhere("address" + " = ");
				qb.appendWhereEscapeString(convAddress);
			}

			break;
		case CAPABILITIES:
			String capsAddress = uri
					.getQueryParameter("address");
			if (!TextUtils.isEmpty(capsAddress)) {
				qb.appendWhere("address" + " = ");
				qb.appendWhereEscapeString(capsAddress);

				// The limit applies only when an address filter is present; without it every
				// capabilities row is returned.
				limit = "1";
			}
			break;
		case LOCATION:
			break;
		case LOCATION_ID:
		case CROWD_MEMBER_ID:
		case CAPABILITIES_ID:
			// The last segment is the digits matched by '#', so it is a number.
			qb.appendWhere(BaseColumns._ID + " = " + uri.getLastPathSegment());
			break;
		case CONVERSATION_ID:
		case CONVERSATION_EVENTS_ID:
			qb.appendWhere(BaseColumns._ID + " = " + uri.getLastPathSegment());
			break;
		case CROWD:
			break;
		case CROWD_ID:
			qb.appendWhere(BaseColumns._ID + " = " + uri.getLastPathSegment());
			break;
		case CROWD_WITH_MEMBERS_COUNT:
		case CAMPAIGN:
		case NEW_CONTACT:
		case LIVE_LOCATION:
			break;
		case CROWD_WITH_MEMBERS_COUNT_ID:
			qb.appendWhere(BaseColumns._ID + " = " + uri.getLastPathSegment());
			break;
		case MEDIA:
			String remoteId = uri
					.getQueryParameter("remote_id");
			if (!TextUtils.isEmpty(remoteId)) {
				qb.appendWhere("remote_id" + " = ");
				qb.appendWhereEscapeString(remoteId);
			}

			String mediaPath = uri
					.getQueryParameter("media_path");
			if (!TextUtils.isEmpty(mediaPath)) {
				// With both remote_id and media_path present this gives remote_id = '...' AND path
				// = '...'.
				if (!TextUtils.isEmpty(remoteId)) qb.appendWhere(" AND ");
				qb.appendWhere("path" + " = ");
				qb.appendWhereEscapeString(mediaPath);
			}
			break;
        case MEDIA_ID:
		case NEW_CONTACT_ID:
		case EVENT_STATUS_ID:
		case LIVE_LOCATION_ID:
            qb.appendWhere(BaseColumns._ID + " = " + uri.getLastPathSegment());
			break;
		default:
			// Reached for NO_MATCH and for codes that query does not serve.
			throw new IllegalArgumentException("Unknown Uri " + uri);
		}

		// The table is set after the switch so the join expressions above apply to their codes.
		qb.setTables(sUriMatchTableArray.get(matchedUri));

		if (projectionMap != null) {
			qb.setProjectionMap(projectionMap);
		}

		// The caller's selection is ANDed with the builder's WHERE fragments. limit stays null,
		// meaning no LIMIT, except in the cases that set it.
		Cursor cursor = qb.query(db, projection, selection, selectionArgs,
				null, null, sortOrder, limit);

		// Registers the cursor for changes on this URI; the writes below call notifyChange on the
		// URI they were given.
		cursor.setNotificationUri(
				Objects.requireNonNull(getContext()).getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int matchedUri = sUriMatcher.match(uri);

		// Only list codes that map to plain tables are accepted; id, join and view codes throw.
		switch (matchedUri) {
		case CAPABILITIES:
		case CONVERSATION_EVENTS:
		case CONVERSATION:
		case CROWD_MEMBER:
		case LOCATION:
		case CROWD:
		case MEDIA:
		case CAMPAIGN:
		case NEW_CONTACT:
		case EVENT_STATUS:
		case LIVE_LOCATION:
			break;
		default:
			throw new IllegalArgumentException("Unknown Uri " + uri);
		}

		// SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value is then
		// appended to the returned URI.
		long rowId = db
				.insert(sUriMatchTableArray.get(matchedUri), null, values);

		Uri uriResult = ContentUris.withAppendedId(uri, rowId);

		// Only the URI passed in is notified, not a URI carrying the new row id.
		if (getContext() != null)
			getContext().getContentResolver().notifyChange(uri, null);
		return uriResult;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int matchedUri = sUriMatcher.match(uri);

		switch (matchedUri) {
		case CAPABILITIES:
		case CONVERSATION:
		case MEDIA:
		case NEW_CONTACT:
		case CAMPAIGN:
		case CROWD_MEMBER:
		case CROWD:
		case LOCATION:
		case EVENT_STATUS:
		case LIVE_LOCATION:
			break;
		case CAPABILITIES_ID:
		case CONVERSATION_ID:
		case CONVERSATION_EVENTS_ID:
		case MEDIA_ID:
		case NEW_CONTACT_ID:
		case CROWD_MEMBER_ID:
		case CROWD_ID:
		case LOCATION_ID:
		case EVENT_STATUS_ID:
		case LIVE_LOCATION_ID:
			// Restricts the delete to the row in the path, ANDed in front of any caller selection.
			// For example, crowd/12 with selection "alias=?" gives _id=12 AND alias=?.
			String fieldId = BaseColumns._ID + "=" + uri.getLastPathSegment();
			if (!TextUtils.isEmpty(selection)) {
				selection = fieldId + " AND " + selection;
			} else {
				selection = fieldId;
			}
			break;
		case CONVERSATION_EVENTS: {
			String mediaId = uri
					.getQueryParameter("media_id");
			if (!TextUtils.isEmpty(mediaId)) {
				// With media_id=3 and no caller selection, the delete becomes media_id=3. Without
				// media_id, the caller's selection is used unchanged.
				selection = "media_id" + "=" + Long.parseLong(mediaId)
						+ (TextUtils.isEmpty(selection) ? "" : " AND " + selection);
			}
			break;
		}

		default:
			throw new IllegalArgumentException("Unknown Uri " + uri);
		}

		// A null selection makes SQLiteDatabase.delete remove every row of the table and return
		// the number removed.
		int deletedRows = db.delete(sUriMatchTableArray.get(matchedUri),
				selection, selectionArgs);

		if (getContext() != null)
			getContext().getContentResolver().notifyChange(uri, null);
		return deletedRows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db;
		try {
			db = dbHelper.getWritableDatabase();
		} catch (Resources.NotFoundException e) {
			// Returns 0, as if no rows matched, when the database cannot be opened.
			OLog.e(TAG, "Unexpected error");
			return 0;
		}
		int matchedUri = sUriMatcher.match(uri);

		// Holds a URI-derived filter; it stays null for list codes and for conversation_events
		// without a conversation_id.
		String fieldId = null;
		switch (matchedUri) {
		case CROWD_MEMBER:
		case LOCATION:
		case CROWD:
		case MEDIA:
		case NEW_CONTACT:
		case CAMPAIGN:
		case CAPABILITIES:
		case CONVERSATION:
		case EVENT_STATUS:
		case LIVE_LOCATION:
			break;
		case CAPABILITIES_ID:
		case CONVERSATION_ID:
		case CONVERSATION_EVENTS_ID:
		case CROWD_MEMBER_ID:
		case CROWD_ID:
		case MEDIA_ID:
		case NEW_CONTACT_ID:
		case EVENT_STATUS_ID:
		case LOCATION_ID:
		case LIVE_LOCATION_ID:
			fieldId = BaseColumns._ID + "=" + uri.getLastPathSegment();
			break;
		case CONVERSATION_EVENTS: {
			String conversationId = uri
					.getQueryParameter("conversation_id");
			if (!TextUtils.isEmpty(conversationId)) {
				// Targets every event of that conversation, not a single row.
				fieldId = "conversation_id" + "="
						+ Long.parseLong(conversationId);
			}
			break;
		}

		default:
			throw new IllegalArgumentException("Unknown Uri " + uri);
		}

		// The URI filter comes first, then the caller's selection. If both are empty the update
		// applies to all rows.
		if (!TextUtils.isEmpty(fieldId) && !TextUtils.isEmpty(selection)) {
			selection = fieldId + " AND " + selection;
		} else if (!TextUtils.isEmpty(fieldId)) {
			selection = fieldId;
		}

		int updated = db
				.update(sUriMatchTableArray.get(matchedUri), values, selection,
						selectionArgs);

		if (getContext() != null)
			getContext().getContentResolver().notifyChange(uri, null);
		return updated;
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, so no MIME type is reported.
		return null;
	}

}

/*
 * Stand-in for the device's contacts provider (ContactsContract), which the Robolectric host lacks: it keeps
 * raw contacts with their name and phone-number rows in an in-memory SQLite database, answers the queries the
 * app makes (phones with their contact's id, lookup key and name), inserts (also in batches with back
 * references) and deletes contacts by contact, lookup or raw-contact URI. The start and the tests register it:
 * Robolectric.setupContentProvider(ContactsStubProvider::class.java, ContactsContract.AUTHORITY).
 */
package com.motorola.ptt.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName

class ContactsStubProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT)")
        return true
    }

    /**
     * The contact_id, raw_contact_id and lookup columns all give the raw contact's _id, whereas
     * the Android contacts provider joins raw contacts into contacts with their own ids and an
     * opaque string lookup key.
     */
    private val phones = "SELECT d._id AS _id, r._id AS contact_id, r._id AS raw_contact_id, r._id AS lookup, " +
        "r.name AS display_name, d.data1 AS data1, d.mimetype AS mimetype FROM data d JOIN raw r ON d.raw_contact_id = r._id " +
        "WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        require(uri.toString().startsWith(Phone.CONTENT_URI.toString())) { "Unsupported $uri" }
        val columns = projection?.joinToString(", ") ?: "*"
        val where = if (selection.isNullOrEmpty()) "" else " WHERE $selection"
        val order = if (sortOrder.isNullOrEmpty()) "" else " ORDER BY $sortOrder"
        return db.rawQuery("SELECT $columns FROM ($phones)$where$order", selectionArgs)
            .apply { setNotificationUri(context!!.contentResolver, ContactsContract.AUTHORITY_URI) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = when (uri) {
            ContactsContract.RawContacts.CONTENT_URI -> db.insert("raw", "name", ContentValues())
            ContactsContract.Data.CONTENT_URI -> {
                val rawId = values!!.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)
                val mimetype = values.getAsString(ContactsContract.Data.MIMETYPE)
                if (mimetype == StructuredName.CONTENT_ITEM_TYPE) {
                    db.update("raw", ContentValues().apply { put("name", values.getAsString(StructuredName.DISPLAY_NAME)) },
                        "_id = ?", arrayOf(rawId.toString()))
                }
                db.insert("data", null, ContentValues().apply {
                    put("raw_contact_id", rawId); put("mimetype", mimetype); put("data1", values.getAsString("data1"))
                })
            }
            else -> throw IllegalArgumentException("Unsupported $uri")
        }
        changed()
        return ContentUris.withAppendedId(uri, id)
    }

    /** Deletes the contact whose id ends the URI (contacts/#, contacts/lookup/key/#, raw_contacts/#). */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = uri.lastPathSegment!!.toLong().toString()
        db.delete("data", "raw_contact_id = ?", arrayOf(id))
        val count = db.delete("raw", "_id = ?", arrayOf(id))
        changed()
        return count
    }

    /**
     * Changes no row and returns 0 for every URI, unlike the Android contacts provider, which
     * updates the matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    /**
     * Null for every URI, where the Android provider names the MIME type of each.
     */
    override fun getType(uri: Uri): String? = null

    private fun changed() = context!!.contentResolver.notifyChange(ContactsContract.AUTHORITY_URI, null)
}

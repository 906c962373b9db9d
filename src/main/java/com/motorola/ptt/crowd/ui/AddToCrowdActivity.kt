/*
 * Lists the active groups in a plain list. A tap inserts the contact passed in the extras as a
 * member of the tapped group, then the screen closes. The group query and the member insert each
 * run on a plain background thread, and only the adapter update goes back to the UI thread.
 */
package com.motorola.ptt.crowd.ui

import android.content.ContentValues
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.data.NdmContract.CrowdColumns
import com.motorola.ptt.data.NdmContract.CrowdMemberColumns

/** Adds the contact of the extras "address" and "name" to the group the user taps. */
class AddToCrowdActivity : BaseActivity() {

    /**
     * ArrayAdapter's simple_list_item_1 rows show toString, so the alias is the visible label.
     */
    private class CrowdItem(val id: Long, val alias: String) {
        override fun toString() = alias
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an address there is nothing to add, so the activity finishes and onCreate
        // returns at once.
        val address = intent.getStringExtra("address") ?: return finish()
        val name = intent.getStringExtra("name") ?: address
        title = getString(R.string.add_to_crowd_title, name)
        val list = ListView(this)
        setContentView(list)
        val adapter = ArrayAdapter<CrowdItem>(this, android.R.layout.simple_list_item_1)
        list.adapter = adapter
        val resolver = contentResolver
        Thread {
            val crowds = mutableListOf<CrowdItem>()
            resolver.query(NdmContract.CROWDS_URI, arrayOf(CrowdColumns._ID, CrowdColumns.ALIAS, CrowdColumns.ADDRESS),
                CrowdColumns.IS_ACTIVE + " = 1", null, CrowdColumns.ALIAS + " COLLATE NOCASE ASC")?.use {
                // Column indexes follow the projection order, and a group with no alias shows its
                // address instead.
                while (it.moveToNext()) crowds.add(CrowdItem(it.getLong(0), it.getString(1) ?: it.getString(2)))
            }
            // All groups are added in one call, so the list is notified once rather than once per
            // group.
            runOnUiThread { adapter.addAll(crowds) }
        }.start()
        list.setOnItemClickListener { _, _, position, _ ->
            val crowd = adapter.getItem(position)!!
            val values = ContentValues().apply {
                put(CrowdMemberColumns.CROWD_ID, crowd.id)
                put(CrowdMemberColumns.ADDRESS, address)
            }
            // The toast and finish do not wait for this insert to complete.
            Thread { resolver.insert(NdmContract.CROWDS_MEMBER_URI, values) }.start()
            Toast.makeText(this, getString(R.string.add_to_crowd_added, name, crowd.alias), Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}

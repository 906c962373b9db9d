/*
 * Robolectric test of EntryPickerActivity in crowd mode. Two crowds are inserted through the
 * content resolver, and waitFor polls until the list fills. The search view then filters both the
 * list and the empty state. Tapping a row returns that crowd's address as the result and finishes
 * the activity.
 */
package com.motorola.ptt.entry

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.util.AddressType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EntryPickerActivityTest {

    /**
     * Polls for up to 10 seconds, idling the main looper and sleeping 20 ms between checks so that
     * work on other threads can post back. A final idle runs anything posted after the last check.
     * It returns on timeout without failing, so callers assert afterwards.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun picksTheTappedCrowdAndFiltersBySearch() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        listOf("Zeta team" to "g2", "Alpha team" to "g1").forEach { (alias, address) ->
            resolver.insert(NdmContract.CROWDS_URI, ContentValues().apply { put("alias", alias); put("address", address) })
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), EntryPickerActivity::class.java)
            .putExtra("extra_entry_picker_type", AddressType.Crowd)
        val activity = Robolectric.buildActivity(EntryPickerActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.entries_recycler_view)
        waitFor { list.adapter!!.itemCount == 2 }
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(activity.getString(R.string.entry_picker_title_group), activity.supportActionBar!!.title)

        val toolbar = activity.findViewById<Toolbar>(R.id.tool_bar)
        val search = toolbar.menu.findItem(R.id.search).actionView as SearchView
        search.setQuery("zz", false)
        val empty = activity.findViewById<TextView>(R.id.empty_text_title)
        // A query that matches nothing shows the crowd empty text.
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(activity.getString(R.string.entry_picker_empty_list_group), empty.text.toString())
        search.setQuery("alp", false)
        assertEquals(View.GONE, empty.visibility)
        // alp matches Alpha team regardless of case, leaving one row.
        assertEquals(1, list.adapter!!.itemCount)

        // RecyclerView creates view holders only after measure and layout, so the list is laid out
        // by hand before the first holder is looked up.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("g1", shadowOf(activity).resultIntent.getStringExtra("address"))
        assertEquals(true, activity.isFinishing)
    }
}

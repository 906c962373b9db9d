/*
 * Shows report options as rows in a RecyclerView. Each row takes its description, icon and click
 * action from a ReportBottomSheetItem. The adapter holds its own copy of the items, and setItems
 * replaces that copy and redraws every row.
 */
package com.motorola.ptt.schedule.workday.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.schedule.workday.model.ReportBottomSheetItem
import com.motorola.ptt.util.setSafeOnClickListener

class WorkdayReportBottomSheetAdapter(private val context: Context) :
    RecyclerView.Adapter<WorkdayReportBottomSheetAdapter.ViewHolder>() {
    private val list = ArrayList<ReportBottomSheetItem>()

    /**
     * Looks up both child views once, when the row is created, so that binding only has to set
     * their contents.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var descriptionTextView: TextView
        var iconImageView: ImageView

        init {
            descriptionTextView =
                itemView.findViewById(com.motorola.ptt.prip.br.R.id.text_view_description)
            iconImageView = itemView.findViewById(com.motorola.ptt.prip.br.R.id.image_view_icon)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false leaves it to the RecyclerView to attach the row.
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_workday_report, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.descriptionTextView.text = list[position].description
        holder.iconImageView.setImageResource(list[position].icon)
        // Rows are recycled, so the listener is set again on each bind to run the action of the
        // item the row now shows.
        holder.itemView.setSafeOnClickListener(list[position].action)
    }

    /**
     * Copies the items rather than keeping the caller's list, so later changes to that list show
     * only after another call, and an empty list clears the sheet.
     */
    fun setItems(listItems: List<ReportBottomSheetItem>) {
        list.clear()
        list.addAll(listItems)
        notifyDataSetChanged()
    }
}

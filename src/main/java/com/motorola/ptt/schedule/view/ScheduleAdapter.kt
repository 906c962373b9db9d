/*
 * Shows one calendar cell per Schedule, with the weekday and day of month, and marks the day held
 * as selectedItemPosition in the view model. The adapter keeps no selection of its own and reads
 * the view model on every bind. setItems clears and refills the list passed to the constructor, so
 * that list is changed in place. A click logs an analytics event, updates the view model's
 * selection and redraws all rows, so the old and the new selected cell both restyle.
 */
package com.motorola.ptt.schedule.view

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Schedule
import com.motorola.ptt.schedule.viewmodel.ScheduleViewModel
import com.motorola.ptt.util.DateUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScheduleAdapter(
    private val context: Context,
    var schedules: MutableList<Schedule>,
    val scheduleViewModel: ScheduleViewModel
) : RecyclerView.Adapter<ScheduleAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.schedule_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // schedule.date is read as epoch milliseconds by Date, and the same value is checked by
        // isCurrentDay below.
        val schedule = schedules[position]
        val backgroundColor = ContextCompat.getColor(context, R.color.background)

        val date = Date(schedule.date)

        // Pattern E gives the short weekday name in the device locale, with its first letter
        // capitalised. Pattern dd gives a two-digit day, such as 05 for the fifth.
        holder.dayOfWeekTextView.text =
            SimpleDateFormat("E", Locale.getDefault()).format(date).capitalize()
        holder.dateTextView.text =
            SimpleDateFormat("dd", Locale.getDefault()).format(date)

        // Reset first because holders are recycled. The dot then shows if the day has at least one
        // task or a non-null workday.
        holder.indicator.visibility = View.INVISIBLE
        if (!schedule.tasks.isNullOrEmpty()) {
            OLog.d(
                TAG,
                "Tasks of ${schedule.tasks!![0].date}"
            )
            holder.indicator.visibility = View.VISIBLE
        }
        if (schedule.workday != null) {
            holder.indicator.visibility = View.VISIBLE
        }
        // The tint is set on every bind, so a recycled holder does not keep the colour of an
        // earlier selection.
        holder.indicator.setColorFilter(
            if (scheduleViewModel.selectedItemPosition == position) {
                ContextCompat.getColor(context, R.color.secondary_color)
            } else {
                ContextCompat.getColor(context, R.color.theme_color)
            }
        )

        holder.viewHolder.setOnClickListener {
            // Position 0 is logged as today, and every other position as another day.
            if (position == 0){
                AnalyticsWrapper.logScheduleCalendarChangeDay(AnalyticsWrapper.SelectedDay.TODAY)
            }else{
                AnalyticsWrapper.logScheduleCalendarChangeDay(AnalyticsWrapper.SelectedDay.OTHER)
            }
            scheduleViewModel.updateSelectedSchedule(position)
            // Redraws every row because both the previously selected cell and the newly selected
            // one change style.
            notifyDataSetChanged()
        }

        // The today marker shows only when today is not the selected cell. When it is, the
        // selected highlight below is shown instead.
        holder.currentHighlight.visibility =
            if (DateUtils.isCurrentDay(schedule.date) && scheduleViewModel.selectedItemPosition != position) View.VISIBLE else View.GONE

        // Each property set in this branch is also reset in the else branch, so no recycled row
        // keeps bold text or the selected highlight.
        if (scheduleViewModel.selectedItemPosition == position) {
            holder.dayOfWeekTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.secondary_color
                )
            )
            holder.dateTextView.setTextColor(ContextCompat.getColor(context, R.color.secondary_color))
            holder.dayOfWeekTextView.typeface = Typeface.DEFAULT_BOLD
            holder.dateTextView.typeface = Typeface.DEFAULT_BOLD
            holder.selectedWorkdayHighlight.visibility = View.VISIBLE
        } else {
            holder.dayOfWeekTextView.setTextColor(
                ContextCompat.getColor(
                    context, R.color.text_emphasis_high
                )
            )
            holder.dateTextView.setTextColor(
                ContextCompat.getColor(
                    context, R.color.text_emphasis_high
                )
            )

            holder.dayOfWeekTextView.typeface = Typeface.DEFAULT
            holder.dateTextView.typeface = Typeface.DEFAULT
            holder.selectedWorkdayHighlight.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return schedules.size
    }

    /**
     * Copies the entries into the existing list instead of replacing the reference.
     */
    fun setItems(newSchedules: List<Schedule>) {
        schedules.clear()
        schedules.addAll(newSchedules)

        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var viewHolder: ConstraintLayout = itemView.findViewById(R.id.view_holder_schedule)
        var dayOfWeekTextView: TextView = itemView.findViewById(R.id.text_view_day_of_week_schedule)
        var dateTextView: TextView = itemView.findViewById(R.id.text_view_date_schedule)
        var currentHighlight: View = itemView.findViewById(R.id.current_highlight)
        var selectedWorkdayHighlight: View = itemView.findViewById(R.id.selected_highlight)
        var indicator: ImageView = itemView.findViewById(R.id.indicator)
    }

    companion object {
        const val TAG = "ScheduleAdapter"
    }

}

/*
 * Shows the schedule as a horizontal strip of days over the selected day's tasks, with a button
 * for workday reports. Everything is drawn from ScheduleViewModel LiveData. Schedules fill the
 * strip, the selected schedule fills the task list, the message and the report button, and error
 * swaps the message text. Schedules load on every resume, and the report sheet sends the picked
 * report through the view model.
 */
package com.motorola.ptt.schedule.view

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.view.TaskAdapter
import com.motorola.ptt.schedule.viewmodel.ScheduleViewModel
import com.motorola.ptt.schedule.workday.model.ReportBottomSheetItem
import com.motorola.ptt.schedule.workday.model.WorkdayReport
import com.motorola.ptt.schedule.workday.view.WorkdayReportBottomSheetAdapter

/**
 * The schedule: the strip of days above the selected day's tasks, and the workday report sheet
 * for a day with a workday.
 */
class ScheduleActivity : BaseActivity() {

    lateinit var viewModel: ScheduleViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this).get(ScheduleViewModel::class.java)

        // The strip starts empty and is filled by the schedules observer.
        val scheduleAdapter = ScheduleAdapter(this, mutableListOf(), viewModel)
        findViewById<RecyclerView>(R.id.recycler_view_schedule).apply {
            layoutManager = LinearLayoutManager(this@ScheduleActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = scheduleAdapter
        }
        val taskAdapter = TaskAdapter(this, emptyList())
        findViewById<RecyclerView>(R.id.recycler_view_tasks).apply {
            layoutManager = LinearLayoutManager(this@ScheduleActivity)
            adapter = taskAdapter
        }
        val message = findViewById<TextView>(R.id.text_view_schedule_message)
        val reportButton = findViewById<Button>(R.id.btn_workday_report)
        reportButton.setOnClickListener { showWorkdayReport() }

        viewModel.schedules.observe(this) { scheduleAdapter.setItems(it) }
        viewModel.selectedSchedule.observe(this) { schedule ->
            taskAdapter.tasks = schedule.tasks.orEmpty()
            taskAdapter.notifyDataSetChanged()
            // The message shows only for a day without tasks, and its text comes from the error
            // observer.
            message.visibility = if (taskAdapter.tasks.isEmpty()) View.VISIBLE else View.GONE
            // Reports apply only to a day with a workday.
            reportButton.visibility = if (schedule.workday != null) View.VISIBLE else View.GONE
        }
        viewModel.error.observe(this) { failed ->
            message.setText(if (failed) R.string.schedule_load_error else R.string.schedule_no_tasks)
            if (failed) message.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the screen comes to the front, so changes made elsewhere appear.
        viewModel.loadSchedules()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun showWorkdayReport() {
        val sheet = BottomSheetDialog(this)
        val adapter = WorkdayReportBottomSheetAdapter(this)
        // Each entry sends its report type and closes the sheet.
        fun item(text: Int, icon: Int, type: WorkdayReport.Type) = ReportBottomSheetItem(getString(text), icon) {
            viewModel.sendReport(type)
            sheet.dismiss()
        }
        adapter.setItems(listOf(
            item(R.string.workday_report_delay, R.drawable.ic_workday_delay, WorkdayReport.Type.WORKDAY_DELAY),
            item(R.string.workday_report_end_early, R.drawable.ic_workday_end_early, WorkdayReport.Type.WORKDAY_END_EARLY),
            item(R.string.workday_report_skip, R.drawable.ic_workday_skip, WorkdayReport.Type.WORKDAY_SKIP)
        ))
        // The layout must be set before findViewById can find the list inside the sheet.
        sheet.setContentView(R.layout.bottom_sheet_workday_report)
        sheet.findViewById<RecyclerView>(R.id.recycler_view_workday_report)?.let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        sheet.show()
    }
}

/*
 * A read-only screen for one task. The task is decoded from the intent, and the screen closes at
 * once when it is missing. Otherwise the title, status label, scheduled and real time ranges,
 * activity list and location fill the views. The form button passes the same task JSON on to
 * FormActivity.
 */
package com.motorola.ptt.schedule.task.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.trade.form.view.FormActivity
import com.motorola.ptt.util.DateUtils

/**
 * Shows the task given as JSON under "extra_task_value".
 */
class TaskDetailsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_details)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Gson returns null for a null string, so a screen opened without a task finishes instead
        // of showing empty views.
        val task = gson.fromJson(intent.getStringExtra("extra_task_value"), Task::class.java) ?: run {
            finish()
            return
        }
        title = task.title
        findViewById<TextView>(R.id.text_view_task_details_title).text = task.title
        findViewById<TextView>(R.id.text_view_task_details_status).setText(statusLabel(task.taskStatus))
        // The scheduled range uses the planned timestamps, while the real range below comes from
        // the events. A missing end shows as —:—.
        findViewById<TextView>(R.id.text_view_task_details_scheduled).text = getString(
            R.string.task_details_scheduled,
            listOf(task.startTimestamp, task.endTimestamp).joinToString(" - ") {
                it?.let { time -> DateUtils.formatDateTime(this, time, android.text.format.DateUtils.FORMAT_SHOW_TIME) } ?: "—:—"
            })
        findViewById<TextView>(R.id.text_view_task_details_real).text =
            getString(R.string.task_details_real, task.getRealTime(this))
        findViewById<TextView>(R.id.text_view_task_details_activities).text =
            task.activities.joinToString("\n") { "${it.title} (${it.status ?: ""})" }
        findViewById<TextView>(R.id.text_view_task_details_location).apply {
            // An empty or null address falls back to the name, and with no location the row is
            // hidden.
            text = task.location?.let { if (it.address.isNullOrEmpty()) it.name else it.address }
            visibility = if (task.location == null) View.GONE else View.VISIBLE
        }
        // The task's surveys are answered on the form's screen, which sends them for this task.
        findViewById<Button>(R.id.btn_task_form).setOnClickListener {
            startActivity(Intent(this, FormActivity::class.java).putExtra("extra_task_value", gson.toJson(task)))
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        /**
         * The when covers every TaskStatus, so a new status will not compile until it gets a label
         * here.
         */
        fun statusLabel(status: TaskStatus) = when (status) {
            TaskStatus.DONE -> R.string.task_complete_status
            TaskStatus.NEW -> R.string.task_todo_status
            TaskStatus.PENDING -> R.string.task_pending_status
            TaskStatus.LATE -> R.string.task_late_status
            TaskStatus.WORKING -> R.string.task_working_status
            TaskStatus.UNDEFINED -> R.string.error_undefined
        }
    }
}

/*
 * A screen that posts a new task for today to the workday server. The source task, decoded from
 * the intent or a blank one, fills the title field. The button sends a duplicate of it with the
 * typed title. On success it broadcasts a monitoring details update and closes; any failure logs,
 * re-enables the button and shows a toast.
 */
package com.motorola.ptt.schedule.task.management.view

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.api.WorkdayApi
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.util.DateUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Creates a task on the workday server for today. Given a task as JSON under "extra_task_value",
 * the new task is its duplicate (same employee, activities and hours), not yet started.
 */
class TaskCreationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_creation)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val source = intent.getStringExtra("extra_task_value")?.let { gson.fromJson(it, Task::class.java) } ?: Task()
        val titleText = findViewById<EditText>(R.id.edit_text_task_title)
        titleText.setText(source.title)
        findViewById<Button>(R.id.btn_create_task).setOnClickListener { button ->
            button.isEnabled = false
            // The button is already disabled when this call is made, so a double tap cannot create
            // two tasks. Only a failure enables it again.
            WorkdayApi.create(this).createTask(duplicate(source, titleText.text.toString()))
                .enqueue(object : Callback<Task> {
                    override fun onResponse(call: Call<Task>, response: Response<Task>) {
                        // Retrofit does not treat a reply outside 2xx as a failure, so such
                        // replies are sent to failed by hand, with their status code.
                        if (response.isSuccessful) {
                            LocalBroadcastManager.getInstance(this@TaskCreationActivity)
                                .sendBroadcast(Intent("android.intent.action.ACTION_MONITORING_DETAILS_UPDATE"))
                            finish()
                        } else failed("HTTP ${response.code()}")
                    }

                    override fun onFailure(call: Call<Task>, t: Throwable) = failed(t.message)

                    private fun failed(reason: String?) {
                        OLog.e(TAG, "Task not created: $reason")
                        button.isEnabled = true
                        Toast.makeText(this@TaskCreationActivity, R.string.task_creation_error, Toast.LENGTH_LONG).show()
                    }
                })
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val TAG = "TaskCreationActivity"

        /** The source task moved to today, with a new title, no id and nothing done. */
        fun duplicate(source: Task, title: String): Task {
            val today = DateUtils.startOfDay(0)
            // The shift keeps the hours. If source.date is two days before today, the shift is two
            // days of milliseconds, so a 09:00–10:00 slot lands at 09:00–10:00 today. An undated
            // source is not shifted.
            val shift = source.date?.let { today - it } ?: 0L
            // The id is cleared and every activity is reset to NEW with its events dropped, so
            // none of the source's progress carries over.
            return source.copy(
                id = null,
                title = title,
                taskStatus = TaskStatus.NEW,
                date = today,
                startTimestamp = source.startTimestamp?.plus(shift),
                endTimestamp = source.endTimestamp?.plus(shift),
                activities = source.activities.map { it.copy(status = TaskActivityStatus.NEW, events = emptyList()) },
                events = emptyList()
            )
        }
    }
}

/*
 * Binds a list of tasks to RecyclerView rows. Each row shows the task title, an activity-progress
 * suffix, a status-dependent time line and a status chip, all tinted with one status colour. Two
 * status switches run in order during binding: the first sets the time text and the second sets
 * the chip label and colour, and both treat an overdue NEW task as late through
 * SendTaskManager.isTaskLate. Tapping a row stores its position in a LiveData, rebinds every row
 * and opens TaskDetailsActivity with the task serialized as JSON.
 */
package com.motorola.ptt.schedule.task.view

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.custom.SimpleChipView
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener
import java.util.Calendar
import java.util.TimeZone

/**
 * The count and every bind read tasks directly, so after reassigning it the caller must notify the
 * adapter before rows redraw.
 */
class TaskAdapter(private val context: Context, var tasks: List<Task>) :
    RecyclerView.Adapter<TaskAdapter.ViewHolder>() {
    companion object {
        const val TAG = "TaskAdapter"
    }

    /**
     * Starts at 0 and is set to the tapped row's position. Nothing in this class reads it, so it
     * only serves outside observers.
     */
    val selectedItemPosition = MutableLiveData(0)

    /**
     * Looks up the row's views once per inflated layout so that recycled rows skip the
     * findViewById calls. Title and chip ids come from a different R class than the other views.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mainRectangle: View = itemView.findViewById(R.id.background_rectangle)
        var title: TextView = itemView.findViewById(com.motorola.ptt.prip.br.R.id.text_view_task_title)
        var hourRange: TextView = itemView.findViewById(R.id.text_view_task_hour_range)
        var leftRectangle: View = itemView.findViewById(R.id.left_rectangle)
        var chip: SimpleChipView = itemView.findViewById(com.motorola.ptt.prip.br.R.id.chip_status)
        var taskProgress: TextView = itemView.findViewById(R.id.text_view_task_progress)
        val evidenceRequired: ImageView = itemView.findViewById(R.id.image_view_evidence_required)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_task, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val task = tasks[position]
        // The pair is (finished or checked, total). For example, 3 done out of 4 activities gives
        // " (3/4)", and a task with no activities gives an empty suffix.
        val progressActivities = getProgressActivities(task)
        holder.taskProgress.text = when {
            progressActivities.second > 0 ->
                " (" + progressActivities.first + "/" + progressActivities.second + ")"
            else -> ""
        }
        holder.title.text = task.title
        holder.hourRange.text = when (task.taskStatus) {
            TaskStatus.DONE -> task.getRealTime(context)
            // A task with no timezone is treated as "UTC". The current time is passed to
            // isTaskLate, which decides between the late wording and the new wording for the start
            // time.
            TaskStatus.NEW -> {
                val timezone =
                    TimeZone.getTimeZone(task.timezone ?: "UTC")
                val currentTimestamp = Calendar.getInstance(timezone).time.time
                task.run {
                    when {
                        SendTaskManager.isTaskLate(
                            task,
                            currentTimestamp
                        ) -> context.getString(
                            R.string.task_list_late,
                            formatTimestamp(startTimestamp)
                        )
                        else -> context.getString(
                            R.string.task_list_new,
                            formatTimestamp(startTimestamp)
                        )
                    }
                }
            }

            TaskStatus.PENDING -> {
                task.run {
                    when {
                        // A pending task shows its real time only once an event start timestamp
                        // exists. Otherwise it shows the generic pending text.
                        eventsLastStartTimeStamp() != null -> getRealTime(context)
                        else -> context.getString(R.string.task_list_pending)
                    }
                }
            }

            TaskStatus.LATE -> context.getString(
                R.string.task_list_late,
                formatTimestamp(task.startTimestamp)
            )

            TaskStatus.WORKING -> context.getString(
                R.string.task_list_working,
                formatTimestamp(task.eventsLastStartTimeStamp())
            )

            TaskStatus.UNDEFINED -> context.getString(R.string.error_undefined)
        }

        // The current time is computed again for the status label, so the chip agrees with the
        // late or new choice made for the time line above.
        val timezone =
            TimeZone.getTimeZone(task.timezone ?: "UTC")
        val currentTimestamp = Calendar.getInstance(timezone).time.time
        // These defaults mean LATE, and a NEW task judged late, keep the task_late colour.
        // UNDEFINED keeps the error label but switches to grey.
        var statusLabelId = R.string.error_undefined
        var statusLabelColor = R.color.task_late
        when (task.taskStatus) {
            TaskStatus.DONE -> {
                statusLabelId = R.string.task_complete_status
                statusLabelColor = R.color.task_done
            }
            TaskStatus.LATE -> {
                statusLabelId = R.string.task_late_status
            }
            TaskStatus.NEW -> {
                when {
                    SendTaskManager.isTaskLate(task, currentTimestamp) -> {
                        statusLabelId = R.string.task_late_status
                    }
                    else -> {
                        statusLabelId = R.string.task_todo_status
                        statusLabelColor = R.color.task_new
                    }
                }
            }

            TaskStatus.PENDING -> {
                statusLabelId = R.string.task_pending_status
                statusLabelColor = R.color.task_impossible
            }

            TaskStatus.WORKING -> {
                statusLabelId = R.string.task_working_status
                statusLabelColor = R.color.task_working
            }

            TaskStatus.UNDEFINED -> {
                OLog.e(TAG, "Undefined Status")
                statusLabelColor = R.color.GREY
            }
        }
        // This single resolved colour tints the evidence icon, both rectangles, the time text and
        // the chip.
        val color = ContextCompat.getColor(context, statusLabelColor)

        holder.evidenceRequired.run {
            visibility = when {
                task.isEvidenceMandatory -> View.VISIBLE
                else -> View.GONE
            }
            // SRC_IN replaces the icon's own colours with the status colour while keeping its
            // shape.
            setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }

        holder.leftRectangle.setBackgroundColor(color)
        holder.mainRectangle.setBackgroundColor(color)
        holder.hourRange.setTextColor(color)

        holder.chip.run {
            // The sync-problem marker is needed when any event of any activity is pending, or when
            // any task-level event has pending == true.
            val isTaskActivityPending =
                task.activities.any { activity ->
                    activity.events.any { event ->
                        event.isPending
                    }
                }

            val isTaskEventPending = task.events.any { event -> event.pending == true }
            if (isTaskEventPending || isTaskActivityPending) {
                // The image is set only in the pending case. Otherwise setImageVisible below hides
                // it, so a recycled row shows no stale icon.
                holder.chip.setImageResource(R.drawable.ic_sync_problem_black_24dp)
            }
            setTextResource(statusLabelId)
            setImageVisible(isTaskEventPending || isTaskActivityPending)
            setBackgroundShapeColorResource(statusLabelColor)
        }

        // Assigning 0 for statuses other than DONE clears a strike-through left over from a
        // recycled DONE row.
        holder.title.paintFlags =
            if (task.taskStatus == TaskStatus.DONE) Paint.STRIKE_THRU_TEXT_FLAG else 0

        // The listener captures the position and task from this bind. notifyDataSetChanged rebinds
        // every row before the details screen is started with the JSON under "extra_task_value".
        holder.mainRectangle.setSafeOnClickListener {
            selectedItemPosition.value = position
            notifyDataSetChanged()
            val intent = Intent(context, TaskDetailsActivity::class.java)
            intent.putExtra(
                "extra_task_value",
                Gson().toJson(task)
            )
            context.startActivity(intent)
        }
    }

    /**
     * A null timestamp, such as WORKING with no event start, yields the literal text "NULL"
     * instead of a formatted time.
     */
    private fun formatTimestamp(timestamp: Long?): String {
        val text = timestamp?.let {
            DateUtils.formatDateTime(context, it, android.text.format.DateUtils.FORMAT_SHOW_TIME)
        }
        return text ?: "NULL"
    }

    override fun getItemCount(): Int {
        return tasks.size
    }

    /**
     * Only FINISHED and CHECKED activities count toward progress. All other statuses still add to
     * the total.
     */
    private fun getProgressActivities(task: Task): Pair<Int, Int> {
        var progressActivities = 0
        val sizeActivities = task.activities.size
        for (activity in task.activities) {
            when (activity.status) {
                TaskActivityStatus.FINISHED, TaskActivityStatus.CHECKED -> {
                    progressActivities++
                }
                else -> {}
            }
        }
        return Pair(progressActivities, sizeActivities)
    }
}

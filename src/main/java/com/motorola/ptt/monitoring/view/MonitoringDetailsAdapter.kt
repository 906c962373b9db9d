/*
 * Lists one monitored employee's tasks in a RecyclerView, colouring each row by task status and
 * opening a task's details on tap. setItems replaces the backing list and redraws everything, and
 * onBindViewHolder hands each task to the view holder's bind, which fills in progress, times,
 * status chip and location. When the task management feature is on, a long press stores the row's
 * task in selectedTask and starts a contextual action mode whose duplicate item passes that task
 * to the activity. Ending the action mode clears actionMode and selectedTask and rebinds every
 * row, which removes the selection highlight.
 */
package com.motorola.ptt.monitoring.view

import android.content.Intent
import android.util.TypedValue
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.custom.SimpleChipView
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.monitoring.viewmodel.MonitoringDetailsViewModel
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.view.TaskDetailsActivity
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener
import java.util.Calendar
import java.util.TimeZone

class MonitoringDetailsAdapter(
    val activity: MonitoringDetailsActivity,
    val viewModel: MonitoringDetailsViewModel,
    val employeeUfmi: String,
    val employeeName: String
) : RecyclerView.Adapter<MonitoringDetailsAdapter.MonitoringDetailsViewHolder>() {

    /**
     * Sole source for getItemCount and onBindViewHolder; only setItems changes it, replacing its
     * whole content.
     */
    private var tasks: ArrayList<Task> = ArrayList()
    /**
     * Non-null while the contextual bar is shown; the long-press handler uses it to choose between
     * starting the mode and finishing it.
     */
    private var actionMode: ActionMode? = null
    /**
     * Set by a long press, read by the duplicate action, and cleared in onDestroyActionMode.
     */
    private var selectedTask: Task? = null

    private val monitoringDetailsActionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater: MenuInflater = mode.menuInflater
            inflater.inflate(R.menu.monitoring_details_context_menu, menu)
            return true
        }

        // Returning false tells the framework the menu was not changed, so the menu inflated in
        // onCreateActionMode is kept as is.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                // If no task is selected, nothing is duplicated, but the mode still finishes and
                // the click counts as handled.
                R.id.menu_duplicate -> {
                    selectedTask?.apply {
                        duplicateTask(this)
                    }
                    mode.finish()
                    true
                }
                else -> false
            }
        }

        // notifyDataSetChanged makes every row run bind again, and bind resets the row background,
        // so the highlight from the long press disappears.
        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            selectedTask = null
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonitoringDetailsViewHolder {
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.item_monitoring_details, parent, false)
        return MonitoringDetailsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return tasks.size
    }

    override fun onBindViewHolder(holder: MonitoringDetailsViewHolder, position: Int) {
        holder.bind(tasks[position])
    }

    /**
     * The elements are copied into the adapter's own list, and the whole list is redrawn rather
     * than diffed.
     */
    fun setItems(newTasks: List<Task>) {
        this.tasks.clear()
        this.tasks.addAll(newTasks)
        notifyDataSetChanged()
    }

    inner class MonitoringDetailsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val backgroundRectangle = itemView.findViewById<View>(R.id.view_background_rectangle)
        private val leftRectangle = itemView.findViewById<View>(R.id.view_left_rectangle)
        private val imageViewLocation =
            itemView.findViewById<ImageView>(com.motorola.ptt.prip.br.R.id.image_view_location)
        private val taskName = itemView.findViewById<TextView>(R.id.text_view_task_name)
        private val taskProgress = itemView.findViewById<TextView>(R.id.text_view_task_progress)
        private val chipStatus = itemView.findViewById<SimpleChipView>(com.motorola.ptt.prip.br.R.id.chip_status)
        private val scheduledTimeTitle =
            itemView.findViewById<TextView>(R.id.text_view_scheduled_time_title)
        private val realTimeTitle = itemView.findViewById<TextView>(R.id.text_view_real_time_title)
        private val scheduledTimeValue =
            itemView.findViewById<TextView>(R.id.text_view_scheduled_time_value)
        private val realTimeValue = itemView.findViewById<TextView>(R.id.text_view_real_time_value)
        private val textLocation = itemView.findViewById<TextView>(com.motorola.ptt.prip.br.R.id.text_view_location)
        private val taskLocation = itemView.findViewById<Group>(R.id.group_task_location)

        fun bind(task: Task) {
            taskName.text = task.title

            // For example, 4 activities with 1 CHECKED and 2 FINISHED show " (3/4)"; a task with
            // no activities shows no progress text.
            val totalCount = task.activities.size
            val doneCount =
                task.activities.count {
                    it.status == TaskActivityStatus.CHECKED ||
                        it.status == TaskActivityStatus.FINISHED
                }
            taskProgress.text = if (totalCount > 0) " ($doneCount/$totalCount)" else ""

            // now is the current instant in milliseconds; it is used only to decide whether a NEW
            // task is late.
            val tzStr = task.timezone ?: "UTC"
            val now = Calendar.getInstance(TimeZone.getTimeZone(tzStr)).time.time
            // Shows "start - end", and each missing timestamp shows DEFAULT_HOUR_STRING instead,
            // for example "09:00 - —:—".
            scheduledTimeValue.text =
                listOf(task.startTimestamp, task.endTimestamp).joinToString(" - ", transform = ::toHourFormat)
            realTimeValue.text = task.getRealTime(activity)
            // color is a colour resource id and statusText a string resource id. NEW is split into
            // late and to-do by SendTaskManager.isTaskLate, and any status not listed falls back
            // to grey with an undefined label.
            val (color, statusText) =
                when (task.taskStatus) {
                    TaskStatus.PENDING -> R.color.task_impossible to R.string.task_pending_status
                    TaskStatus.DONE -> R.color.task_done to R.string.task_complete_status
                    TaskStatus.NEW ->
                        if (SendTaskManager.isTaskLate(task, now)) {
                            R.color.task_late to R.string.task_late_status
                        } else {
                            R.color.task_new to R.string.task_todo_status
                        }
                    TaskStatus.WORKING -> R.color.task_working to R.string.task_working_status
                    else -> R.color.GREY to R.string.error_undefined
                }
            // Plain views need the resolved ARGB value, while the chip takes the resource id
            // directly.
            val colorResolved = ContextCompat.getColor(activity, color)
            // A task or any of its activities still has events waiting to be synced
            val pending = task.events.any { it.pending == true } ||
                task.activities.any { it.events.any { event -> event.isPending } }
            // The sync icon is only set here, but setImageVisible(pending) hides it otherwise, so
            // a recycled holder does not keep showing it.
            if (pending) {
                chipStatus.setImageResource(R.drawable.ic_sync_problem_black_24dp)
            }
            chipStatus.setTextResource(statusText)
            chipStatus.setImageVisible(pending)
            chipStatus.setBackgroundShapeColorResource(color)

            arrayOf(backgroundRectangle, leftRectangle).forEach { it.setBackgroundColor(colorResolved) }
            arrayOf(taskName, taskProgress, scheduledTimeTitle, scheduledTimeValue, realTimeTitle, realTimeValue, textLocation)
                .forEach { it.setTextColor(colorResolved) }
            imageViewLocation.setColorFilter(colorResolved)

            // apply returns the location, so the run branch executes only when location is null.
            // The address is shown, falling back to name when the address is null or empty.
            task.location?.apply {
                taskLocation.visibility = View.VISIBLE
                textLocation.text = if (address.isNullOrEmpty()) name else address
            } ?: run {
                taskLocation.visibility = View.GONE
            }

            // The first long press starts the mode, highlights the row and consumes the event. A
            // long press while the mode is active restores the background and finishes the mode,
            // whose destroy callback clears selectedTask even though it was just reassigned; that
            // case returns false. With the feature off, only a log entry is written.
            itemView.setOnLongClickListener(View.OnLongClickListener { v ->
                if (MainApp.isTaskManagementFeatureOn()) {
                    selectedTask = task
                    if (actionMode == null) {
                        actionMode =
                            activity.startActionMode(monitoringDetailsActionModeCallback)
                        v.isSelected = true
                        itemView.setBackgroundColor(
                            ContextCompat.getColor(activity, R.color.selected_background_color)
                        )
                        return@OnLongClickListener true
                    } else {
                        val typedValue = TypedValue()
                        activity.theme.resolveAttribute(
                            android.R.attr.selectableItemBackground, typedValue, true
                        )
                        itemView.setBackgroundResource(typedValue.resourceId)
                        actionMode?.finish()
                        v.isSelected = false
                    }
                } else {
                    OLog.d(TAG, "User has no Task Creation permission")
                }
                return@OnLongClickListener false
            })

            // Every bind resets the background to the theme's selectable background, so a recycled
            // holder never keeps a selection highlight.
            val typedValue = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
            itemView.setBackgroundResource(typedValue.resourceId)
            itemView.setSafeOnClickListener {
                taskClickListener(task)
            }
        }

        /**
         * Formats only the time of day; a null timestamp becomes DEFAULT_HOUR_STRING.
         */
        private fun toHourFormat(time: Long?) =
            time?.let { DateUtils.formatDateTime(activity, it, android.text.format.DateUtils.FORMAT_SHOW_TIME) }
                ?: DEFAULT_HOUR_STRING
    }

    /**
     * The task travels as Gson JSON under the key "extra_task_value", so the receiving screen has
     * to read the same key.
     */
    private fun taskClickListener(task: Task) = activity.startActivity(
        Intent(activity, TaskDetailsActivity::class.java).putExtra("extra_task_value", Gson().toJson(task))
    )

    /**
     * Delegates to the activity and returns true whatever that call yields.
     */
    fun duplicateTask(task: Task) = activity.duplicateTask(task).let { true }

    companion object {
        private const val TAG = "MonitoringDetailsAdapter"
        /**
         * Placeholder shown for a missing start or end time.
         */
        const val DEFAULT_HOUR_STRING = "—:—"
    }
}

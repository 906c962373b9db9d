/*
 * Tests the schedule screen against a stub workday server. The tests cover the day list, the task
 * list, task details, the workday report sheet, and the day and task adapters driven directly.
 * Before any screen is built, each test writes the stub server's url into preferences, and the
 * server is stopped after each test. Loading is asynchronous, so the tests wait with waitFor on
 * adapter counts or on visibility. RecyclerView rows are forced through measure and layout before
 * their view holders are fetched.
 */
package com.motorola.ptt.schedule

import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.model.Schedule
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskEventType
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.view.TaskAdapter
import com.motorola.ptt.schedule.task.view.TaskDetailsActivity
import com.motorola.ptt.schedule.view.ScheduleActivity
import com.motorola.ptt.schedule.view.ScheduleAdapter
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.stubs.WorkdayServer
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {

    /**
     * Created and started along with the test instance, so each test method gets its own server.
     * stop() shuts it down after the test.
     */
    private val server = WorkdayServer().start() as WorkdayServer
    /**
     * Start of the current day. Other days are reached with DateUtils.startOfDay(n), where 1 is
     * the next day.
     */
    private val today = DateUtils.startOfDay(0)
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private val hour = 3_600_000L

    /**
     * Runs before each test builds its activity, so the screens read this address and load from
     * the stub server.
     */
    @Before
    fun pointAtServer() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("preference_workday_server_address", server.url).commit()
    }

    @After
    fun stop() = server.stop()

    /**
     * Measures with spec 0 (unspecified) and lays the list out in a 1080×1920 area, so the
     * RecyclerView creates its holders. A row that was not laid out has no holder, and the !! then
     * throws.
     */
    private fun RecyclerView.row(position: Int): View {
        measure(0, 0); layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun scheduleScreenShowsDaysTasksAndDetails() {
        // Today gets two tasks and no Workday. Tomorrow gets one task plus workday hours, which is
        // what later makes the report button appear.
        server.addSchedule(Schedule(today, listOf(Task("1", "Visit store", TaskStatus.NEW, today), Task("2", "Count stock", TaskStatus.DONE, today))))
        server.addSchedule(Schedule(DateUtils.startOfDay(1), listOf(Task("3", "Deliver", TaskStatus.NEW, DateUtils.startOfDay(1))), Workday("08:00", "17:00")))
        val activity = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get()
        val days = activity.findViewById<RecyclerView>(R.id.recycler_view_schedule)
        val tasks = activity.findViewById<RecyclerView>(R.id.recycler_view_tasks)
        // Seven day rows are expected even though only two days have schedules. Today's two tasks
        // are shown first because day 0 starts selected.
        waitFor { days.adapter!!.itemCount == 7 && tasks.adapter!!.itemCount == 2 }
        // Days 0 and 1 have schedules and show the indicator. Day 2 has none, and its indicator is
        // INVISIBLE, so it still keeps its space.
        assertEquals(View.VISIBLE, days.row(0).findViewById<View>(R.id.indicator).visibility)
        assertEquals(View.VISIBLE, days.row(1).findViewById<View>(R.id.indicator).visibility)
        assertEquals(View.INVISIBLE, days.row(2).findViewById<View>(R.id.indicator).visibility)
        // Hidden because today's schedule has no Workday.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_workday_report).visibility)

        // Selecting day 1 replaces the task list with that day's single task. The report button
        // appears because that schedule carries a Workday.
        days.row(1).performClick()
        assertEquals(1, activity.viewModel.selectedItemPosition)
        assertEquals(1, tasks.adapter!!.itemCount)
        assertEquals("Deliver", tasks.row(0).findViewById<TextView>(R.id.text_view_task_title).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_workday_report).visibility)

        // Tapping the task's background starts TaskDetailsActivity. Its intent is then used to
        // build the details screen, which shows the same task.
        tasks.row(0).findViewById<View>(R.id.background_rectangle).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TaskDetailsActivity::class.java.name, started.component!!.className)
        val details = Robolectric.buildActivity(TaskDetailsActivity::class.java, started).setup().get()
        assertEquals("Deliver", details.findViewById<TextView>(R.id.text_view_task_details_title).text.toString())
        // A task with status NEW is labelled "To do".
        assertEquals("To do", details.findViewById<TextView>(R.id.text_view_task_details_status).text.toString())
    }

    @Test
    fun workdayReportSheetSendsTheTappedReport() {
        // A day with no tasks but with workday hours. This is enough to show both the report
        // button and the empty-schedule message.
        server.addSchedule(Schedule(today, emptyList(), Workday("08:00", "17:00")))
        val activity = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get()
        val button = activity.findViewById<View>(R.id.btn_workday_report)
        waitFor { button.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.text_view_schedule_message).visibility)
        button.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val items = sheet.findViewById<RecyclerView>(R.id.recycler_view_workday_report)
        // The sheet offers three reports, and the third row (position 2) is the skip option.
        assertEquals(3, items.adapter!!.itemCount)
        val skip = items.row(2)
        assertEquals("Skip this workday", skip.findViewById<TextView>(R.id.text_view_description).text.toString())
        skip.performClick()
        // The report is sent in the background, so the test waits until the stub server has
        // recorded it. The body carries type WORKDAY_SKIP and, as date, the start of today.
        waitFor { server.reports.isNotEmpty() }
        assertEquals("WORKDAY_SKIP", server.reports[0].get("type").asString)
        assertEquals(today, server.reports[0].get("date").asLong)
        // The sheet is dismissed once a report is tapped.
        assertTrue(!sheet.isShowing)
    }

    @Test
    fun daySelectionStylesTheSelectedDayAndMarksToday() {
        val activity = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get()
        // The adapter is built over an empty list but shares the activity's view model, so clicks
        // on its rows change the screen's selection.
        val adapter = ScheduleAdapter(activity, mutableListOf(), activity.viewModel)
        adapter.setItems((0..2).map { Schedule(DateUtils.startOfDay(it)) })
        // One holder per row, each bound to its own position. The FrameLayout only serves as the
        // parent for inflation.
        val holders = (0..2).map { adapter.onCreateViewHolder(FrameLayout(activity), 0).also { h -> adapter.onBindViewHolder(h, it) } }
        // At first position 0 (today) is the selected row: its selection highlight shows and the
        // current-day marker is hidden.
        assertEquals(View.GONE, holders[0].currentHighlight.visibility)
        assertEquals(View.VISIBLE, holders[0].selectedWorkdayHighlight.visibility)

        // Clicking row 2 changes the selection in the view model. The holders do not restyle
        // themselves, so all three are bound again below.
        holders[2].viewHolder.performClick()
        assertEquals(2, activity.viewModel.selectedItemPosition)
        holders.forEachIndexed { i, h -> adapter.onBindViewHolder(h, i) }
        // Today is no longer selected, so it shows the current-day marker instead of the selection
        // highlight.
        assertEquals(View.VISIBLE, holders[0].currentHighlight.visibility)
        assertEquals(View.GONE, holders[0].selectedWorkdayHighlight.visibility)
        // The selected day is bold and uses the secondary colour. An unselected day that is not
        // today uses the high-emphasis text colour.
        assertEquals(Typeface.DEFAULT_BOLD, holders[2].dateTextView.typeface)
        assertEquals(ContextCompat.getColor(activity, R.color.secondary_color), holders[2].dateTextView.currentTextColor)
        assertEquals(ContextCompat.getColor(activity, R.color.text_emphasis_high), holders[1].dateTextView.currentTextColor)
    }

    @Test
    fun taskRowsFollowTheStatusRules() {
        val activity = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get()
        // Taken once, so the expected texts are built from the same instants the tasks carry.
        val now = System.currentTimeMillis()
        val started = TaskEvent(TaskEventType.START, now - hour)
        // Two of the three activities count as complete (FINISHED and CHECKED), which gives the
        // progress text " (2/3)".
        val done = listOf(TaskActivity("a", TaskActivityStatus.FINISHED), TaskActivity("b", TaskActivityStatus.CHECKED), TaskActivity("c", TaskActivityStatus.WORKING))
        // Builds a one-task adapter and binds position 0, so each case is checked in isolation.
        fun row(task: Task): TaskAdapter.ViewHolder {
            val adapter = TaskAdapter(activity, listOf(task))
            return adapter.onCreateViewHolder(FrameLayout(activity), 0).also { adapter.onBindViewHolder(it, 0) }
        }
        // Child 1 of the chip is its label. Child 0 is shown only for working tasks, as the
        // WORKING and LATE cases check.
        fun chip(h: TaskAdapter.ViewHolder) = (h.chip.getChildAt(1) as TextView).text.toString()
        fun time(t: Long) = DateUtils.formatDateTime(activity, t, android.text.format.DateUtils.FORMAT_SHOW_TIME)

        // A done task with start and finish events: the title is struck through, and the range
        // runs from the start event to the finish event.
        row(Task(title = "t", taskStatus = TaskStatus.DONE, activities = done, events = listOf(started, TaskEvent(TaskEventType.FINISH, now)))).let {
            assertEquals("Done", chip(it))
            assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, it.title.paintFlags)
            assertEquals("${time(now - hour)} - ${time(now)}", it.hourRange.text.toString())
            assertEquals(" (2/3)", it.taskProgress.text.toString())
            assertEquals(ContextCompat.getColor(activity, R.color.task_done), it.hourRange.currentTextColor)
        }
        // A NEW task whose start time has passed is shown as Late, with its due time. With no
        // activities, the progress text is empty.
        row(Task(taskStatus = TaskStatus.NEW, startTimestamp = now - hour)).let {
            assertEquals("Late", chip(it))
            assertEquals("Late, was due at ${time(now - hour)}", it.hourRange.text.toString())
            assertEquals("", it.taskProgress.text.toString())
            assertEquals(0, it.title.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG)
        }
        // A NEW task that starts in the future reads "To do", and the evidence marker shows
        // because evidence is mandatory.
        row(Task(taskStatus = TaskStatus.NEW, startTimestamp = now + hour, isEvidenceMandatory = true)).let {
            assertEquals("To do", chip(it))
            assertEquals("Starts at ${time(now + hour)}", it.hourRange.text.toString())
            assertEquals(View.VISIBLE, it.evidenceRequired.visibility)
        }
        // PENDING tasks read "Cannot be done". Evidence is not mandatory here, so its marker is
        // GONE.
        row(Task(taskStatus = TaskStatus.PENDING)).let {
            assertEquals("Pending", chip(it))
            assertEquals("Cannot be done", it.hourRange.text.toString())
            assertEquals(View.GONE, it.evidenceRequired.visibility)
        }
        // The start event is marked pending, yet its time still drives "Working since".
        row(Task(taskStatus = TaskStatus.WORKING, events = listOf(started.copy(pending = true)))).let {
            assertEquals("Working", chip(it))
            assertEquals("Working since ${time(now - hour)}", it.hourRange.text.toString())
            assertEquals(View.VISIBLE, it.chip.getChildAt(0).visibility)
        }
        // A LATE task with no start time renders the literal text NULL in place of the time.
        row(Task(taskStatus = TaskStatus.LATE)).let {
            assertEquals("Late", chip(it))
            assertEquals("Late, was due at NULL", it.hourRange.text.toString())
            assertEquals(View.GONE, it.chip.getChildAt(0).visibility)
        }
        // UNDEFINED falls back to the error string and a grey range.
        row(Task(taskStatus = TaskStatus.UNDEFINED)).let {
            assertEquals(activity.getString(R.string.error_undefined), chip(it))
            assertEquals(ContextCompat.getColor(activity, R.color.GREY), it.hourRange.currentTextColor)
        }
    }
}

/*
 * Exercises the employee monitoring screen against a local workday server. It covers listing one
 * employee's tasks for the day picked in a date dialog, showing the matching error text for failed
 * loads, and duplicating a task into today's creation form. It also covers leaving the screen when
 * a feature reload turns monitoring off, and reaching the screen from the main menu. Each test
 * gets its own server, whose URL is written to the workday-server preference before any activity
 * is built; the server is stopped afterwards. Loading is asynchronous, so the tests poll with
 * waitFor until the progress bar is gone before reading views.
 */
package com.motorola.ptt.monitoring

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.entry.EntryPickerActivity
import com.motorola.ptt.monitoring.view.MonitoringDetailsActivity
import com.motorola.ptt.monitoring.view.MonitoringDetailsAdapter
import com.motorola.ptt.schedule.FeatureRepository
import com.motorola.ptt.schedule.task.management.view.TaskCreationActivity
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.view.TaskDetailsActivity
import com.motorola.ptt.schedule.view.ScheduleActivity
import com.motorola.ptt.stubs.SignInServer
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
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MonitoringDetailsTest {

    /**
     * JUnit builds a new instance per test, so every test starts its own server holding only the
     * tasks that test adds.
     */
    private val server = WorkdayServer().start() as WorkdayServer
    private val ufmi = "55*123*4"
    /**
     * Start-of-day timestamps, used both as task dates and as the days picked in the dialog.
     */
    private val today = DateUtils.startOfDay(0)
    private val tomorrow = DateUtils.startOfDay(1)

    @Before
    fun pointAtServer() = setServer(server.url)

    @After
    fun stop() = server.stop()

    /**
     * commit writes synchronously, so the address is in place before the activity reads it.
     */
    private fun setServer(url: String) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("preference_workday_server_address", url).commit()
    }

    private fun open(employee: String = ufmi) = Robolectric.buildActivity(MonitoringDetailsActivity::class.java,
        Intent().putExtra("extra_task_ufmi", employee).putExtra("name", "Ana")).setup().get()

    private fun <T : View> MonitoringDetailsActivity.view(id: Int) = findViewById<T>(id)

    /**
     * The screen counts as loaded once its progress bar is GONE, whether the load ended in tasks,
     * an empty day or an error.
     */
    private fun MonitoringDetailsActivity.loaded() = view<View>(R.id.progress_bar).visibility == View.GONE

    /**
     * Opens the calendar menu and sets the latest dialog's picker to the day's year, month and
     * day-of-month, taken from a default-zone Calendar. It then confirms and idles the looper so
     * the selection is handled before returning.
     */
    private fun MonitoringDetailsActivity.pickDate(day: Long) {
        shadowOf(this).clickMenuItem(R.id.menu_calendar)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val date = Calendar.getInstance().apply { timeInMillis = day }
        picker.updateDate(date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DAY_OF_MONTH])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsTheEmployeesTasksOfTheChosenDay() {
        // Only the task dated today shows at first; tomorrow's appears after picking tomorrow. A
        // day with no tasks shows the empty group instead of the list.
        server.addEmployeeTask(ufmi, Task("1", "Open store", TaskStatus.NEW, today, startTimestamp = today + 3_600_000))
        server.addEmployeeTask(ufmi, Task("2", "Close store", TaskStatus.DONE, tomorrow))
        val activity = open()
        waitFor { activity.loaded() }
        val list = activity.view<RecyclerView>(R.id.recycler_view_monitoring_details)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Ana", activity.view<TextView>(R.id.text_view_toolbar_title).text.toString())
        // Measuring and laying out at a fixed size makes the RecyclerView bind view holders;
        // without it findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Open store", row.findViewById<TextView>(R.id.text_view_task_name).text.toString())
        // Tapping the row starts the details screen, with the task's data, its name included, in
        // extra_task_value.
        row.performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(TaskDetailsActivity::class.java.name, details.component!!.className)
        assertTrue(details.getStringExtra("extra_task_value")!!.contains("Open store"))

        activity.pickDate(tomorrow)
        waitFor { activity.loaded() }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Close store", list.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.text_view_task_name).text.toString())

        activity.pickDate(DateUtils.startOfDay(2))
        waitFor { activity.loaded() }
        assertEquals(View.VISIBLE, activity.view<View>(R.id.group_empty).visibility)
        assertEquals(View.GONE, list.visibility)
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun errorsShowTheirReason() {
        // 55*9*9 is registered with the server as another company's employee, and each employee
        // must show its own error message.
        server.otherCompany.add("55*9*9")
        val cases = mapOf(
            "55*1*1" to R.string.monitoring_time_out_error_description,
            "55*9*9" to R.string.monitoring_different_company_description
        )
        for ((employee, message) in cases) {
            val activity = open(employee)
            waitFor { activity.loaded() }
            assertEquals(View.VISIBLE, activity.view<View>(R.id.group_error).visibility)
            assertEquals(activity.getString(message), activity.view<TextView>(R.id.text_view_error).text.toString())
        }
        // With the server stopped, a load shows the no-connection text and hides the list.
        server.stop()
        val offline = open()
        waitFor { offline.loaded() }
        assertEquals(offline.getString(R.string.monitoring_no_connection_description),
            offline.view<TextView>(R.id.text_view_error).text.toString())
        assertEquals(View.GONE, offline.view<View>(R.id.recycler_view_monitoring_details).visibility)
    }

    @Test
    fun duplicatingATaskCreatesItForTheEmployeeTodayAndListsIt() {
        // The source is dated yesterday and starts 1000 ms after that day's start.
        val source = Task("1", "Open store", TaskStatus.DONE, DateUtils.startOfDay(-1), startTimestamp = DateUtils.startOfDay(-1) + 1000)
        server.addEmployeeTask(ufmi, source)
        val activity = open()
        waitFor { activity.loaded() }
        val adapter = activity.view<RecyclerView>(R.id.recycler_view_monitoring_details).adapter as MonitoringDetailsAdapter
        // Duplicating opens the creation screen. After the edited title is submitted and that
        // screen finishes, the server holds a NEW task dated today. Its start keeps the same 1000
        // ms offset into the day, giving today + 1000, and the monitoring list reloads to one row.
        adapter.duplicateTask(source.copy(assignee = ufmi))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TaskCreationActivity::class.java.name, intent.component!!.className)
        val creation = Robolectric.buildActivity(TaskCreationActivity::class.java, intent).setup().get()
        creation.findViewById<TextView>(R.id.edit_text_task_title).text = "Open store again"
        creation.findViewById<View>(R.id.btn_create_task).performClick()
        waitFor { creation.isFinishing }
        val list = activity.view<RecyclerView>(R.id.recycler_view_monitoring_details)
        waitFor { list.adapter!!.itemCount == 1 }
        val created = server.employeeTasks(ufmi).last()
        assertEquals("Open store again", created.get("title").asString)
        assertEquals("NEW", created.get("taskStatus").asString)
        assertEquals(today, created.get("date").asLong)
        assertEquals(today + 1000, created.get("startTimestamp").asLong)
    }

    @Test
    fun featuresReloadedWithMonitoringOffShowTheDialogThatReturnsToTheMainScreen() {
        val context = RuntimeEnvironment.getApplication()
        // The stored flag has monitoring on, while the sign-in account's features turn it off.
        // Once features are read, the open screen shows a dialog whose positive button starts
        // MainActivity.
        val signIn = SignInServer().addAccount("ann@example.com",
            SignInServer.Account("secret", ufmi, mapOf("monitoring" to false))).also { it.start() }
        AccountHelper.newAccount(context, "ann@example.com", "secret")
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(MainApp.PREF_FEATURE_MONITORING, true)
            .putString("preference_subscription_server_address", signIn.url).commit()
        val activity = open()
        waitFor { activity.loaded() }
        FeatureRepository(context).features
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        signIn.stop()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun mainMenuOpensTheScheduleAndAPickedEmployeesTasks() {
        val context = RuntimeEnvironment.getApplication()
        AccountHelper.newAccount(context, "ann@example.com", "secret")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Schedule starts ScheduleActivity directly, while monitoring first asks
        // EntryPickerActivity for a contact. The returned address becomes extra_task_ufmi of the
        // details screen.
        shadowOf(main).clickMenuItem(R.id.menu_schedule)
        assertEquals(ScheduleActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        shadowOf(main).clickMenuItem(R.id.menu_monitoring)
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(EntryPickerActivity::class.java.name, picker.intent.component!!.className)
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra(EntryPickerActivity.EXTRA_ADDRESS, ufmi))
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(MonitoringDetailsActivity::class.java.name, opened.component!!.className)
        assertEquals(ufmi, opened.getStringExtra("extra_task_ufmi"))
    }
}

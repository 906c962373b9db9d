/*
 * Shows one employee's tasks for a chosen day and lets the user contact that employee or pick
 * another day. onCreate connects the view model's task LiveData to a RecyclerView adapter, listens
 * on RxBus for task-detail error events, registers a local broadcast receiver, and ends by calling
 * updateMonitoringDetails, which asks the view model for tasks on the current date. The success
 * and error handlers each switch between the empty, error and list views, stop the pull-to-refresh
 * spinner and hide the progress bar. The four contact menu actions are gated by the whitelist
 * status that the view model reports. The receiver and the Rx subscription are released in
 * onDestroy.
 */
package com.motorola.ptt.monitoring.view

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.MonitoringDetailsRxEvent
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.contacts.model.WhitelistStatus
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.monitoring.viewmodel.MonitoringDetailsViewModel
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.schedule.task.management.view.TaskCreationActivity
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.util.PttUtils
import com.motorola.ptt.util.SplitScreenUtils
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.disposables.Disposable
import java.util.Calendar

class MonitoringDetailsActivity : BaseActivity() {

    /**
     * Read from the launching intent and left empty if the extra is missing; it keys the task
     * queries, the whitelist check and every contact action.
     */
    private var employeeUfmi = ""
    private var employeeName = ""
    /**
     * Starts as the current moment, and setDate changes this same Calendar in place. Only year,
     * month and day are ever set, so the time-of-day fields keep the values they had at creation.
     */
    private var date = Calendar.getInstance()
    /**
     * Stays UPDATING_WHITELIST unless the whitelist check in onCreate runs and reports a status;
     * onOptionsItemSelected reads it before every contact action.
     */
    private var isWhitelisted = WhitelistStatus.UPDATING_WHITELIST

    private var monitoringDetailsAdapter: MonitoringDetailsAdapter? = null
    private var monitoringDetailsViewModel: MonitoringDetailsViewModel? = null
    /**
     * Holds the RxBus error subscription so onDestroy can dispose it.
     */
    private var disposable: Disposable? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monitoring_details)

        employeeUfmi = intent.getStringExtra("extra_task_ufmi") ?: ""
        employeeName = intent.getStringExtra("name") ?: ""

        val toolbarImage = findViewById<Toolbar>(R.id.tool_bar_image)
        showToolbar(toolbarImage)

        monitoringDetailsViewModel =
            ViewModelProvider(this).get(MonitoringDetailsViewModel::class.java)
        // The adapter gets the same view model instance and the employee's identity, so rows can
        // work with the data this screen loads.
        monitoringDetailsAdapter =
            MonitoringDetailsAdapter(
                this, monitoringDetailsViewModel!!, employeeUfmi, employeeName)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_monitoring_details)
        recyclerView.adapter = monitoringDetailsAdapter
        recyclerView.layoutManager =
            LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)

        // The whitelist is queried only when company communication is restricted and the UFMI is a
        // valid PTT address; in all other cases isWhitelisted keeps its initial value.
        if (MainApp.isCompanyCommunicationRestricted() && PttUtils.isValidPttAddress(employeeUfmi)) {
            monitoringDetailsViewModel!!.checkIsWhitelisted(employeeUfmi).observe(this, {
                isWhitelisted = it
            })
        }
        // The no-argument getTasks supplies the LiveData that is observed, while
        // getTasks(employeeUfmi, date) starts a load whose result arrives here.
        monitoringDetailsViewModel!!.getTasks().observe(this, { tasks ->
            findViewById<Group>(R.id.group_empty).visibility =
                if (tasks.isEmpty()) View.VISIBLE else View.GONE
            monitoringDetailsAdapter?.setItems(tasks)
            findViewById<RecyclerView>(R.id.recycler_view_monitoring_details).visibility =
                if (tasks.isEmpty()) View.GONE else View.VISIBLE
            // Hides any error panel that an earlier error event left visible, so a later
            // successful load replaces it.
            findViewById<Group>(R.id.group_error).visibility = View.GONE
            findViewById<SwipeRefreshLayout>(R.id.activity_monitoring_details).isRefreshing = false
            findViewById<ProgressBar>(R.id.progress_bar).progress = 100
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            // Runs after the visibilities above are set, because updateImagesVisibility reads
            // them.
            updateImagesVisibility()
        })

        disposable = RxBus.listen(MonitoringDetailsRxEvent.EventTasksDetails::class.java)
            .subscribe { event ->
                when (event.statusCode) {
                    NOT_RELATED -> {
                        findViewById<ImageView>(R.id.image_view_error).setImageResource(
                            R.drawable.ic_no_connection_monitoring)
                        findViewById<TextView>(R.id.text_view_error).text =
                            getString(R.string.monitoring_time_out_error_description)
                    }
                    DIFFERENT_COMPANY -> {
                        findViewById<ImageView>(R.id.image_view_error).setImageResource(
                            R.drawable.ic_permission_monitoring)
                        findViewById<TextView>(R.id.text_view_error).text =
                            getString(R.string.monitoring_different_company_description)
                    }
                    // no network connection
                    MonitoringDetailsViewModel.NO_CONNECTION -> {
                        findViewById<ImageView>(R.id.image_view_error).setImageResource(
                            R.drawable.ic_no_connection_monitoring)
                        findViewById<TextView>(R.id.text_view_error).text =
                            getString(R.string.monitoring_no_connection_description)
                    }
                    else -> {
                        findViewById<ImageView>(R.id.image_view_error).setImageResource(
                            R.drawable.ic_generic_error_monitoring)
                        findViewById<TextView>(R.id.text_view_error).text =
                            getString(R.string.monitoring_generic_error_description)
                    }
                }
                // An error replaces both the list and the empty state, whatever the last
                // successful load showed.
                findViewById<Group>(R.id.group_error).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recycler_view_monitoring_details).visibility =
                    View.GONE
                findViewById<Group>(R.id.group_empty).visibility = View.GONE
                findViewById<SwipeRefreshLayout>(R.id.activity_monitoring_details).isRefreshing =
                    false
                findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                updateImagesVisibility()
            }

        findViewById<SwipeRefreshLayout>(R.id.activity_monitoring_details).setColorSchemeResources(
            R.color.theme_color)
        // Pull-to-refresh reloads the same employee and date. Unlike updateMonitoringDetails, it
        // does not reset the progress bar or rewrite the date label.
        findViewById<SwipeRefreshLayout>(R.id.activity_monitoring_details).setOnRefreshListener {
            AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.MONITORING_DETAILS)
            findViewById<SwipeRefreshLayout>(R.id.activity_monitoring_details).isRefreshing = true
            monitoringDetailsViewModel?.getTasks(employeeUfmi, date)
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // arrive; the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            monitoringDetailsUpdateReceiver, IntentFilter().apply {
                addAction("android.intent.action.ACTION_MONITORING_DETAILS_UPDATE")
                addAction("android.intent.action.ACTION_MONITORING_FEATURES_UPDATE")
            })

        updateMonitoringDetails()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Marks the result as cancelled before the normal back handling finishes the screen; the
     * toolbar home item also goes through this method.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    /**
     * The message and full-duplex items are shown only when this device's capabilities allow them;
     * the other items stay as the menu resource defines them.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.monitoring_details_menu, menu)
        val optionMenu = menu?.findItem(R.id.menu_message)
        optionMenu?.isVisible =
            CapabilityManager.getInstance(applicationContext).isSelfMessageCapable
        val fullDuplexOptionMenu = menu?.findItem(R.id.menu_full_duplex)
        fullDuplexOptionMenu?.isVisible =
            CapabilityManager.getInstance(applicationContext).isSelfFullDuplexCapable

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The four contact items map to function references so that they can share the single
        // whitelist check below; any other item gives null.
        val handled = when (item.itemId) {
            R.id.menu_alert -> ::alert
            R.id.menu_ptt -> ::sendPtt
            R.id.menu_message -> ::sendMessage
            R.id.menu_full_duplex -> ::callFullDuplex
            else -> null
        }
        return handled?.let {
            // When outside communication is restricted, the action is not run. A dialog appears
            // only if the status has a string resource; otherwise the tap does nothing, but it is
            // still reported as handled.
            if(PttUtils.isOutsideCommunicationRestricted(isWhitelisted)) {
                isWhitelisted.stringResource?.let {
                    PttUtils.showCommunicationRestrictedDialog(this, it)
                }
            } else {
                // The Boolean or Dialog returned by the action is ignored, and the item counts as
                // handled either way.
                it.invoke()
            }
            true
        } ?: when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.menu_calendar -> {
                setDate()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Unregisters the receiver and disposes the subscription so that neither updates views after
     * the activity is destroyed.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(monitoringDetailsUpdateReceiver)
        disposable?.dispose()
        super.onDestroy()
    }

    private fun sendMessage(): Boolean {
        return PttUtils.openConversation(
            this, employeeUfmi, PttUtils.MODE_MESSAGE, false)
    }

    private fun sendPtt(): Boolean {
        return PttUtils.openConversation(
            this, employeeUfmi, PttUtils.MODE_PTT, false)
    }

    private fun callFullDuplex(): Boolean {
        return MainApp.getInstance()
            .mainServiceBinder
            .dialPrivate(employeeUfmi, true)
    }

    private fun alert(): Dialog {
        return PttUtils.showCallAlertDialog(this, employeeUfmi)
    }

    private fun setDate() {
        val dateSetListener =
            DatePickerDialog.OnDateSetListener { view, year, month, day ->
                if (view.isShown) {
                    // DatePicker and Calendar both count months from zero, so the value passes
                    // through unchanged; for example, March is 2 in both.
                    date[Calendar.YEAR] = year
                    date[Calendar.MONTH] = month
                    date[Calendar.DAY_OF_MONTH] = day
                    updateMonitoringDetails()
                }
            }

        // The picker opens on the date currently displayed, not on today.
        DatePickerDialog(
            this,
            dateSetListener,
            date[Calendar.YEAR],
            date[Calendar.MONTH],
            date[Calendar.DAY_OF_MONTH]
        ).show()
    }

    /**
     * A details-update broadcast reloads tasks for the current employee and date. A
     * features-update broadcast shows the disabled-feature dialog only when the monitoring feature
     * is now off.
     */
    private val monitoringDetailsUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let { action ->
                when (action) {
                    "android.intent.action.ACTION_MONITORING_DETAILS_UPDATE" -> {
                        updateMonitoringDetails()
                    }
                    "android.intent.action.ACTION_MONITORING_FEATURES_UPDATE" -> {
                        OLog.d(TAG, "Monitoring features update")
                        if (!MainApp.isMonitoringFeatureOn()) {
                            showDisabledFeatureDialog()
                        }
                    }else -> OLog.d(TAG, "Invalid case: $action")
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which returns to MainActivity.
     */
    private fun showDisabledFeatureDialog(): BaseDialog {
        val dialog = BaseDialog(this)
        dialog.setTitle(R.string.monitoring_disabled_dialog_title)
        dialog.setDescription(R.string.monitoring_disabled_dialog_description)
        dialog.setPositiveButton(R.string.ok_label) { _, _ ->
            // return to the main screen
            val intent = Intent(this, MainActivity::class.java).apply {
                // CLEAR_TOP closes this screen and those above MainActivity, and SINGLE_TOP reuses
                // that MainActivity instead of creating another instance.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            startActivity(intent)
        }
        dialog.setCancelable(false)
        dialog.showDialog()
        return dialog
    }

    private fun showToolbar(toolbar: Toolbar) {
        // The photo and title views are looked up from the toolbar's root view, and the photo is
        // loaded from a Profile built from the UFMI and name taken from the intent.
        val image = toolbar.rootView.findViewById<CircleImageView>(R.id.image_view_toolbar_photo)
        val title = toolbar.rootView.findViewById<TextView>(R.id.text_view_toolbar_title)
        ProfileUtils.loadImage(
            Profile(
                employeeUfmi,
                employeeName
            ),
            image
        )
        title.text = employeeName
        setSupportActionBar(toolbar)
        // The built-in title is turned off because the employee's name is shown in the toolbar's
        // own text view.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun updateMonitoringDetails() {
        // Resets the progress bar to 0 and shows it; both the task observer and the error handler
        // set it to 100 and hide it again.
        findViewById<ProgressBar>(R.id.progress_bar).progress = 0
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        // Formats the selected day in the device locale's medium date style before the load
        // begins, so the label changes even if the load fails.
        findViewById<TextView>(R.id.text_view_date).text =
            DateFormat.getMediumDateFormat(this).format(date.time)
        monitoringDetailsViewModel?.getTasks(employeeUfmi, date)
    }

    private fun updateImagesVisibility() {
        // Acts only in multi-window mode on API 24 or higher, and only when the adapter has no
        // items. It then lets SplitScreenUtils decide, from the current configuration, whether to
        // hide the image of whichever of the empty or error panels is visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode) {
            if (monitoringDetailsAdapter?.itemCount == 0) {
                if (findViewById<Group>(R.id.group_empty).visibility == View.VISIBLE) {
                    SplitScreenUtils.hideImageOnSmallScreen(
                        findViewById(R.id.image_view_empty),
                        resources.configuration
                    )
                }
                if (findViewById<Group>(R.id.group_error).visibility == View.VISIBLE) {
                    SplitScreenUtils.hideImageOnSmallScreen(
                        findViewById(R.id.image_view_error),
                        resources.configuration
                    )
                }
            }
        }
    }

    /**
     * Serialises the task to JSON with Gson and passes it to TaskCreationActivity under
     * extra_task_value.
     */
    fun duplicateTask(task: Task) {
        startActivity(Intent(this, TaskCreationActivity::class.java).apply {
            putExtra("extra_task_value", Gson().toJson(task))
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Checks the images again after a configuration change, since a resized window can change
        // whether they fit.
        updateImagesVisibility()
    }

    companion object {
        /**
         * Status codes from the error events that get their own icon and text in onCreate's RxBus
         * handler.
         */
        const val DIFFERENT_COMPANY = -4
        const val NOT_RELATED = -3

        private const val TAG = "MonitoringDetailsActivity"
    }

}

/*
 * Fetches a week of schedules from the workday server and regroups them into one Schedule per
 * local day. The list, the selected day and a failure flag are exposed as LiveData. loadSchedules
 * reapplies the stored selectedItemPosition once the list arrives, so a day picked before the
 * reply is still selected. sendReport reports against the selected day, or against today when
 * nothing is selected yet.
 */
package com.motorola.ptt.schedule.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.api.WorkdayApi
import com.motorola.ptt.schedule.task.model.Schedule
import com.motorola.ptt.schedule.workday.model.WorkdayReport
import com.motorola.ptt.util.DateUtils.startOfDay
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The schedule of the next days, starting today, from the workday server; one Schedule a day,
 * empty days included. selectedSchedule follows the day picked in the strip.
 */
class ScheduleViewModel : ViewModel() {

    val schedules = MutableLiveData<List<Schedule>>()
    val selectedSchedule = MutableLiveData<Schedule>()
    /** True when the last load or report failed. */
    val error = MutableLiveData(false)
    var selectedItemPosition = 0
        private set

    private val api = WorkdayApi.create(MainApp.getInstance())

    fun loadSchedules() {
        // DAYS + 1 midnights, from today to seven days on, mark the edges of DAYS half-open days;
        // the first and last of them also bound the request.
        val days = (0..DAYS).map { startOfDay(it) }
        api.getSchedules(days.first(), days.last()).enqueue(object : Callback<List<Schedule>> {
            override fun onResponse(call: Call<List<Schedule>>, response: Response<List<Schedule>>) {
                val held = response.body().orEmpty()
                error.value = !response.isSuccessful
                // Day i keeps the schedules dated in [days[i], days[i+1]), merging their tasks and
                // keeping the first non-null workday, so a day with nothing still yields a
                // Schedule. An error reply has no body, so it gives seven empty days with error
                // set.
                schedules.value = days.dropLast(1).mapIndexed { i, day ->
                    val ofDay = held.filter { it.date >= day && it.date < days[i + 1] }
                    Schedule(day, ofDay.flatMap { it.tasks.orEmpty() }, ofDay.firstNotNullOfOrNull { it.workday })
                }
                updateSelectedSchedule(selectedItemPosition)
            }

            override fun onFailure(call: Call<List<Schedule>>, t: Throwable) {
                OLog.e(TAG, "Schedules not loaded: ${t.message}")
                error.value = true
            }
        })
    }

    fun updateSelectedSchedule(position: Int) {
        selectedItemPosition = position
        // A position outside the list is still stored, but selectedSchedule stays as it was until
        // a list holds that position.
        schedules.value?.getOrNull(position)?.let { selectedSchedule.value = it }
    }

    fun sendReport(type: WorkdayReport.Type) {
        val date = selectedSchedule.value?.date ?: startOfDay(0)
        api.sendReport(WorkdayReport(type, date)).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                error.value = !response.isSuccessful
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                error.value = true
            }
        })
    }

    companion object {
        private const val TAG = "ScheduleViewModel"
        const val DAYS = 7
    }
}

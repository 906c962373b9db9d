/*
 * Loads one employee's tasks for a single day through Retrofit and exposes them as LiveData for
 * the screen to observe. getTasks(ufmi, date) enqueues the call asynchronously. A successful body
 * replaces the LiveData value, while any failure publishes one event with a code and leaves the
 * previous list in place. checkIsWhitelisted passes straight through to ContactRepository.
 */
package com.motorola.ptt.monitoring.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.motorola.ptt.MainApp
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.MonitoringDetailsRxEvent
import com.motorola.ptt.contacts.model.WhitelistStatus
import com.motorola.ptt.contacts.repository.ContactRepository
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.api.WorkdayApi
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.util.DateUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar

/**
 * One employee's tasks of one day from the monitoring server. Loaded lists arrive on getTasks();
 * failures go to RxBus as EventTasksDetails (the server's code, the HTTP code, or NO_CONNECTION).
 */
class MonitoringDetailsViewModel : ViewModel() {

    private val tasks = MutableLiveData<List<Task>>()
    /**
     * The API is built once per ViewModel from the application context, so it lives as long as the
     * ViewModel, across configuration changes.
     */
    private val api = WorkdayApi.create(MainApp.getInstance())

    fun getTasks(): LiveData<List<Task>> = tasks

    fun getTasks(ufmi: String, date: Calendar) {
        api.getEmployeeTasks(ufmi, DateUtils.startOfDay(0, date), DateUtils.startOfDay(1, date))
            .enqueue(object : Callback<List<Task>> {
                override fun onResponse(call: Call<List<Task>>, response: Response<List<Task>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        // Setting value directly relies on Retrofit delivering callbacks on the
                        // Android main thread, which it does by default.
                        tasks.value = body
                    } else {
                        // The server names the reason (not related, other company) as a negative code.
                        val code = try {
                            // A missing or empty error body, or JSON without a code, yields null
                            // here, and malformed JSON is caught below; in both cases the HTTP
                            // status is published instead. For example, a 403 whose body holds
                            // code -2 publishes -2, and a 2xx with a null body publishes its own
                            // status, such as 200.
                            Gson().fromJson(response.errorBody()?.string(), ErrorBody::class.java)?.code
                        } catch (e: JsonSyntaxException) {
                            null
                        }
                        RxBus.publish(MonitoringDetailsRxEvent.EventTasksDetails(code ?: response.code()))
                    }
                }

                override fun onFailure(call: Call<List<Task>>, t: Throwable) {
                    OLog.e(TAG, "Tasks not loaded: ${t.message}")
                    // A failure that produced no HTTP response at all is reported as NO_CONNECTION
                    // (-1).
                    RxBus.publish(MonitoringDetailsRxEvent.EventTasksDetails(NO_CONNECTION))
                }
            })
    }

    fun checkIsWhitelisted(ufmi: String): LiveData<WhitelistStatus> =
        ContactRepository(MainApp.getInstance()).checkIsWhitelisted(ufmi)

    /**
     * Gson fills only the integer code from the error JSON and ignores any other fields.
     */
    private class ErrorBody(val code: Int?)

    companion object {
        private const val TAG = "MonitoringDetailsViewModel"
        const val NO_CONNECTION = -1
    }
}

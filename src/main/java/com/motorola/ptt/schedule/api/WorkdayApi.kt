/*
 * Declares the workday server's endpoints as Retrofit calls. create builds them against the
 * workday base URL with Gson bodies. enqueue callbacks run on the main thread through the executor
 * below, while execute still blocks the calling thread.
 */
package com.motorola.ptt.schedule.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.motorola.ptt.schedule.task.model.Schedule
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.workday.model.WorkdayReport
import com.motorola.ptt.util.UrlUtils
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The workday server: the user's schedules and tasks, workday reports and the monitored
 * employees' tasks. Days are given as [start, end) in epoch milliseconds.
 */
interface WorkdayApi {
    @GET("workday/schedules")
    fun getSchedules(@Query("start") start: Long, @Query("end") end: Long): Call<List<Schedule>>

    @POST("workday/tasks")
    fun createTask(@Body task: Task): Call<Task>

    @POST("workday/reports")
    fun sendReport(@Body report: WorkdayReport): Call<Void>

    @GET("monitoring/tasks")
    fun getEmployeeTasks(
        @Query("ufmi") ufmi: String,
        @Query("start") start: Long,
        @Query("end") end: Long
    ): Call<List<Task>>

    companion object {
        // A new Retrofit instance is built on every call, reading the base URL at that moment.
        fun create(context: Context): WorkdayApi = Retrofit.Builder()
            .baseUrl(UrlUtils.getWorkdayBaseUrl(context))
            .addConverterFactory(GsonConverterFactory.create())
            // Answers are handled on the main thread, as the screens and LiveData need.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(WorkdayApi::class.java)
    }
}

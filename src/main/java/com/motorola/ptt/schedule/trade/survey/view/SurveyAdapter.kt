/*
 * Shows a form's surveys as rows in a RecyclerView, with each row tinted and labelled by whether
 * its survey is still being worked on. setItems swaps in a whole new list and redraws every row.
 * onBindViewHolder fills a row through the inner holder and sends clicks back to the activity's
 * onSurveyClick. The holder is an inner class so it can read colours and strings from the
 * activity.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.view.FormActivity
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener

class SurveyAdapter(
    val activity: FormActivity,
    var currentForm: Form? = null,
    var currentTask: Task? = null
) :
    RecyclerView.Adapter<SurveyAdapter.SurveyViewHolder>() {

    /**
     * Starts empty, so the list shows no rows until setItems is called.
     */
    private var surveys: List<Survey> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SurveyViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_survey, parent, false)
        return SurveyViewHolder(view)
    }

    override fun getItemCount() = surveys.size

    override fun onBindViewHolder(holder: SurveyViewHolder, position: Int) {
        holder.bind(surveys[position])
        // Captured at bind time, so a click reports the survey that this row was bound to.
        val survey = surveys[position]
        holder.itemView.setSafeOnClickListener {
            activity.onSurveyClick(survey)
        }
    }

    inner class SurveyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image: ImageView? = itemView.findViewById(com.motorola.ptt.prip.br.R.id.image_view_icon)
        private val title: TextView? = itemView.findViewById(com.motorola.ptt.prip.br.R.id.text_view_title)
        private val sync: Group? = itemView.findViewById(R.id.group_sync_error)
        private val syncText: TextView = itemView.findViewById(R.id.text_view_sync)

        fun bind(survey: Survey) {
            // A working survey gets the working tint and, below, the changed-time label; any other
            // survey gets the done tint and the sent-answers label.
            val colorResId = if (survey.isWorking()) R.color.task_working else R.color.task_done

            image?.setColorFilter(
                ContextCompat.getColor(activity, colorResId),
                PorterDuff.Mode.SRC_IN
            )

            // The title is set to null when the survey has no timestamp. A timestamp from today
            // shows only the time, and an earlier one shows only the date.
            title?.text = survey.timestamp?.let { timestamp ->
                val time = DateUtils.formatDateTime(
                    activity,
                    timestamp,
                    if (DateUtils.isCurrentDay(timestamp)) android.text.format.DateUtils.FORMAT_SHOW_TIME else android.text.format.DateUtils.FORMAT_SHOW_DATE
                )

                val resId = if (survey.isWorking()) {
                    R.string.survey_changed_time
                } else {
                    R.string.small_sent_answers_label
                }

                activity.getString(resId, time)
            }

            // The not-synced group is visible only for pending surveys, though its text is set on
            // every bind.
            sync?.visibility = if (!survey.isPending()) View.GONE else View.VISIBLE
            syncText.text = activity.getString(R.string.not_synced)
        }
    }

    /**
     * Keeps the given list reference rather than a copy.
     */
    fun setItems(surveyList: List<Survey>) {
        surveys = surveyList
        notifyDataSetChanged()
    }
}

/*
 * Drives the survey flow end to end against a stub trade server. It opens a form, starts a survey,
 * answers one question of each kind, then saves it, sends it through the progress screen and lists
 * it. Results are read back from both the server and the local SurveyRepository. The server lives
 * in the companion and is shared by every test, and its url is written into preferences before
 * each test. Helpers chain the screens: openNewSurvey builds the survey from the intent the form
 * started, and question and historyRow force a layout so rows exist before lookup.
 */
package com.motorola.ptt.schedule.trade

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.MediaStore
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.vision.barcode.Barcode
import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.view.TaskDetailsActivity
import com.motorola.ptt.schedule.trade.form.view.BarcodeItemViewNew
import com.motorola.ptt.schedule.trade.form.view.FormActivity
import com.motorola.ptt.schedule.trade.form.view.ImageItemViewNew
import com.motorola.ptt.schedule.trade.form.view.ScanBarcodeActivity
import com.motorola.ptt.schedule.trade.form.view.SpinnerItemViewNew
import com.motorola.ptt.schedule.trade.form.view.SurveyProgressActivityNew
import com.motorola.ptt.schedule.trade.form.view.TimeItemViewNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.repository.SurveyRepository
import com.motorola.ptt.schedule.trade.survey.view.ActivityAction
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.stubs.CameraFrames
import com.motorola.ptt.stubs.TradeServer
import com.motorola.ptt.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SurveysTest {

    /**
     * A getter, so each access reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    @Before
    fun pointAtServer() {
        // FileProvider keeps the roots of the first test's files directory
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        // Read when the form screens connect, so it must be written before they are built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_trade_server_address", server.url).commit()
    }

    @Test
    fun surveyIsAnsweredSavedSentAndListedAsSent() {
        // No extras: the form is loaded from the server, and its title becomes "Shelf check" once
        // FORM has arrived. The controller is kept so the form can be paused and resumed later.
        val form = Robolectric.buildActivity(FormActivity::class.java).setup()
        waitFor { form.get().title == "Shelf check" }
        val survey = openNewSurvey(form.get())
        answerAll(survey)

        survey.findViewById<Button>(R.id.btn_send).performClick()
        // Runs posted work, so the send check has finished and the progress screen has been
        // started for a result.
        ShadowLooper.idleMainLooper()
        val send = shadowOf(survey).nextStartedActivityForResult
        assertEquals(SurveyProgressActivityNew::class.java.name, send.intent.component!!.className)
        val progress = Robolectric.buildActivity(SurveyProgressActivityNew::class.java, send.intent).setup().get()
        // The acknowledge button appears only once sending has ended. Until then the event text is
        // not final.
        waitFor { progress.findViewById<View>(R.id.btn_understand).visibility == View.VISIBLE }
        assertTrue(progress.findViewById<TextView>(R.id.text_view_event).text.startsWith("Answers sent at "))

        // Answers arrive in question order. The list answer is the JSON array of the chosen
        // option, and the photo goes in an image field rather than in answer.
        val held = server.surveys(7).single().getAsJsonArray("answers").map { it.asJsonObject }
        assertEquals("14:05", held[0].get("answer").asString)
        assertEquals("[{\"id\":22,\"description\":\"Empty\",\"order\":2}]", held[1].get("answer").asString)
        assertEquals("AQID", held[2].get("image").asString)
        assertEquals("7891000100103", held[3].get("answer").asString)

        // Acknowledging a success finishes with RESULT_OK and the result "ok".
        progress.findViewById<View>(R.id.btn_understand).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(progress).resultCode)
        assertEquals("ok", shadowOf(progress).resultIntent.getStringExtra("extra_survey_result"))

        // Pausing and resuming makes the form reload its history, so the sent survey appears as
        // row 0.
        form.pause().resume()
        val row = historyRow(form.get())
        assertTrue(row.findViewById<TextView>(com.motorola.ptt.prip.br.R.id.text_view_title).text.startsWith("Sent at "))
        assertEquals(View.GONE, row.findViewById<View>(R.id.group_sync_error).visibility)
        // Opening a sent survey shows it read-only: there is no send button and the list question
        // is disabled.
        row.performClick()
        val reopened = shadowOf(form.get()).nextStartedActivity
        val readOnly = Robolectric.buildActivity(SurveyActivityNew::class.java, reopened).setup().get()
        assertEquals(View.GONE, readOnly.findViewById<View>(R.id.btn_send).visibility)
        assertFalse(question<SpinnerItemViewNew>(readOnly, 1).findViewById<Spinner>(R.id.spinner_answer).isEnabled)
    }

    @Test
    fun taskDetailsOpenTheFormForTheTask() {
        // The task reaches the details screen as JSON. The form button passes it on, so a new
        // survey started there carries the task id "t1".
        val task = Intent(app, TaskDetailsActivity::class.java).putExtra("extra_task_value", """{"id":"t1","title":"Visit"}""")
        val details = Robolectric.buildActivity(TaskDetailsActivity::class.java, task).setup().get()
        details.findViewById<Button>(R.id.btn_task_form).performClick()
        val form = Robolectric.buildActivity(FormActivity::class.java, shadowOf(details).nextStartedActivity).setup()
        waitFor { form.get().title == "Shelf check" }
        assertEquals("t1", openNewSurvey(form.get()).surveyViewModel.currentSurveyNew!!.taskId)
    }

    @Test
    fun answersAreSavedIntoTheSurveyWhenLeaving() {
        val survey = openNewSurvey(Robolectric.buildActivity(FormActivity::class.java, formIntent()).setup().get())
        answerAll(survey)
        // Leaving with back saves the answers into a survey that stays in the working state. The
        // photo answer is the path of the three-byte file written in answerAll.
        survey.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(survey.isFinishing)
        val saved = SurveyRepository(app).getSurveys(7).single()
        assertTrue(saved.isWorking())
        assertEquals(listOf("14:05", "[{\"id\":22,\"description\":\"Empty\",\"order\":2}]"), saved.questions.take(2).map { it.answer })
        assertEquals(3L, File(saved.questions[2].answer!!).length())
    }

    @Test
    fun mandatoryQuestionsLeftEmptyAreMarkedAndNothingIsSent() {
        val survey = openNewSurvey(Robolectric.buildActivity(FormActivity::class.java, formIntent()).setup().get())
        // Sending with every mandatory question empty starts nothing, and each empty question
        // shows its own error.
        survey.findViewById<Button>(R.id.btn_send).performClick()
        ShadowLooper.idleMainLooper()
        // Lays the list out again after the send attempt, so the rows are rebound with their error
        // state before they are read.
        relayout(survey)
        assertNull(shadowOf(survey).nextStartedActivityForResult)
        assertEquals(View.VISIBLE, question<SpinnerItemViewNew>(survey, 1).findViewById<View>(R.id.text_view_error).visibility)
        assertEquals("This question must be answered",
            question<TimeItemViewNew>(survey, 0).findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.input_layout_answer).error)
    }

    @Test
    fun refusedSurveyShowsTheServerErrorAndStaysWorking() {
        // Saved locally with formVersion 2, while the stub server holds version 1 of form 7, so
        // sending it is refused.
        val surveyNew = SurveyNew(formId = 7, formVersion = 2, timestamp = 1L)
        SurveyRepository(app).save(surveyNew)
        val progress = sendThroughProgress(surveyNew)
        assertEquals("The form has changed", progress.findViewById<TextView>(R.id.text_view_error).text)
        assertEquals("formVersionMismatch", shadowOf(progress).resultIntent.getStringExtra("extra_survey_result"))
        assertTrue(SurveyRepository(app).getSurveys(7).single().isWorking())
        // The refused survey is kept locally in the working state and never reaches the server's
        // list.
        assertTrue(server.surveys(7).none { it.get("surveyId").asString == surveyNew.id })
    }

    @Test
    fun answerFormats() {
        val survey = openNewSurvey(Robolectric.buildActivity(FormActivity::class.java, formIntent()).setup().get())
        val time = question<TimeItemViewNew>(survey, 0)
        time.setAnswer("09:30")
        // A time answer is read back as the same "HH:mm" text.
        assertEquals("09:30", time.getStringAnswer())
        val spinner = question<SpinnerItemViewNew>(survey, 1)
        // With nothing chosen, a list answer is an empty JSON array.
        assertEquals("[]", spinner.getStringAnswer())
        spinner.setAnswer("[{\"id\":21,\"description\":\"Full\",\"order\":1}]")
        // Options are listed by their order field after a first entry, so Full (order 1) sits at
        // position 1 and Empty (order 2) at position 2.
        assertEquals(1, spinner.findViewById<Spinner>(R.id.spinner_answer).selectedItemPosition)
        assertEquals("[{\"id\":21,\"description\":\"Full\",\"order\":1}]", spinner.getStringAnswer())
        val image = question<ImageItemViewNew>(survey, 2)
        // With no photo taken, the image answer is null. A path to a missing file stores "" and
        // keeps the picture hidden.
        assertNull(image.getStringAnswer())
        image.setAnswer("/no/such/file.jpg")
        assertEquals("", image.currentQuestionView!!.questionNew!!.answer)
        assertEquals(View.GONE, image.findViewById<View>(R.id.image_view_picture).visibility)
    }

    /**
     * Sends a survey by handing it to the progress screen as JSON. The helper waits until sending
     * ends, then taps acknowledge so the result intent is set.
     */
    private fun sendThroughProgress(surveyNew: SurveyNew): SurveyProgressActivityNew {
        val intent = Intent(app, SurveyProgressActivityNew::class.java)
            .putExtra("extra_survey_answers_value", com.motorola.ptt.BaseActivity.gson.toJson(surveyNew))
        val progress = Robolectric.buildActivity(SurveyProgressActivityNew::class.java, intent).setup().get()
        waitFor { progress.findViewById<View>(R.id.btn_understand).visibility == View.VISIBLE }
        progress.findViewById<View>(R.id.btn_understand).performClick()
        return progress
    }

    /**
     * Hands the form's JSON to the form screen as an extra.
     */
    private fun formIntent() = Intent(app, FormActivity::class.java).putExtra("extra_form_value", FORM)

    private fun openNewSurvey(form: FormActivity): SurveyActivityNew {
        form.findViewById<Button>(R.id.btn_new_survey).performClick()
        val intent = shadowOf(form).nextStartedActivity
        // The same start is popped from the for-result queue too, so no stale entry from the form
        // is left there.
        shadowOf(form).nextStartedActivityForResult
        return Robolectric.buildActivity(SurveyActivityNew::class.java, intent).setup().get()
    }

    /** A time, a choice, a photo and a scanned barcode, as the user gives them. */
    private fun answerAll(survey: SurveyActivityNew) {
        // Tapping the field opens a TimePickerDialog. Picking 14:05 and confirming stores "14:05".
        question<TimeItemViewNew>(survey, 0).findViewById<View>(R.id.edit_text_answer).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(14, 5)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        question<SpinnerItemViewNew>(survey, 1).findViewById<Spinner>(R.id.spinner_answer).apply {
            setSelection(2)
            // The listener is called directly, so the choice of position 2 (Empty) is recorded
            // without waiting for a layout pass.
            onItemSelectedListener!!.onItemSelected(this, null, 2, 2)
        }
        // Camera permission plus an activity that resolves the capture intent are both needed
        // before the add button starts a capture.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" } })
        question<ImageItemViewNew>(survey, 2).findViewById<View>(R.id.btn_add).performClick()
        val capture = shadowOf(survey).nextStartedActivityForResult
        assertEquals(ActivityAction.ACTION_CAMERA.value, capture.requestCode)
        // Stands in for the camera app by writing three bytes to the path the survey handed out.
        // RESULT_OK then makes the survey take that file as the answer.
        File(survey.surveyViewModel.externalPhotoPath!!).writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(survey).receiveResult(capture.intent, Activity.RESULT_OK, null)
        // Tapping the barcode field starts the scanner for a result. The scanner is built from
        // that intent, fed one detected barcode through its preview surface callback, and its
        // result is passed back to the survey.
        question<BarcodeItemViewNew>(survey, 3).findViewById<View>(R.id.edit_text_answer).performClick()
        val scan = shadowOf(survey).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(ScanBarcodeActivity::class.java, scan.intent).setup().get()
        CameraFrames.feed(shadowOf(scanner.findViewById<SurfaceView>(R.id.camera_preview)).fakeSurfaceHolder.callbacks.single(),
            Barcode().apply { displayValue = "7891000100103" })
        shadowOf(survey).receiveResult(scan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("7891000100103", question<BarcodeItemViewNew>(survey, 3).getStringAnswer())
    }

    /**
     * Exact 1080×1920 specs make the RecyclerViews lay out and bind their rows, so view holders
     * can be found afterwards.
     */
    private fun relayout(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> question(survey: SurveyActivityNew, position: Int): T {
        relayout(survey)
        return survey.findViewById<RecyclerView>(R.id.recycler_view_questions).findViewHolderForAdapterPosition(position)!!.itemView as T
    }

    private fun historyRow(form: FormActivity): View {
        relayout(form)
        return form.findViewById<RecyclerView>(R.id.recycler_view_surveys).findViewHolderForAdapterPosition(0)!!.itemView
    }

    companion object {
        /**
         * Four questions. The first three are mandatory and the barcode is not. The options' order
         * fields, not their place in the list, decide the spinner order.
         */
        const val FORM = """{"id":7,"name":"Shelf check","version":1,"questions":[
            {"id":1,"description":"Arrival time","type":"TIME","isMandatory":true},
            {"id":2,"description":"Shelf state","type":"LIST","isMandatory":true,
             "options":[{"id":22,"description":"Empty","order":2},{"id":21,"description":"Full","order":1}]},
            {"id":3,"description":"Shelf photo","type":"PHOTO","isMandatory":true},
            {"id":4,"description":"Shelf code","type":"BARCODE","themeId":"shelf"}]}"""

        /** One server, at one address, for every test of the class. */
        val server = TradeServer().addForm(FORM).also { it.start() }
    }
}

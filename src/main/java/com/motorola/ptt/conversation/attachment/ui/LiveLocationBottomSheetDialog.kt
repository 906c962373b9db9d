/*
 * Bottom sheet where the user picks how long to share live location: one of three fixed durations
 * (15, 60 or 180) or a custom hours-and-minutes value entered in a separate alert dialog. The
 * chosen value is logged through AnalyticsWrapper and handed to the host activity's
 * requestLocation, so the sheet must be shown from a ShareLocationActivity. The custom dialog
 * works in minutes. Cancelling it, backing out of it, or entering zero checks the first option
 * again, so the radio group does not stay on the custom choice after an abandoned entry. The close
 * button logs a duration of 0 before dismissing.
 */
package com.motorola.ptt.conversation.attachment.ui

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.RadioGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper

class LiveLocationBottomSheetDialog : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "LiveLocationBottomSheetDialog"
        /**
         * Bounds applied to the custom dialog's pickers, which cap a custom duration at 23*60+59 =
         * 1439 minutes.
         */
        const val MAX_HOURS = 23
        const val MAX_MINUTES = 59
        const val MIN_HOURS = 0
        const val MIN_MINUTES = 0
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // theme resolves through getTheme below, so the sheet is built with
        // BottomSheetDialogTheme.
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialog?.let {
            // Runs once the dialog is shown and the sheet has a measured height. It opens the
            // sheet fully and sets the collapsed peek height to the full sheet height, so even a
            // collapse leaves the whole sheet visible.
            it.setOnShowListener { dialogInterface ->
                val bottomSheet = (dialogInterface as BottomSheetDialog).findViewById<FrameLayout?>(
                    R.id.design_bottom_sheet
                ) as FrameLayout
                bottomSheet.let { bsheet ->
                    val behavior = BottomSheetBehavior.from(bsheet)
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    behavior.peekHeight = bottomSheet.height
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.sheet_live_location_options, container, false)
        view.findViewById<Button>(R.id.live_location_send_button).apply{
            setOnClickListener {
                val radioGroup = getView()?.findViewById<RadioGroup>(R.id.live_location_radio_group)!!

                val selectedRadioId = radioGroup.checkedRadioButtonId
                // Stays 0 when the checked id matches none of the three fixed options, including
                // -1 when nothing is checked, and is then passed on as 0.
                var duration = 0

                when(selectedRadioId) {
                    view.findViewById<AppCompatRadioButton>(R.id.live_location_first_option).id -> {
                        AnalyticsWrapper.logLiveLocationDurationAction(15)
                        duration = 15
                    }
                    view.findViewById<AppCompatRadioButton>(R.id.live_location_second_option).id -> {
                        AnalyticsWrapper.logLiveLocationDurationAction(60)
                        duration = 60
                    }
                    view.findViewById<AppCompatRadioButton>(R.id.live_location_third_option).id -> {
                        AnalyticsWrapper.logLiveLocationDurationAction(180)
                        duration = 180
                    }
                }

                // Stops here if the fragment is detached; otherwise the cast requires the host to
                // be a ShareLocationActivity.
                context ?: return@setOnClickListener
                (activity as ShareLocationActivity).requestLocation(duration)
            }
        }

        view.findViewById<AppCompatRadioButton>(R.id.live_location_custom_option).apply {
            setOnClickListener {
                // The send button plays no part on this path, because the dialog's positive button
                // requests the location itself.
                showTimePicker()
            }
        }

        view.findViewById<ImageButton>(R.id.live_location_close_button).apply {
            setOnClickListener {
                AnalyticsWrapper.logLiveLocationDurationAction(0)
                dismiss()
            }
            // Lets a D-pad centre or Enter press act as a click on the close button. Only the
            // first ACTION_DOWN counts, so holding the key does not repeat the click, and other
            // keys fall through to default handling.
            setOnKeyListener(fun(view: View, _: Int, keyEvent: KeyEvent) : Boolean {
                if ((keyEvent.action == KeyEvent.ACTION_DOWN) && (keyEvent.repeatCount == 0)) {
                    when (keyEvent.keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            view.performClick()
                            return true
                        }
                    }
                }
                return false
            })
        }

        return view
    }

    private fun showTimePicker() {
        val inflater = LayoutInflater.from(context)
        val timePickerView : View = inflater.inflate(R.layout.duration_time_picker_dialog, null)
        var alertDialog: AlertDialog? = null

        // Without a context no builder is made, nothing is shown, and the picker setup below is
        // skipped.
        val builder: AlertDialog.Builder? = context?.let { ctx ->
            AlertDialog.Builder(ctx).apply {
                setView(timePickerView)
                setCancelable(true)
                setTitle(R.string.live_location_duration_custom)
                setNegativeButton(R.string.cancel_label) { _, _ ->
                    // restore radio button original selection
                    view?.findViewById<RadioGroup>(R.id.live_location_radio_group)
                        ?.check(R.id.live_location_first_option)
                }
                setPositiveButton(R.string.send_label) { _, _ ->
                    val hours = timePickerView.findViewById<NumberPicker>(R.id.numberPicker_hours)
                    val minutes = timePickerView.findViewById<NumberPicker>(R.id.numberPicker_minutes)
                    // Total in minutes. For example, 1 hour and 30 minutes gives 1*60+30 = 90, and
                    // the largest pick of 23 hours 59 minutes gives 1439.
                    val duration = (hours.value.toLong()*60 + minutes.value.toLong()).toInt()
                    // A zero total is treated like a cancel: nothing is logged or requested, and
                    // the first option is checked again.
                    if(duration > 0) {
                        AnalyticsWrapper.logLiveLocationDurationAction(duration.toLong())
                        (activity as ShareLocationActivity).requestLocation(duration)
                    } else {
                        // restore radio button original selection
                        view?.findViewById<RadioGroup>(R.id.live_location_radio_group)
                            ?.check(R.id.live_location_first_option)
                    }
                }
                setOnCancelListener {
                    // restore radio button original selection
                    view?.findViewById<RadioGroup>(R.id.live_location_radio_group)
                        ?.check(R.id.live_location_first_option)
                }
            }
        }

        // The pickers are looked up on the shown dialog and their ranges are set after show,
        // giving hours 0 to 23 and minutes 0 to 59.
        alertDialog = builder?.show()

        alertDialog?.findViewById<NumberPicker>(R.id.numberPicker_hours)?.let {
            it.minValue = MIN_HOURS
            it.maxValue = MAX_HOURS
        }

        alertDialog?.findViewById<NumberPicker>(R.id.numberPicker_minutes)?.let {
            it.minValue = MIN_MINUTES
            it.maxValue = MAX_MINUTES
        }

    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }
}

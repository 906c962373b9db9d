/*
 * Builds a themed alert dialog around an inflated custom layout. Title, description, checkbox
 * label, button texts, colour resources and click listeners are stored as plain properties and
 * written into the views only when show or showDialog runs. Each of those calls creates a fresh
 * AlertDialog and inflates a new view, so changes made after a dialog is on screen take effect on
 * the next show. isCheckBoxChecked and setProgress act on the most recently inflated view, and
 * dismiss acts on the most recently assigned dialog.
 */
package com.motorola.ptt.dialogs

import android.content.Context
import android.content.DialogInterface
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AlertDialog.Builder
import androidx.core.content.ContextCompat
import com.motorola.ptt.R

class BaseDialog(context: Context) : AlertDialog.Builder(context) {

    /**
     * Reassigned on every show and showDialog call, so dismiss and the default button handlers
     * close only the latest instance.
     */
    var dialog: AlertDialog = create()
    var title: String = ""
    var description: String = ""
    /**
     * When non-null, this takes precedence over description in both show paths, and no method
     * resets it to null.
     */
    private var descriptionSpanned: Spanned? = null
    var checkBoxText: String = ""
    var positiveText: String = ""
    var negativeText: String = ""
    /**
     * These colour fields hold resource ids, which are resolved through ContextCompat.getColor
     * each time the dialog is shown.
     */
    var positiveColorRes: Int = R.color.theme_color
    var negativeColorRes: Int = R.color.theme_color
    var titleColorRes: Int = R.color.theme_color
    /**
     * A null listener makes the matching custom button simply dismiss the dialog.
     */
    var positiveListener: View.OnClickListener? = null
    var negativeListener: View.OnClickListener? = null
    var dialogView: View = LayoutInflater.from(context).inflate(R.layout.dialog_theme, null)

    /**
     * Both show paths inflate their own view, so this one is only read by isCheckBoxChecked or
     * setProgress when they are called before the first show.
     */
    init {
        dialog = create()
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_theme, null)
        setView(dialogView)
    }

    companion object {
        /**
         * Used as the progress bar maximum when setProgress gets no total.
         */
        const val DEFAULT_MAX_PROGRESS = 100
        const val TAG = "BaseDialog"
    }

    /**
     * Fills a new view, hands it to the builder, then lets super.show build and display the
     * dialog. Unlike showDialog, the title view stays visible even when the title is empty.
     */
    override fun show(): AlertDialog {
        dialog = create()
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_theme, null)
        super.setView(dialogView)
        dialogView.findViewById<TextView>(R.id.btn_positive).apply {
            // The default lambda reads the dialog field when clicked, so it dismisses the instance
            // assigned from super.show below, not the one created above.
            setOnClickListener(positiveListener ?: View.OnClickListener { dialog.dismiss() })
            text = positiveText
        }
        dialogView.findViewById<TextView>(R.id.btn_negative).apply {
            text = negativeText
            setOnClickListener(negativeListener ?: View.OnClickListener { dialog.dismiss() })
        }
        dialogView.findViewById<TextView>(com.motorola.ptt.prip.br.R.id.text_view_title).apply {
            text = title
            setTextColor(ContextCompat.getColor(context, titleColorRes))
        }
        dialogView.findViewById<TextView>(com.motorola.ptt.prip.br.R.id.text_view_description).apply {
            if (descriptionSpanned != null) {
                text = descriptionSpanned
            } else
                text = description
        }

        dialogView.findViewById<CheckBox>(R.id.check_box).apply {
            text = checkBoxText
            visibility = if (checkBoxText.isEmpty()) View.GONE else View.VISIBLE
        }
        // super.show creates a new AlertDialog from the builder state, including the view passed
        // to super.setView, and this replaces the field.
        dialog = super.show()
        // Button colours are applied only after the dialog is shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(context, positiveColorRes))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(ContextCompat.getColor(context, negativeColorRes))

        return dialog
    }

    /**
     * Sets the view on the created dialog itself rather than on the builder, and shows that same
     * instance.
     */
    fun showDialog() {
        dialog = create()
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_theme, null)
        dialog.setView(dialogView)

        dialogView.findViewById<TextView>(R.id.btn_positive).apply {
            setOnClickListener(positiveListener ?: View.OnClickListener { dialog.dismiss() })
            text = positiveText
        }
        dialogView.findViewById<TextView>(R.id.btn_negative).apply {
            text = negativeText
            setOnClickListener(negativeListener ?: View.OnClickListener { dialog.dismiss() })
        }
        dialogView.findViewById<TextView>(com.motorola.ptt.prip.br.R.id.text_view_title).apply {
            // An empty title hides the title view, so no blank header line is left.
            if (title.isEmpty())
                visibility = View.GONE
            else {
                text = title
                setTextColor(ContextCompat.getColor(context, titleColorRes))
            }
        }
        dialogView.findViewById<TextView>(com.motorola.ptt.prip.br.R.id.text_view_description).apply {
            if (descriptionSpanned != null) {
                text = descriptionSpanned
            } else
                text = description
        }

        dialogView.findViewById<CheckBox>(R.id.check_box).apply {
            text = checkBoxText
            visibility = if (checkBoxText.isEmpty()) View.GONE else View.VISIBLE
        }

        dialog.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(context, positiveColorRes))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(ContextCompat.getColor(context, negativeColorRes))
    }

    fun setTitleColor(colorRes: Int) {
        titleColorRes = colorRes
    }

    fun setPositiveColor(colorRes: Int) {
        positiveColorRes = colorRes
    }

    fun setNegativeColor(colorRes: Int) {
        negativeColorRes = colorRes
    }

    /**
     * Kotlin's toString on a null argument yields the text "null", which then becomes the title.
     * The other CharSequence setters below behave the same way.
     */
    override fun setTitle(titleDialog: CharSequence?): BaseDialog {
        title = titleDialog.toString()
        return this
    }

    override fun setTitle(titleDialog: Int): Builder {
        title = context.getString(titleDialog)
        return this
    }

    fun setDescription(descriptionDialog: Int): Builder {
        description = context.getString(descriptionDialog)
        return this
    }

    fun setDescriptionSpanned(textSpan: Spanned): Builder {
        descriptionSpanned = textSpan
        return this
    }

    fun setDescription(descriptionDialog: CharSequence?): Builder {
        description = descriptionDialog.toString()
        return this
    }

    fun setCheckBoxText(checkBoxDialogText: Int): Builder {
        checkBoxText = context.getString(checkBoxDialogText)
        return this
    }

    fun setCheckBoxText(checkBoxDialogText: CharSequence?): Builder {
        checkBoxText = checkBoxDialogText.toString()
        return this
    }

    /**
     * Reads the checkbox from the latest inflated view and falls back to false when it is not
     * found.
     */
    fun isCheckBoxChecked() = dialogView.findViewById<CheckBox>(R.id.check_box)?.isChecked ?: false

    fun setPositiveButton(
        text: CharSequence?,
        listener: View.OnClickListener? = null
    ): Builder {
        positiveText = text.toString()
        positiveListener = listener
        return this
    }

    /**
     * Wraps the lambda in an OnClickListener and delegates to the listener overload, so all
     * positive setters end in the same two fields.
     */
    fun setPositiveButton(
        text: CharSequence?,
        onClick: (View) -> Unit
    ): Builder =
        setPositiveButton(text = text, listener = View.OnClickListener { view -> onClick(view) })

    /**
     * Resolves the string resource through the context before delegating.
     */
    fun setPositiveButton(
        text: Int,
        listener: View.OnClickListener? = null
    ): Builder =
        setPositiveButton(text = context.getString(text), listener = listener)

    fun setPositiveButton(
        text: Int,
        onClick: (View) -> Unit
    ): Builder =
        setPositiveButton(text = text, listener = View.OnClickListener { view -> onClick(view) })

    fun setNegativeButton(
        text: CharSequence?,
        listener: View.OnClickListener? = null
    ): Builder {
        negativeText = text.toString()
        negativeListener = listener
        return this
    }

    fun setNegativeButton(
        text: CharSequence?,
        onClick: (View) -> Unit
    ): Builder =
        setNegativeButton(text = text, listener = View.OnClickListener { view -> onClick(view) })

    fun setNegativeButton(
        text: Int,
        listener: View.OnClickListener? = null
    ): Builder =
        setNegativeButton(text = context.getString(text), listener = listener)

    fun setNegativeButton(
        text: Int,
        onClick: (View) -> Unit
    ): Builder =
        setNegativeButton(text = text, listener = View.OnClickListener { view -> onClick(view) })

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * toInt truncates toward zero: progress 42.9 with total 99.5 becomes 42 of 99.
     */
    fun setProgress(progress: Double?, total: Double? = null) {
        setProgress(progress?.toInt(), total?.toInt())
    }

    /**
     * A null progress hides the bar. Otherwise max is set to total or DEFAULT_MAX_PROGRESS before
     * the value, so setProgress(30) shows 30 of 100.
     */
    fun setProgress(progress: Int?, total: Int? = null) {

        dialogView.findViewById<ProgressBar>(com.motorola.ptt.prip.br.R.id.progress_bar).apply {
            progress?.run {
                total?.let { max = it } ?: run { max = DEFAULT_MAX_PROGRESS }
                // Inside run, this is the Int, so the label is needed to reach the ProgressBar's
                // progress.
                this@apply.progress = this
                visibility = View.VISIBLE
            } ?: run {
                visibility = View.GONE
            }
        }
    }
}

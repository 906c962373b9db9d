/*
 * Robolectric tests of BaseDialog, a builder that fills a themed dialog, and of ThemeDialogButton.
 * The test configures the builder, shows the dialog with showDialog, and reads the shown dialog's
 * views through ShadowDialog.getLatestDialog. Builder calls made after showing, such as
 * setProgress, change that same dialog's views.
 */
package com.motorola.ptt.dialogs

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.motorola.ptt.MainActivity
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.ui.ThemeDialogButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BaseDialogTest {

    /**
     * JUnit creates a new instance of the class for each test, so each test gets its own fully
     * set-up MainActivity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun themedDialogShowsItsTextsAndRunsItsButtons() {
        var clicked = false
        val builder = BaseDialog(activity).apply {
            setTitle("T")
            setDescription("D")
            setCheckBoxText("C")
            setPositiveButton("Go") { clicked = true }
            showDialog()
        }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("T", dialog.findViewById<TextView>(R.id.text_view_title).text.toString())
        assertEquals("D", dialog.findViewById<TextView>(R.id.text_view_description).text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.check_box).visibility)
        // Passing a number shows the bar on a scale up to 100, so 30 means 30 of a maximum of 100.
        builder.setProgress(30)
        dialog.findViewById<ProgressBar>(R.id.progress_bar).let {
            assertEquals(View.VISIBLE, it.visibility)
            assertEquals(100, it.max)
            assertEquals(30, it.progress)
        }
        // Passing null hides the bar again, using GONE so it takes no space.
        builder.setProgress(null as Int?)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.progress_bar).visibility)
        dialog.findViewById<View>(R.id.btn_positive).performClick()
        assertTrue(clicked)
        // A button with a listener runs the listener and leaves the dialog open.
        assertTrue(dialog.isShowing)
        // without a listener, a button dismisses
        dialog.findViewById<View>(R.id.btn_negative).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun emptyTitleAndCheckBoxAreHidden() {
        // Only a description is set, so the title and the check box have no text.
        BaseDialog(activity).apply { setDescription("D") }.showDialog()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.text_view_title).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.check_box).visibility)
    }

    @Test
    fun themeButtonTakesItsTextFromTheLayout() {
        // The textButton attribute given in the attribute set becomes the text of the button's
        // inner text view.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.textButton, "Go").build()
        val button = ThemeDialogButton(activity, attrs)
        assertEquals("Go", button.findViewById<TextView>(R.id.text_view_button).text.toString())
    }
}

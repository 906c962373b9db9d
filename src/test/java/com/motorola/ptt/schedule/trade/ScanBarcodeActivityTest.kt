/*
 * Checks that the barcode scanner screen asks for the camera as soon as it opens. It also checks
 * that the screen finishes when the camera is refused or when back is pressed, and that back
 * returns RESULT_CANCELED.
 */
package com.motorola.ptt.schedule.trade

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.motorola.ptt.schedule.trade.form.view.ScanBarcodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanBarcodeActivityTest {

    /**
     * Built with question id 5 in the extras. setup() takes the activity through create, start and
     * resume, and that is where the camera permission request happens.
     */
    private fun scan() = Robolectric.buildActivity(ScanBarcodeActivity::class.java,
        Intent().putExtra("extra_question_id", 5L)).setup().get()

    @Test
    fun deniedCameraClosesTheScreen() {
        val scan = scan()
        assertEquals("Scan a barcode", scan.title)
        // The permission request carries RC_CAMERA, which is the code fed back below.
        assertEquals(ScanBarcodeActivity.RC_CAMERA, shadowOf(scan).lastRequestedPermission.requestCode)
        scan.onRequestPermissionsResult(ScanBarcodeActivity.RC_CAMERA, arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(scan.isFinishing)
    }

    @Test
    fun backReturnsCanceled() {
        val scan = scan()
        scan.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).resultCode)
        assertTrue(scan.isFinishing)
    }
}

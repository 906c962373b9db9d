package com.motorola.ptt.schedule.trade

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.SurfaceView
import com.google.android.gms.vision.barcode.Barcode
import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.form.view.ScanBarcodeActivity
import com.motorola.ptt.stubs.CameraFrames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanBarcodeActivityTest {

    private fun scan() = Robolectric.buildActivity(ScanBarcodeActivity::class.java,
        Intent().putExtra("extra_question_id", 5L)).setup().get()

    @Test
    fun deniedCameraClosesTheScreen() {
        val scan = scan()
        assertEquals("Scan a barcode", scan.title)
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

    @Test
    fun detectedBarcodeIsReturnedWithTheQuestion() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scan = Robolectric.buildActivity(ScanBarcodeActivity::class.java, Intent().putExtra("extra_question_id", 5L)
            .putExtra("extra_question_theme_id", "shelf")).setup().get()
        val camera = shadowOf(scan.findViewById<SurfaceView>(R.id.camera_preview)).fakeSurfaceHolder.callbacks.single()
        CameraFrames.feed(camera, Barcode().apply { displayValue = "7891000100103" })
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        val result = shadowOf(scan).resultIntent
        assertEquals("7891000100103", result.getStringExtra("extra_barcode"))
        assertEquals(5L, result.getSerializableExtra("extra_question_id"))
        assertEquals("shelf", result.getStringExtra("extra_question_theme_id"))
        assertTrue(scan.isFinishing)
    }
}

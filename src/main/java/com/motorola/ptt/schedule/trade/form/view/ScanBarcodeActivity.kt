/*
 * Scans a barcode with the camera and returns its text to the calling activity as a result.
 * onCreate asks for camera permission if it is missing, and getBarcode runs only once permission
 * is in hand. getBarcode builds a detector and a camera source and ties camera start and stop to
 * the preview surface. Its processor, on the first frame with a barcode, vibrates and returns
 * RESULT_OK with the value plus the question id and theme id read from the launching intent. Back
 * navigation and a denied permission close the screen without a barcode, and onDestroy releases
 * the cameraSource field.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import java.io.Serializable

class ScanBarcodeActivity : BaseActivity() {

    private lateinit var box: BarcodeBox
    /**
     * Filled from the launching intent's extras in onCreate; stays empty when the extra is absent.
     */
    var barcode = ""
    /**
     * Sent back unchanged with the result, together with themeId, so the caller can tell which
     * question the scanned value belongs to.
     */
    var id: Long? = null
    var themeId: String? = null
    /**
     * Kept as a field only so onDestroy can release it; stays null if getBarcode never ran because
     * permission was refused.
     */
    private var cameraSource: CameraSource? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_barcode)
        setAspectRatioTextureView()
        setSupportActionBar(findViewById(R.id.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        title = getString(R.string.barcode_title)

        // Without permission, scanning is deferred: getBarcode is then called from
        // onRequestPermissionsResult instead of here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                RC_CAMERA
            )
        } else {
            getBarcode()
        }

        intent?.extras?.let {
            barcode = it.getString("extra_barcode") ?: ""
            // Bundle.getLong returns 0 for a missing key, so id is non-null whenever any extras
            // exist.
            id = it.getLong("extra_question_id")
            themeId = it.getString("extra_question_theme_id")
        }

    }

    override fun onResume() {
        super.onResume()

        // A fresh overlay is made on every resume because onPause removes the previous one, which
        // keeps a single BarcodeBox in the layout.
        box = BarcodeBox(this)
        findViewById<ConstraintLayout>(R.id.scan_barcode_layout).addView(box)
    }

    override fun onPause() {
        super.onPause()
        findViewById<ConstraintLayout>(R.id.scan_barcode_layout).removeView(box)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the camera and the barcode detector behind it.
        cameraSource?.release()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty result array means the request was interrupted; the activity then stays open
        // with no camera running.
        if (grantResults.isEmpty()) return

        // Only one permission is requested, so the first grant result decides the outcome.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == RC_CAMERA) {
                // We have been granted the Manifest.permission.CAMERA permission.
                OLog.v(TAG, "Camera permission has now been granted.")
                getBarcode()
            }
        } else {
            if (requestCode == RC_CAMERA) {
                // No setResult is made here, so the caller receives the default RESULT_CANCELED.
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // Set before super so the result is in place when the activity finishes.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    private fun getBarcode() {
        val barcodeDetector = BarcodeDetector
            .Builder(this)
            .setBarcodeFormats(Barcode.ALL_FORMATS)
            .build()

        val cameraSource = CameraSource
            .Builder(this, barcodeDetector)
            .setRequestedPreviewSize(640, 480)
            .setAutoFocusEnabled(true)
            .build()
        this.cameraSource = cameraSource

        val surfaceCallback = object : SurfaceHolder.Callback {
            @SuppressLint("MissingPermission")
            override fun surfaceCreated(holder: SurfaceHolder) {
                // The camera follows the surface: it starts when the surface appears and stops in
                // surfaceDestroyed, while the source stays usable until release.
                cameraSource.start(holder)
            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) = Unit

            override fun surfaceDestroyed(holder: SurfaceHolder) = cameraSource.stop()
        }

        val layoutSurfaceView = findViewById<SurfaceView>(R.id.camera_preview)!!
        layoutSurfaceView.holder.addCallback(surfaceCallback)
        // A surface made before the camera permission came gives no surfaceCreated of its own.
        if (layoutSurfaceView.holder.surface?.isValid == true) surfaceCallback.surfaceCreated(layoutSurfaceView.holder)

        val processor = object : Detector.Processor<Barcode> {
            override fun release() = Unit

            override fun receiveDetections(detections: Detector.Detections<Barcode>?) {
                detections?.let { barcodes ->
                    if (barcodes.detectedItems.size() > 0) {
                        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        // Vibrate for 150 milliseconds on API 26+, 300 milliseconds before
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // The amplitude of 10 is on the 1 to 255 scale of VibrationEffect,
                            // giving a weak pulse.
                            vibrator.vibrate(
                                VibrationEffect.createOneShot(
                                    150,
                                    10
                                )
                            )
                        } else {
                            vibrator.vibrate(300)
                        }
                        val returnIntent = Intent()
                        returnIntent.putExtra(
                            "extra_barcode",
                            barcodes.detectedItems.valueAt(0).displayValue
                        )
                        returnIntent.putExtra(
                            "extra_question_id",
                            this@ScanBarcodeActivity.id as Serializable?
                        )
                        returnIntent.putExtra(
                            "extra_question_theme_id",
                            this@ScanBarcodeActivity.themeId
                        )
                        OLog.d(TAG, barcodes.detectedItems.valueAt(0).displayValue)
                        setResult(Activity.RESULT_OK, returnIntent)
                        finish()
                    }
                }
            }
        }
        barcodeDetector.setProcessor(processor)
    }

    companion object {
        const val TAG = "ScanBarcodeActivity"
        const val RC_CAMERA = 1003
    }

    /**
     * Sizes the preview to the full display in pixels; on a 1080 by 1920 display, for example, the
     * SurfaceView gets exact 1080 by 1920 layout params.
     */
    private fun setAspectRatioTextureView() {
        val textureView = findViewById<SurfaceView>(
            R.id.camera_preview
        )
        // If the layout has no camera_preview view, its size is left unchanged.
        textureView?.let {
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            val width = dm.widthPixels
            val height = dm.heightPixels
            OLog.d(TAG, "SurfaceView Width: $width TextureView Height: $height")
            val params = ConstraintLayout.LayoutParams(
                width,
                height
            )
            it.layoutParams = params
        }
    }
}

/*
 * Stand-in for the camera's frames as play-services-vision's CameraSource hands them to its detector
 * (the camera is a device, and the barcode decoding runs in the Play services app, which this host
 * lacks). Given the screen's camera (its CameraSource, or the surface callback that holds it), it
 * finds the detector behind it and delivers the barcodes it is fed, as one frame's detections, to
 * the processor the screen set on that detector (setProcessor), as the camera's frame thread does.
 */
package com.motorola.ptt.stubs

import android.util.SparseArray
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import java.lang.reflect.Modifier

object CameraFrames {

    @Suppress("UNCHECKED_CAST")
    fun feed(camera: Any, vararg barcodes: Barcode) {
        val detector = find(camera, Detector::class.java, 3) ?: error("no detector behind $camera")
        val processor = find(detector, Detector.Processor::class.java, 1) as Detector.Processor<Barcode>?
            ?: error("no processor set on $detector")
        val items = SparseArray<Barcode>().apply { barcodes.forEachIndexed { i, barcode -> put(i, barcode) } }
        // Calls the processor on the caller's thread without running the detector, unlike
        // CameraSource, which hands each frame to the detector on its own frame thread; the
        // metadata holds no frame size or rotation.
        processor.receiveDetections(Detector.Detections(items, Frame.Metadata(), true))
    }

    /** The first object of the type reached through at most depth fields from the given one. */
    private fun <T> find(from: Any, type: Class<T>, depth: Int): T? {
        var level = listOf(from)
        repeat(depth) {
            level = level.flatMap(::fieldValues)
            level.firstOrNull(type::isInstance)?.let { return type.cast(it) }
        }
        return null
    }

    private fun fieldValues(of: Any): List<Any> =
        generateSequence<Class<*>>(of.javaClass) { it.superclass }
            .takeWhile { !it.name.startsWith("java.") && !it.name.startsWith("android.") }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !it.type.isPrimitive && !Modifier.isStatic(it.modifiers) }
            .mapNotNull { field -> runCatching { field.isAccessible = true; field.get(of) }.getOrNull() }
            .toList()
}

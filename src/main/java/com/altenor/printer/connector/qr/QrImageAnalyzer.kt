/*
 * Decodes QR codes from camera frames and reports each result through a callback. analyze runs
 * once per frame. decode copies the luminance plane into a tightly packed array and hands it to
 * one reused ZXing reader. analyze then drops repeats of the same text within 800 ms. Every frame
 * is closed in a finally block, which ImageAnalysis needs before it delivers further frames. A
 * frame whose plane layout cannot be read is logged to RunLog only the first time for each
 * analyzer.
 */
package com.altenor.printer.connector.qr

import android.os.SystemClock
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.altenor.printer.connector.log.RunLog
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** Live camera QR decoder. ZXing reads the Y plane directly. */
class QrImageAnalyzer(
    private val onQr: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    private val reader = QRCodeReader()
    private var lastText = ""
    private var lastAt = 0L
    private var loggedFrame = false

    override fun analyze(image: ImageProxy) {
        try {
            decode(image)?.let { text ->
                val now = SystemClock.elapsedRealtime()
                // A new text is reported at once, and the same text again only after 800 ms. For
                // example, text seen at 1000, 1500 and 1800 ms fires at 1000 and 1800.
                if (text != lastText || now - lastAt >= 800) {
                    lastText = text
                    lastAt = now
                    onQr(text)
                }
            }
        } catch (_: Exception) {
            // Ignore this frame and keep scanning.
        } finally {
            try {
                image.close()
            } catch (_: Exception) {}
        }
    }

    private fun decode(image: ImageProxy): String? {
        val width = image.width
        val height = image.height
        if (width <= 0 || height <= 0) return null
        val plane = image.planes.firstOrNull() ?: return null

        val luminance = yPlane(plane, width, height)
        if (luminance == null) {
            // Record the plane layout once instead of failing every frame silently.
            if (!loggedFrame) {
                loggedFrame = true
                RunLog.event(
                    "Camera frame decode failed",
                    "w=$width h=$height rowStride=${plane.rowStride} pixelStride=${plane.pixelStride}",
                )
            }
            return null
        }
        val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
        return try {
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (_: Exception) {
            null
        } finally {
            // Resetting after both success and failure keeps the shared reader ready for the next
            // frame.
            reader.reset()
        }
    }

    private fun yPlane(plane: ImageProxy.PlaneProxy, width: Int, height: Int): ByteArray? {
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        if (rowStride <= 0 || pixelStride <= 0) return null
        val buffer = plane.buffer
        val bytes = ByteArray(buffer.remaining())
        if (bytes.isEmpty()) return null
        buffer.get(bytes)
        // Fast path for an already packed plane; any extra trailing bytes are cut off by copyOf.
        if (pixelStride == 1 && rowStride == width && bytes.size >= width * height) {
            return if (bytes.size == width * height) {
                bytes
            } else {
                bytes.copyOf(width * height)
            }
        }
        val output = ByteArray(width * height)
        // Rows may carry padding or interleaved pixels. Compact them here so ZXing receives the
        // exact Y plane it expects.
        for (y in 0..<height) {
            val row = y * rowStride
            for (x in 0..<width) {
                // For width 640, rowStride 768 and pixelStride 1, row 2 starts at byte 1536,
                // skipping 128 bytes of padding per row. With pixelStride 2, every other byte is
                // taken.
                val index = row + x * pixelStride
                // The last row can be shorter than rowStride, so each index is checked, and any
                // out-of-range index makes the whole frame unusable.
                if (index !in bytes.indices) return null
                output[y * width + x] = bytes[index]
            }
        }
        return output
    }
}

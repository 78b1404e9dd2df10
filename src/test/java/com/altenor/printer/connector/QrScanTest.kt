/*
 * Covers the QR path into MainActivity: the camera permission request, the handling of invalid
 * codes, ApQr's extraction of the printer SSID from a payload, and QrImageAnalyzer's decoding of a
 * camera frame. The analyzer test encodes a WIFI payload with ZXing and builds the YUV frame by
 * hand, so no camera is involved.
 */
package com.altenor.printer.connector

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.widget.TextView
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.altenor.printer.connector.qr.ApQr
import com.altenor.printer.connector.qr.QrImageAnalyzer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class QrScanTest : Phone() {
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()

    private fun MainActivity.answerCameraPermission(result: Int) {
        // Checks that only the camera permission was requested, then answers through the
        // activity's own callback.
        val request = shadowOf(this).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun cameraPermissionGrantedScansDeniedExplains() {
        val denied = start()
        // Without the permission the activity waits for it, and a denial replaces the status with
        // an explanation.
        assertEquals(app.getString(R.string.status_need_permission), denied.status())
        denied.answerCameraPermission(PackageManager.PERMISSION_DENIED)
        assertEquals(app.getString(R.string.camera_denied), denied.status())
        val granted = start()
        // The permission is granted before answering, so a check made inside the callback also
        // sees it.
        grant(Manifest.permission.CAMERA)
        granted.answerCameraPermission(PackageManager.PERMISSION_GRANTED)
        assertEquals(app.getString(R.string.status_scanning), granted.status())
    }

    @Test
    fun badCodeToastsOncePerPayloadAndCancelReturnsToIdle() {
        grant(Manifest.permission.CAMERA)
        val activity = start()
        activity.scanned("https://example.com")
        // An invalid payload toasts once. The same payload again adds no toast, a different
        // invalid one (a Wi-Fi code for another network) toasts again, and scanning continues.
        assertEquals(app.getString(R.string.status_qr_invalid), toast())
        val onQrCode = MainActivity::class.java.getDeclaredMethod("onQrCode", String::class.java).apply { isAccessible = true }
        onQrCode.invoke(activity, "https://example.com")
        assertEquals(1, ShadowToast.shownToastCount())
        onQrCode.invoke(activity, "WIFI:S:HomeNet;;")
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.status_scanning), activity.status())
        activity.findViewById<TextView>(R.id.cancelButton).performClick()
        assertEquals(app.getString(R.string.status_idle), activity.status())
    }

    @Test
    fun apQrTakesWifiPayloadsTextAndBareSsidsAndRejectsTheRest() {
        // An escaped semicolon in the S field is unescaped into the SSID.
        assertEquals("Sample-Printer-a;b", ApQr.parse("WIFI:T:WPA;S:Sample-Printer-a\\;b;P:12345678;;"))
        // A printer SSID inside free text is found.
        assertEquals("Sample-Printer-X1", ApQr.parse("请连接 Sample-Printer-X1, 密码见说明。"))
        // Surrounding spaces are trimmed.
        assertEquals("Sample-Printer-X2", ApQr.parse("  Sample-Printer-X2 "))
        // A Wi-Fi code for any other network, a code without an S field, a name without the
        // Sample-Printer- prefix and an empty string all give null.
        assertNull(ApQr.parse("WIFI:T:WPA;S:HomeNet;P:x;;"))
        assertNull(ApQr.parse("WIFI:T:WPA;P:x;;"))
        assertNull(ApQr.parse("Printer-X3"))
        assertNull(ApQr.parse(""))
    }

    @Test
    fun analyzerDecodesAQrCodeInAPaddedInterleavedYPlane() {
        val text = "WIFI:T:WPA;S:$PRINTER_SSID;P:12345678;;"
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // Pixels sit two bytes apart and each row is 240*2+32 = 512 bytes, so the analyzer must
        // follow both strides. For example, pixel (10, 3) is at 3*512+10*2 = 1556, and bytes
        // between pixels stay 0.
        val (width, height, pixelStride, rowStride) = listOf(240, 240, 2, 240 * 2 + 32)
        val y = ByteArray(rowStride * height)
        for (row in 0 until height) for (col in 0 until width) {
            // Dark modules are 0 and light ones 255 in the luminance plane.
            y[row * rowStride + col * pixelStride] = if (matrix[col, row]) 0 else 255.toByte()
        }
        var closed = 0
        val frame = object : ImageProxy {
            override fun close() { closed++ }
            override fun getCropRect() = Rect(0, 0, width, height)
            override fun setCropRect(rect: Rect?) = Unit
            // 35 is the value of ImageFormat.YUV_420_888.
            override fun getFormat() = 35
            override fun getHeight() = height
            override fun getWidth() = width
            override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
            override fun getImage(): android.media.Image? = null
            // Only one plane, the Y plane, is supplied.
            override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                override fun getRowStride() = rowStride
                override fun getPixelStride() = pixelStride
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y)
            })
        }
        val decoded = mutableListOf<String>()
        // The analyzer must deliver the text once and close the frame exactly once.
        QrImageAnalyzer { decoded += it }.analyze(frame)
        assertEquals(listOf(text), decoded)
        assertEquals(1, closed)
        // The decoded text passes ApQr as the printer SSID.
        assertTrue(ApQr.parse(decoded.single()) == PRINTER_SSID)
    }
}

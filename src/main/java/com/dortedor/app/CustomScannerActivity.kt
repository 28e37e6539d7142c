/*
 * Runs a full-screen camera barcode scan and returns the first decoded text to the caller.
 * onCreate lays the screen out edge to edge, starts an endless sweep of the scan line over the
 * preview and arms a one-shot decode. onResume and onPause start and stop the camera view in step
 * with the activity. When a barcode is read, its text goes back under the extra SCAN_RESULT with
 * RESULT_OK and the activity closes. Leaving with back ends the activity without setting a result.
 */
package com.dortedor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView

class CustomScannerActivity : AppCompatActivity() {

    private lateinit var barcodeScannerView: BarcodeView
    private lateinit var scannerLine: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets content draw behind the status bar, and the status bar is then made transparent so
        // the preview shows through it.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT

        setContentView(R.layout.activity_custom_scanner)

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner)
        scannerLine = findViewById(R.id.scanner_line)

        startScanningAnimation()
        // The animation and the decode are both started before the camera view is resumed in
        // onResume, so scanning only begins once the activity is in the foreground.
        startDecoding()

        findViewById<ImageButton>(R.id.btn_back_scanner).setOnClickListener { onBackPressed() }

        barcodeScannerView.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        }
    }

    private fun startDecoding() {
        // decodeSingle hands one result to this callback and then stops decoding. A null result is
        // ignored, so the screen stays open.
        barcodeScannerView.decodeSingle(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult?) {
                if (result != null) {
                    val returnIntent = Intent().apply {
                        // The caller reads the decoded text from the SCAN_RESULT extra of this
                        // intent.
                        putExtra("SCAN_RESULT", result.text)
                    }
                    setResult(Activity.RESULT_OK, returnIntent)
                    finish()
                }
            }
            override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {}
        })
    }

    private fun startScanningAnimation() {
        // Moves the line from the parent's top (Y 0.0) to its bottom (Y 1.0) over 2.5 seconds,
        // then jumps back to the top and repeats for as long as the view lives.
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 1.0f
        ).apply {
            duration = 2500
            repeatCount = TranslateAnimation.INFINITE
            repeatMode = TranslateAnimation.RESTART
        }
        scannerLine.startAnimation(animation)
    }

    override fun onResume() {
        super.onResume()
        // The camera runs only between resume and pause, so it is released whenever the activity
        // leaves the foreground.
        barcodeScannerView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeScannerView.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}

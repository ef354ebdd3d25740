package photo.pdf.maker.activity

import android.content.Intent
import android.os.Bundle

import com.google.zxing.Result

import me.dm7.barcodescanner.zxing.ZXingScannerView

import photo.pdf.maker.BaseActivity

/**
 * Barcode scanner. mResult holds the last raw result for QrScanResultActivity, which gets the text
 * as the "result" extra.
 */
class QrScannerActivity : BaseActivity(), ZXingScannerView.ResultHandler {
    companion object {
        @JvmField
        var mResult: Result? = null
    }

    lateinit var mScannerView: ZXingScannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mScannerView = ZXingScannerView(this)
        setContentView(mScannerView)
        requestCameraPermission(PERMISSION_CAM)
    }

    override fun onResume() {
        super.onResume()
        mScannerView.setResultHandler(this)
        mScannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        mScannerView.stopCamera()
    }

    override fun handleResult(rawResult: Result) {
        mResult = rawResult
        startActivity(Intent(this, QrScanResultActivity::class.java).putExtra("result", rawResult.text))
        finish()
    }
}

package photo.pdf.maker.activity

import com.google.zxing.Result

import photo.pdf.maker.BaseActivity

/**
 * Barcode scanner. mResult holds the last raw result for QrScanResultActivity. Declared for that
 * caller; the [qr] issue fills it in.
 */
class QrScannerActivity : BaseActivity() {
    companion object {
        @JvmField
        var mResult: Result? = null
    }
}

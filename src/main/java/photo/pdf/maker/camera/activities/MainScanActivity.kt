package photo.pdf.maker.camera.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.scanlibrary.ScanActivity
import photo.pdf.maker.BaseActivity
import java.io.File

/**
 * Camera screen. Each photo comes from the camera app into the docs folder and is cropped in
 * ScanActivity, which may ask for the next page. With Int extra "mode" = 1 it takes a single
 * retake and returns its path under "path"; otherwise the pages go back under "files". A photo
 * whose camera or crop was cancelled is deleted, and the pages kept so far are returned.
 */
class MainScanActivity : BaseActivity() {
    var mFiles = ArrayList<String>()
    var mMode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mMode = intent.getIntExtra("mode", 0)
        if (!requestCameraPermission(PERMISSION_CAM_SCAN)) takePhoto()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_CAM_SCAN) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) takePhoto() else finish()
        }
    }

    fun takePhoto() {
        startActivityForResult(getTakePictureIntent(getExternalFilesDir("docs")!!), ACTIVITY_CAMERA_CLICK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) {
            File(mClickedFile).delete()
            returnResult()
        } else if (requestCode == ACTIVITY_CAMERA_CLICK) {
            val intent = Intent(this, ScanActivity::class.java)
            intent.putExtra("file", mClickedFile)
            if (mMode != 1) intent.putExtra("continue_scan", mFiles.size)
            startActivityForResult(intent, ACTIVITY_SCAN_CROP)
        } else if (requestCode == ACTIVITY_SCAN_CROP) {
            mFiles.add(data!!.getStringExtra("file")!!)
            if (data.getIntExtra("continue_scan", -1) != -1) takePhoto() else returnResult()
        }
    }

    fun returnResult() {
        if (mFiles.isNotEmpty()) {
            setResult(RESULT_OK, if (mMode == 1) Intent().putExtra("path", mFiles[0]) else Intent().putExtra("files", mFiles))
        }
        finish()
    }
}

package photo.pdf.maker.camera.activities

import photo.pdf.maker.BaseActivity

/**
 * Camera screen. With Int extra "mode" = 1 it takes a single retake and returns its path under
 * "path". Declared for its callers; the [scan] issue fills it in.
 */
class MainScanActivity : BaseActivity()

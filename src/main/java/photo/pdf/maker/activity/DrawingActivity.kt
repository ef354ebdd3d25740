package photo.pdf.maker.activity

import photo.pdf.maker.BaseActivity

/**
 * Draws on the image at extra "path" and saves it in place. Declared for its caller; the [pages]
 * issue fills it in.
 */
class DrawingActivity : BaseActivity()

package photo.pdf.maker.activity

import photo.pdf.maker.BaseActivity

/**
 * Marks an image against copying. Takes "file"; returns "overwrite", "file" and "newfile".
 * Declared for its callers; the [pages] issue fills it in.
 */
class ImageAntiCounterfeitActivity : BaseActivity()

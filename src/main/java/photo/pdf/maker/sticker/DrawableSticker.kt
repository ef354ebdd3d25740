package photo.pdf.maker.sticker

import android.graphics.drawable.Drawable

/**
 * A sticker showing a Drawable. Declared for AddSignatureActivity; the [pdf] issue fills it in.
 */
class DrawableSticker(val drawable: Drawable) : Sticker()

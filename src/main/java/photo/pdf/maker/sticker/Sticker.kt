package photo.pdf.maker.sticker

/**
 * An item placed on a StickerView. Declared for AddSignatureActivity; the [pdf] issue fills it in.
 */
abstract class Sticker

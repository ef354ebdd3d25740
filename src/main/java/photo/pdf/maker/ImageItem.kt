/*
 * Pairs an image path with an integer position; both can be changed.
 */
package photo.pdf.maker

class ImageItem(
    var position: Int = 0,
    var path:String=""
)

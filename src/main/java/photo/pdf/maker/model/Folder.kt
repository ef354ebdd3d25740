/*
 * Holds a folder's id, name and modified time as mutable fields.
 */
package photo.pdf.maker.model

class Folder {
    var mId: String = ""
    var mName: String = ""
    var mModified: Long = 0
}

/*
 * Holds a document's id, name, modified time, parent string and file list.
 */
package photo.pdf.maker.model

import java.io.File

class Document {
    var mId: String = ""
    var mName: String = ""
    var mModified: Long = 0
    var mParent: String = ""
    var mFiles = ArrayList<File>()
}

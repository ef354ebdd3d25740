package photo.pdf.maker.model

/**
 * A folder (itemType 1) or a document (itemType 2). Fields are plain JVM fields, since the Java
 * sync code reads them directly. mFiles is the "|"-separated list of file names, null when the
 * column is empty.
 */
class DocItem {
    @JvmField var mId: String = ""
    @JvmField var name: String = ""
    @JvmField var mParentId: String? = null
    @JvmField var mFiles: String? = null
    @JvmField var mLastModified: Long = 0
    @JvmField var itemType: Int = 0
}

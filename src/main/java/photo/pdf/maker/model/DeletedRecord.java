package photo.pdf.maker.model;

/**
 * One deletion: the id of the removed item, its type and the deletion time in milliseconds.
 * Java with platform-typed fields, since NewDBManager fills them from nullable cursor reads and
 * passes them on as non-null values.
 */
public class DeletedRecord {
    public String mRecordId;
    public Long mDeleted;
    public Integer mType;
}

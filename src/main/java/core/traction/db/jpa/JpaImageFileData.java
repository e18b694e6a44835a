package core.traction.db.jpa;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * <p>
 * Encapsulates the storage of an image file within the journal.
 * Images are typically JPEG, PNG, or GIF images that have been
 * uploaded to the journal and which may be referred to from
 * journal entries.
 * </p>
 * 
 * <p>
 * This entity persists the actual ancillary data that may be associated
 * with the image and allows the image itself to be preserved within
 * the journal.
 * </p>
 * 
 * <h2>Persistent Definition</h2>
 * <p>
 * The JPA persistent definition of the entity is as follows.
 * <ul>
 * <li><code>String fileName</code>: the actual file name of the image
 *      not including the path specification of the file.</li>
 * <li><code>long byteSize</code>: the size of the image in bytes.</li>
 * <li><code>int width</code>: the width of the image as stored in 
 *      whatever image coding standard was used to save the image
 *      on the local computer.</li>
 * <li><code>int height</code>: the height of the image as stored in
 *      whatever image coding standard was used to save the image on
 *      the local computer.</li>
 * <li><code>String contentType</code>: the Internet MIME content type
 *      that describes the image type. Typical values might be
 *      <code>image/jpeg</code> or <code>image/png</code>.
 * <li><code>String contentId</code>: the content ID of the image.
 * <li><code>byte[] content</code>: the binary image content of the
 *      image. The representation of the image is based upon whatever
 *      encoding of the image was present in the file system.</li>
 * </ul>
 * </p>
 * <p>
 * The image payload is fetched lazily, so it is not retrieved from the
 * database until the application accesses the image content.
 * </p>
 */
@Entity
@Table(name = "TSI_IMAGE_FILE_DATA")
@DiscriminatorValue("IMAGEFILE")
public class JpaImageFileData extends JpaTractionObject
    implements Serializable {
 
    /**
     * The file name is required and fixed at insert; the persistence provider leaves the column
     * out of updates, so changing it on a managed instance has no effect in the database.
     */
    @Column(name="file_name",nullable=false,updatable=false)
    protected String            fileName;
    @Column(name="byte_size")
    protected long              byteSize;
    @Column(name="width")
    protected int               width;
    @Column(name="height")
    protected int               height;
    @Column(name="content_type",nullable=true,updatable=false)
    protected String            contentType;
    @Column(name="content_id",nullable=true,updatable=false)
    protected String            contentId;
    /**
     * Read lazily so that loading image metadata does not pull in the image bytes; only
     * getContent() or a direct field access by the provider fetches them.
     */
    @Basic(fetch=FetchType.LAZY)
    @Lob
    @Column(name="content")
    protected byte[]            content;

    /**
     * Initializes a new blank instance of this object.
     */
    public JpaImageFileData() {
    }
    
    private JpaImageFileData(String fileName,Date fileTime,int width,int height,String contentType,byte[] content) {
        // The base is created with the file time, so the record's creation time is the image
        // file's time, not the upload time.
        super(JpaBase.newBase(fileTime),"IMAGEFILE");
        
        this.fileName = fileName;
        // Record time comes from the file time as well, which keeps base time and record time the
        // same.
        this.setRecordTime(fileTime);
        // A null payload is stored as size 0; a 2048-byte array gives a byteSize of 2048.
        this.byteSize = content == null 
            ? 0L
            : content.length;
        this.width = width;
        this.height = height;
        this.contentType = contentType;
        this.content = content;
    }
    
    /**
     * Creates a new image record.
     * @param fileName    The file name for the image (just the filename, not including path information).
     * @param fileTime    The time of the image file, used as the record time.
     * @param width       The width in pixels of the image.
     * @param height      The height in pixels of the image.
     * @param contentType The MIME content type of the image.
     * @param content     The binary content of the image.
     * @return An image data instance including the image data.
     */
    public static JpaImageFileData newImage(String fileName,Date fileTime,int width,int height,String contentType,byte[] content) {
        // The content ID is never set here, and its column is not updatable, so records created by
        // this factory keep it null.
        return new JpaImageFileData(fileName,fileTime,width,height,contentType,content);
    }
    

    /**
     * Provides read-only access to the original file name of the image used when it
     * was stored in the journal.
     * @return The name of the file.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Provides read-only access to the size of the file in bytes.
     * @return The size of the file in bytes.
     */
    public long getByteSize() {
        return byteSize;
    }

    /**
     * Provides read-only access to the indicator of the width of the image, used for display
     * within the <code>IMG</code> tag.
     * @return The stored width of the image, in pixels.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Provides modification access to the image width.
     * @param width The width of the image, in pixels.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Provides read-only access to the indicator of the height of the image, used for display
     * within the <code>IMG</code> tag.
     * @return The stored height of the image, in pixels.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Provides modification access to the image height.
     * @param height The height of the image, in pixels.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Provides read-only access to the content type of the image.
     * @return The MIME content type of the image.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Provides read-only access to the content ID of the image.
     * @return The content ID of the image.
     */
    public String getContentId() {
        return contentId;
    }

    /**
     * Provides read-only access to the content of the image.
     * @return The binary content of the image.
     */
    public byte[] getContent() {
        // Returns the stored array itself, so writing into it changes the entity's content without
        // updating byteSize.
        return content;
    }

    /**
     * Provides modification access to the image content.
     * @param content The content of the image.
     */
    public void setContent(byte[] content) {
        this.content = content;
        // Size is recomputed on every content change so byteSize always matches the array length,
        // and is 0 for null.
        this.byteSize = content == null
            ? 0L
            : content.length;
    }
}

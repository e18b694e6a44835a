/*
 * Holds one file's metadata and bytes in public fields that JAXB reads and writes directly, so a
 * journal record can carry an attachment. getFileInfo wraps the instance in an inner FileInfo
 * view. That view reads the outer fields on every call rather than taking a snapshot, so later
 * field changes show through it. equals compares every field, with the UUID compared without case
 * and the bytes compared by content. copy returns an instance with its own byte array.
 */
package core.traction.journal.record;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.Dimensions;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class FileField {

    /**
     * The byte array is stored as given, not copied, so the caller and this field share it; the
     * UUID is left null.
     */
    public static final FileField forFileDataDateAndBytes(FileData file, Date lastModified, byte[] bytes) {
        return new FileField(file.getFilename(), lastModified, file.getDescription(), file.getContentType(), file.getContentId(), bytes, null);
    }

    /**
     * Non-static, so each view is bound to the FileField that created it and always reflects that
     * field's current values.
     */
    protected final class FileInfoFromFileField implements FileInfo {
        
        @Override
        public final boolean isValid() {
            // A file counts as valid only when it has bytes; an empty array still counts as valid.
            if (content == null) return false;
            else return true;
        }
        
        @Override
        public final boolean equals(Object other) {
            if (!(other instanceof FileInfoFromFileField)) return false;
            // Two views are equal exactly when their outer FileFields are equal, which keeps this
            // consistent with the hashCode below.
            if (fileField().equals(((FileInfoFromFileField)other).fileField())) return true;
            else return false;
        }
        
        @Override
        public final int hashCode() {
            return Objects.hash(fileField());
        }

        @Override
        public final InputStream getInputStream() {
            // Each call returns a fresh stream over the same array, so readers don't share a
            // position; content must be non-null.
            return new ByteArrayInputStream(content);
        }
        
        @Override
        public final String getFilename() {
            return name;
        }

        @Override
        public final String getDescription() {
            return desc;
        }

        @Override
        public final String getContentType() {
            return contentType;
        }

        @Override
        public final String getContentId() {
            // Without a stored ID, one is derived as the hex of the name's hash; for a null name
            // Objects.hash yields 31, giving "1f".
            if (contentId != null) return contentId;
            else return Integer.toHexString(Objects.hash(name));
        }

        @Override
        public final long getByteSize() {
            // Throws NullPointerException when content is null, so isValid must be true first.
            return content.length;
        }

        @Override
        public final String getFormattedSize() {
            return AbstractFile.getFormattedSize(getByteSize());
        }

        @Override
        public final Date getLastModified() {
            return lastModified;
        }

        @Override
        public final String getURL(TractionUrlGenerator urlgen) {
            // An in-memory file has no server location or preview, so both URL methods and
            // getImage return null.
            return null;
        }
        
        @Override
        public final String getDirectURL(TractionUrlGenerator urlgen) {
            return null;
        }

        @Override
        public final FileData getFileData() {
            return FileData.createFromFileInfo(this);
        }
        
        @Override
        public final Icon getImage(Dimensions<Integer> maxDimensions) {
            return null;
        }
        
        private final FileField fileField() {
            return FileField.this;
        }
    }
    
    
    // constructors
    
    public FileField() {}

    public FileField(String name, Date lastMod, String desc, String contentType, String contentId, byte[] content, String uuid) {
        this.name = name;
        this.lastModified = lastMod;
        this.desc = desc;
        this.contentType = contentType;
        this.contentId = contentId;
        this.content = content;
        this.uuid = uuid;
    }

    
    // other methods

    @Override
    public final String toString() {
        // Joins uuid, name, date, description, content type, content ID and formatted size with "
        // / ", printing a bracketed placeholder for each null; the date uses the log-file format.
        StringBuilder ret = new StringBuilder();
        
        ret.append((String) ObjectUtils.defaultIfNull(uuid, "[no UUID]"));
        ret.append(" / ");
        ret.append((String) ObjectUtils.defaultIfNull(name, "[no name]"));
        
        ret.append(" / ");
        
        if (lastModified == null) ret.append("[no date]");
        else ret.append(DateFormats.getLogFileDateFormat().format(lastModified));
        
        ret.append(" / ");
        ret.append((String) ObjectUtils.defaultIfNull(desc, "[no description]"));
        
        ret.append(" / ");
        ret.append((String) ObjectUtils.defaultIfNull(contentType, "[no content type]"));
        
        ret.append(" / ");
        ret.append((String) ObjectUtils.defaultIfNull(contentId, "[no content ID]"));
        
        // A separator goes before the size, keeping it apart from the content ID.
        ret.append(" / ");
        if (content == null) ret.append("[no content]");
        else ret.append(AbstractFile.getFormattedSize(content.length));
        
        return ret.toString();
    }
    
    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof FileField)) return false;
        FileField otherField = (FileField)other;
        
        // UUIDs match ignoring case; every other field must match exactly, and the bytes are
        // compared element by element rather than by array identity.
        if (StringUtils.equalsIgnoreCase(uuid, otherField.uuid) &&
                Objects.equals(name, otherField.name) &&
                Objects.equals(lastModified, otherField.lastModified) &&
                Objects.equals(desc, otherField.desc) &&
                Objects.equals(contentType, otherField.contentType) &&
                Objects.equals(contentId, otherField.contentId) &&
                Arrays.equals(content, otherField.content)) {
            
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public final int hashCode() {
        // Leaves out name and contentId; uuid is lowercased to follow the case-blind UUID
        // comparison in equals, and contentType is lowercased as well.
        return Objects.hash(
                StringUtils.lowerCase(uuid),
                lastModified,
                desc,
                StringUtils.lowerCase(contentType),
                Arrays.hashCode(content));
    }
    
    public final FileInfo getFileInfo() {
        // Each call returns a new view, and views of the same field compare equal.
        return new FileInfoFromFileField();
    }

    public final FileField copy() {
        // Only the byte array is duplicated; the Date object is shared with the copy, so mutating
        // it affects both.
        return new FileField(
                name,
                lastModified,
                desc,
                contentType,
                contentId,
                copyContent(),
                uuid);
    }


    // private methods

    /*
     * Returns a copy of our content, or null if our content is null.
     */
    private final byte[] copyContent() {
        if (content == null) return null;
        else return Arrays.copyOf(content, content.length);
    }
    
    
    // fields

    public String name;
    public Date lastModified;
    public String desc;
    public String contentType;
    /**
     * May be null, which makes the FileInfo view invalid and makes toString print [no content].
     */
    public byte[] content;
    /**
     * May be null; the FileInfo view then derives an ID from the name.
     */
    public String contentId;
    /**
     * Compared without case in equals; the factory above leaves it null.
     */
    public String uuid;
}

/*
 * Carries a file's name, date, description, content type, content ID, uuid and raw bytes as a
 * JAXB-bound record. forFileDataDateAndBytes builds one from FileData metadata plus a date and a
 * byte array. getFileInfo exposes the record through the SDK FileInfo interface by way of an inner
 * class that reads the enclosing fields on each call. copy duplicates the byte array so the copy's
 * content can change independently, while equals compares the bytes themselves.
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
import org.apache.commons.lang3.Strings;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class FileField {
    /**
     * The uuid starts as null, and the byte array is stored as passed, so later changes to that
     * array show up in this field.
     */
    public static final FileField forFileDataDateAndBytes(FileData data, Date lastModified, byte[] content) {
        return new FileField(data.getFilename(),
                             lastModified,
                             data.getDescription(),
                             data.getContentType(),
                             data.getContentId(),
                             content,
                             null);
    }
    
    /**
     * Read-only FileInfo view of the enclosing FileField
     */
    protected final class FileInfoFromFileField implements FileInfo {
        /**
         * Being an inner class, each view is tied to one FileField and reflects that record's
         * fields as they are at each call, not as they were when the view was made.
         */
        @Override
        public final boolean isValid() {
            // Null content is the only case treated as invalid; an empty array is still valid.
            if (content == null) {
                return false;
            }
            return true;
        }

        @Override
        public final boolean equals(Object other) {
            if (!(other instanceof FileInfoFromFileField)) {
                return false;
            }
            // Two views are equal exactly when their enclosing FileFields are equal, and hashCode
            // follows the same record.
            if (fileField().equals(((FileInfoFromFileField)other).fileField())) {
                return true;
            }
            return false;
        }
        
        @Override
        public final int hashCode() {
            return Objects.hash(fileField());
        }

        @Override
        public final InputStream getInputStream() {
            // Wraps the content array without copying it and throws NullPointerException when
            // content is null, so callers check isValid first.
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
            // The fallback below relies on Objects.hash of one value being 31 plus that value's
            // hash code, so a null name gives 31 and the ID 1f; negative hashes come out as eight
            // hex digits.
            if (contentId != null) {
                return contentId;
            }
            
            // If we don't have a contentId, generate an ID from the file name
            return Integer.toHexString(Objects.hash(name));
        }

        @Override
        public final long getByteSize() {
            // Like getInputStream, this needs non-null content.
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
            // No URL, direct URL or image is available for in-memory bytes, so these methods
            // return null.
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
    

    public String name;
    public Date lastModified;
    public String desc;
    public String contentType;
    /**
     * Raw file bytes; null means no content, which the FileInfo view reports as invalid.
     */
    public byte[] content;
    public String contentId;
    public String uuid;

    public FileField() {
        
    }

    public FileField(String name, Date lastModified, String desc, String contentType, String contentId, byte[] content, String uuid) {
        super();
        this.name = name;
        this.lastModified = lastModified;
        this.desc = desc;
        this.contentType = contentType;
        this.contentId = contentId;
        this.content = content;
        this.uuid = uuid;
    }
    
    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();
        
        ret.append(ObjectUtils.getIfNull(uuid, "[no UUID]"));
        ret.append(" / ");

        ret.append(ObjectUtils.getIfNull(name, "[no name]"));
        ret.append(" / ");

        if (lastModified == null) {
            ret.append("[no date]");
        }
        else {
            ret.append(DateFormats.getLogFileDateFormat().format(lastModified));
        }
        ret.append(" / ");
        
        ret.append(ObjectUtils.getIfNull(desc, "[no description]"));
        ret.append(" / ");

        ret.append(ObjectUtils.getIfNull(contentType, "[no content type]"));
        ret.append(" / ");

        ret.append(ObjectUtils.getIfNull(contentId, "[no content ID]"));
        ret.append(" / ");
        
        if (content == null) {
            ret.append("[no content]");
        }
        else {
            ret.append(AbstractFile.getFormattedSize(content.length));
        }
        
        return ret.toString();
    }
    
    @Override
    public final boolean equals(Object other) {
        // The uuid matches ignoring case, for example ABC and abc, while every other string must
        // match exactly.
        if (other instanceof FileField otherField) {
            // NOTE: The content array is expected to contain exactly the same bytes, in the same order, for equality
            return Strings.CI.equals(uuid, otherField.uuid) &&
                   Objects.equals(name, otherField.name) &&
                   Objects.equals(lastModified, otherField.lastModified) &&
                   Objects.equals(desc, otherField.desc) &&
                   Objects.equals(contentType, otherField.contentType) &&
                   Objects.equals(contentId, otherField.contentId) &&
                   Arrays.equals(content, otherField.content) ;
        }

        return false;
    }
    
    @Override
    public final int hashCode() {
        // Lowercasing uuid and contentType keeps the hash consistent with the case-insensitive
        // uuid match; name and contentId are left out, which still gives equal instances equal
        // hashes.
        return Objects.hash(StringUtils.lowerCase(uuid), 
                            lastModified, 
                            desc, 
                            StringUtils.lowerCase(contentType), 
                            Arrays.hashCode(content) );
    }
    
    public final FileInfo getFileInfo(){
        return new FileInfoFromFileField();
    }
    
    /**
     * lastModified is shared with the source, since only the content array is duplicated.
     */
    public final FileField copy() {
        // content is a mutable array field
        return new FileField(name, lastModified, desc, contentType, contentId, copyContent(), uuid);
    }
    
    private final byte[] copyContent () {
        // Null content stays null, so the copy is invalid in the same way as its source.
        if (content == null) {
            return null;
        }
        return Arrays.copyOf(content, content.length);
    }

}

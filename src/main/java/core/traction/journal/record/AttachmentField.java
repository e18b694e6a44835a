/*
 * Holds a serializable snapshot of an attachment's file metadata, bound to XML through JAXB with
 * field access. The static factories pull an IFileData from an Attachment or TempFile and copy
 * seven of its properties into a new instance through fromMetadata. getFileData goes the other
 * way, building a fresh FileData and adding a flag derived from the resource path. equals,
 * hashCode and copy all work over the same seven properties, so a copy always equals its source.
 */
package core.traction.journal.record;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.util.JavaFileUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;

@XmlType(name = "attachment")
@XmlAccessorType(XmlAccessType.FIELD)
public final class AttachmentField {
    /**
     * Reads everything through the attachment's getFileData result, so whatever that returns
     * decides every field; the attachment must be non-null.
     */
    public static final AttachmentField fromAttachment(Attachment attachment) {
        return fromMetadata(attachment.getFileData());
        
    }

    public static final AttachmentField fromTempFile(TempFile newAttachment) {
        return fromMetadata(newAttachment.getFileData());
    }
    
    /**
     * Maps getFileResourcePath onto fileResourceNameOrPath; uuid is not read, so it stays null in
     * the result.
     */
    public static final AttachmentField fromMetadata(IFileData attachment) {
        return new AttachmentField(
                                   attachment.getFilename() ,
                                   attachment.getNumber(),
                                   attachment.getDescription(),
                                   attachment.getContentId(),
                                   attachment.getContentLocation(),
                                   attachment.getContentType(),
                                   attachment.getFileResourcePath()
                                    );
    }

    public String fileName;
    public int number;
    /**
     * Not set by either constructor, copy or the factories, and left out of equals, hashCode,
     * toString and getFileData; only direct assignment or XML binding fills it.
     */
    public String uuid;
    public String description;
    public String contentId;
    public String contentLocation;
    public String contentType;
    public String fileResourceNameOrPath;

    /**
     * No-argument constructor for JAXB; number starts at 0, which toString prints as a real number
     * rather than [no number].
     */
    public AttachmentField() {
        
    }

    public AttachmentField(String fileName, int number, String description, String contentId, String contentLocation,
            String contentType, String fileResourceNameOrPath) {
        super();
        this.fileName = fileName;
        this.number = number;
        this.description = description;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.contentType = contentType;
        this.fileResourceNameOrPath = fileResourceNameOrPath;
    }
    
    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();
        
        ret.append(ObjectUtils.getIfNull(fileName, "[no name]"));
        ret.append(" / ");

        // attachment numbers start at 0
        if (number < 0) {
            // For example, number -1 prints as [no number], while 0 prints as 0, so an all-null
            // instance reads [no name] / 0 / [no description] and so on.
            ret.append("[no number]");
        }
        else {
            ret.append(number);
        }
        ret.append(" / ");
        
        ret.append(ObjectUtils.getIfNull(description, "[no description]"));
        ret.append(" / ");

        ret.append(ObjectUtils.getIfNull(contentId, "[no CID]"));
        ret.append(" / ");
        
        ret.append(ObjectUtils.getIfNull(contentLocation, "[no CLOC]"));
        ret.append(" / ");
        
        ret.append(ObjectUtils.getIfNull(contentType, "[no Content-Type]"));
        ret.append(" / ");
        
        ret.append(ObjectUtils.getIfNull(fileResourceNameOrPath, "[no file resource name/path]"));

        return ret.toString();
    }
     
    @Override
    public final boolean equals(Object other) {
        if (other instanceof AttachmentField otherField) {
            // Compares every property except uuid, using null-safe Objects.equals for the strings
            // so two null values match.
            return Objects.equals(fileName, otherField.fileName) &&
                   (number == otherField.number) &&
                   Objects.equals(description, otherField.description) &&
                   Objects.equals(contentId, otherField.contentId) &&
                   Objects.equals(contentLocation, otherField.contentLocation) &&
                   Objects.equals(contentType, otherField.contentType) &&
                   Objects.equals(fileResourceNameOrPath, otherField.fileResourceNameOrPath) ;
        }

        return false;
    }
    
    @Override
    public final int hashCode() {
        // Hashes the same seven properties that equals compares, which keeps the hash codes of
        // equal instances equal.
        return Objects.hash(fileName, number, description, contentId, contentLocation, contentType, fileResourceNameOrPath);
    }
    
    /**
     * A new instance carrying the seven properties; uuid is not carried over.
     */
    public final AttachmentField copy() {
        return new AttachmentField (fileName, 
                                    number, 
                                    description, 
                                    contentId, 
                                    contentLocation, 
                                    contentType, 
                                    fileResourceNameOrPath);
    }
    
    /**
     * Always returns a new copy of the FileData
     */
    public final FileData getFileData() {
        FileData data = new FileData();
        data.setFilename(fileName);
        data.setNumber(number);
        data.setDescription(description);
        data.setContentId(contentId);
        data.setContentLocation(contentLocation);
        data.setContentType(contentType);
        data.setFileResourcePath(fileResourceNameOrPath);
        // The persisted flag is recomputed from the current path on every call rather than stored.
        data.setReferenceToPersistedFile(isReferenceToPersistedAttachment());
        return data;
    }
    
    public final boolean isReferenceToPersistedAttachment() {
        // The path, after JavaFileUtil.platformIndependentPath, must start with /db/attachments/;
        // for example /db/attachments/a.pdf gives true while attachments/a.pdf gives false.
        if (JavaFileUtil.platformIndependentPath(fileResourceNameOrPath).startsWith("/db/attachments/")) { 
            return true;
        }
        return false;
    }
}

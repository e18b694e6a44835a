/*
 * JAXB-mapped, field-access description of one attachment, built from an IFileData (directly or
 * through an Attachment or TempFile) and turned back into a new FileData by getFileData. Equality,
 * hashing and copy use the seven constructor fields; uuid is left out of all three. Whether the
 * attachment is persisted is derived from the path prefix rather than stored.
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

@XmlType(name="attachment")
@XmlAccessorType(XmlAccessType.FIELD)
public final class AttachmentField {
	public String  fileName;
	public int	   number;
	public String  uuid;
	public String  description;
	public String  contentId;			// MIME Content-ID header attachment field for MIME body parts.
	public String  contentLocation;
	public String  contentType;
	
	public String  fileResourceNameOrPath; // Corresponds to {@code IFileData.getFileResourcePath} result.
											// If it starts with /db/attachments/, it references a persisted attachment.
	
	public static final AttachmentField fromAttachment (Attachment attachment) {
		return fromMetadata (attachment.getFileData());
	}
	public static final AttachmentField fromTempFile (TempFile tempFile) {
		return fromMetadata (tempFile.getFileData());
	}
	/**
	 * Copies seven properties from the metadata; a null argument here, or in the two factories
	 * above, throws NullPointerException.
	 */
	public static final AttachmentField fromMetadata (IFileData metadata) {
		return new AttachmentField (metadata.getFilename(), metadata.getNumber(), metadata.getDescription(), 
				metadata.getContentId(), metadata.getContentLocation(), metadata.getContentType(),
				metadata.getFileResourcePath());
	}
	
	/**
	 * No-argument constructor for JAXB unmarshalling, which fills the public fields directly.
	 */
	public AttachmentField() {}
	
	public AttachmentField (String fileName, int number, String description, 
			String contentId, String contentLocation, String contentType, String fileResourceNameOrPath) {
		super();
		this.fileName = fileName;
		this.number = number;
		this.description = description;
		this.contentId = contentId;
		this.contentLocation = contentLocation;
		this.contentType = contentType;
		this.fileResourceNameOrPath = fileResourceNameOrPath;
	}
	
	/**
	 * Each part falls back to a bracketed placeholder when null, so the output always has seven
	 * parts joined by " / ".
	 */
	@Override public final String toString() {
		StringBuilder ret = new StringBuilder();
		
		ret.append 	  ((String) ObjectUtils.defaultIfNull(this.fileName, "[no name]"));
		ret.append 	  			   (" / ");
		// Negative numbers such as -1 print as [no number]; zero and above print the value.
		if (this.number < 0) ret.append("[no number]");
		else				 ret.append(this.number);
		ret.append 	  			   (" / ");
		ret.append 	  ((String) ObjectUtils.defaultIfNull(this.description, "[no description]"));
		ret.append 	  			   (" / ");
		ret.append 	  ((String) ObjectUtils.defaultIfNull(this.contentId, "[no CID]"));
		ret.append 	  			   (" / ");
		ret.append 	  ((String) ObjectUtils.defaultIfNull(this.contentLocation, "[no CLOC]"));
		ret.append 	  			   (" / ");
		ret.append 	  ((String) ObjectUtils.defaultIfNull(this.contentType, "[no Content-Type]"));
		ret.append 	  			   (" / ");
		ret.append 	  ((String) ObjectUtils.defaultIfNull(this.fileResourceNameOrPath, "[no file resource name/path]"));
		
		return ret.toString();
	}
	
	@Override public final boolean equals (Object other) {
		if (other instanceof AttachmentField) {
			AttachmentField otherField = (AttachmentField) other;

			// number is a primitive compared with ==; the other fields go through Objects.equals,
			// so two nulls count as equal.
			if (Objects.equals (this.fileName,    otherField.fileName)
					&& this.number 			== otherField.number
					&& Objects.equals (this.description,   otherField.description)
					&& Objects.equals (this.contentId,     otherField.contentId)
					&& Objects.equals (this.contentLocation, otherField.contentLocation)
					&& Objects.equals (this.contentType,   otherField.contentType)
					&& Objects.equals (this.fileResourceNameOrPath, otherField.fileResourceNameOrPath)) {
					return true;
			}
			else return false;
		}
		else {
			return false;
		}
	}
	@Override public final int hashCode() {
		return Objects.hash (this.fileName, this.number, this.description, this.contentId, this.contentLocation, 
				this.contentType, this.fileResourceNameOrPath);
	}
	public final AttachmentField copy() {
		return new AttachmentField (this.fileName, this.number, this.description, this.contentId, this.contentLocation,
				this.contentType, this.fileResourceNameOrPath);
	}
	
	/**
	 * Returns a new FileData on each call, so callers may change it without affecting this object.
	 */
	public final FileData getFileData() {
		FileData data = new FileData();
		
		data.setFilename(this.fileName);
		data.setNumber(this.number);
		data.setDescription(this.description);
		data.setContentId(this.contentId);
		data.setContentLocation(this.contentLocation);
		data.setContentType(this.contentType);
		data.setFileResourcePath(this.fileResourceNameOrPath);
		// The persisted flag is recomputed from the path on every call rather than kept as a
		// field.
		data.setReferenceToPersistedFile (this.isReferenceToPersistedAttachment());
		
		return data;
	}

	public final boolean isReferenceToPersistedAttachment() {
		// The path is normalised by JavaFileUtil.platformIndependentPath before the prefix test;
		// e.g. /db/attachments/12/a.pdf matches, while /db/drafts/a.pdf or a bare name like a.pdf
		// does not.
		if (JavaFileUtil.platformIndependentPath (this.fileResourceNameOrPath).startsWith ("/db/attachments/"))
			return true;
		else
			return false;
	}
}

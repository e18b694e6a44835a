package com.bralatix.soap.client;

/**
 * Describes an attachment sent with UploadAttachment, and the stored attachment the service
 * returns (mapped from the service's FileMetadata, field for field). The returned copy is passed
 * with PublishEntry so the entry refers to the uploaded file.
 */
public class NewAttachment {

    private String filename;
    private String localFilename;
    private String description;
    private String mimetype;
    private String contentId;
    private String contentLocation;
    private String contentBase;

    /** Creates a new instance of NewAttachment */
    public NewAttachment() {
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(final String filename) {
        this.filename = filename;
    }

    /** Where the service stored the uploaded content; set by the service. */
    public String getLocalFilename() {
        return localFilename;
    }

    public void setLocalFilename(final String localFilename) {
        this.localFilename = localFilename;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getMimetype() {
        return mimetype;
    }

    public void setMimetype(final String mimetype) {
        this.mimetype = mimetype;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(final String contentId) {
        this.contentId = contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public void setContentLocation(final String contentLocation) {
        this.contentLocation = contentLocation;
    }

    public String getContentBase() {
        return contentBase;
    }

    public void setContentBase(final String contentBase) {
        this.contentBase = contentBase;
    }

    @Override
    public String toString() {
        return "NewAttachment[" + filename + " (" + mimetype + ") -> " + localFilename + "]";
    }
}

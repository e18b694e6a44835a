package com.bralatix.sdk.mail;

import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * This interface represents the data being collected as an incoming email
 * message is processed.
 */
public interface MailMessageData extends AutoCloseable {
    void addNonFatalError(String message);

    void addAttachment(TempFile file);

    boolean addAttachment(InputStream data, FileData fd) throws IOException;

    void addLabel(String label);

    /**
     * Lets a collector check whether the body is already set before adding another part.
     */
    boolean alreadySetBody();
    boolean addBody(String partName, String body);
    
    void setIsHTML(boolean isHtml);
    void setMimeType(String mimeType);
}

/*
 * Holds the result of generating one digest: optional text and HTML bodies as temp files, plus
 * related and other attachments. A digest is empty only when neither body is present. Being
 * AutoCloseable, it fits try-with-resources, and closing it closes and deletes whichever body
 * files exist while skipping null ones.
 */
package core.traction.digest;

import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.util.IOUtil;

public interface GeneratedDigest extends AutoCloseable {

    public default boolean isEmpty() {
        return !(hasTextVersion() || hasHtmlVersion());
    }

    public default boolean hasTextVersion() {
        return (getBodyTextResponse() != null);
    }

    public default boolean hasHtmlVersion() {
        return (getBodyHtmlResponse() != null);
    }

    public TempFile getBodyTextResponse();

    public TempFile getBodyHtmlResponse();

    public Iterable<? extends FileInfo> getRelatedAttachments();

    public Iterable<? extends FileInfo> getOtherAttachments();

    @Override
    public default void close() {
        // Delete any tempfiles we created
        TempFile bodyText = this.getBodyTextResponse();
        if (bodyText != null) {
            IOUtil.close(bodyText);
            bodyText.delete();
        }

        TempFile bodyHtml = this.getBodyHtmlResponse();
        if (bodyHtml != null) {
            IOUtil.close(bodyHtml);
            bodyHtml.delete();
        }
    }

}

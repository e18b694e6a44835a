/*
 * Walks a MIME part tree and feeds it into a MailMessageData, either as body text or as
 * attachments. processBody is the entry point. Multipart content goes to processMulti, which
 * handles multipart/alternative through processAlt and other multiparts in order, calling
 * processBody again for each child. Leaf parts go to addPart, which first offers the part's text
 * to addBody and attaches the part only if addBody refuses it and the flag allows. The attach flag
 * travels down the recursion, and processAlt may turn it off for later siblings.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimePart;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class PartProcessor {
    /**
     * Converts the part's content to a string according to its runtime type. A String is returned
     * as is, a Multipart or nested Message is read from its raw input stream, and an InputStream
     * is read fully. Any other type throws UnsupportedOperationException.
     */
    public static final String getPartAsString(Part part)
            throws java.io.IOException, javax.mail.MessagingException {
        //Get the contents of the MIME part
        Object partContent = part.getContent();

        if (partContent instanceof String asString) {

            Debug.mime.println("Part is a String");
            Debug.mime.println("---------------------------");

            return asString;
        } else if (partContent instanceof Multipart asMulti) {

            Debug.mime.println("Part is a Multipart");
            Debug.mime.println("---------------------------");

            // for a multipart, read the whole content from the part's own InputStream
            debugMultipart(part, asMulti);
            return getInputStreamAsString(part.getInputStream());
        } else if (partContent instanceof javax.mail.Message asMessage) {

            Debug.mime.println("Part is a nested Message");
            Debug.mime.println("---------------------------");

            return getInputStreamAsString(asMessage.getInputStream());
        } else if (partContent instanceof InputStream asInputStream) {

            Debug.mime.println("Part is an InputStream");
            Debug.mime.println("---------------------------");

            return getInputStreamAsString(asInputStream);
        } else {
            throw new UnsupportedOperationException("Don't know how to convert " + partContent + " into an InputStream");
        }
    }

    /**
     * Mirrors getPartAsString but returns a stream. A String becomes UTF-8 bytes, and the other
     * types hand back their stream unread, leaving the reading to the caller.
     */
    public static final InputStream getPartAsInputStream(Part part)
            throws java.io.IOException, javax.mail.MessagingException {
        Debug.mail.println("Reading Part as String. Content-type: ", part.getContentType());

        //Get the contents of the MIME part
        Object partContent = part.getContent();

        if (partContent instanceof String asString) {
            Debug.mime.println("Part is a String");
            Debug.mime.println("---------------------------");

            return IOUtil.getStringAsUtf8InputStream(asString);
        } else if (partContent instanceof Multipart asMulti) {
            Debug.mime.println("Part is a Multipart");
            Debug.mime.println("---------------------------");

            debugMultipart(part, asMulti);
            return part.getInputStream();
        } else if (partContent instanceof javax.mail.Message asMessage) {
            Debug.mime.println("Part is a nested Message");
            Debug.mime.println("---------------------------");

            return asMessage.getInputStream();
        } else if (partContent instanceof InputStream asInputStream) {
            Debug.mime.println("Part is an InputStream");
            Debug.mime.println("---------------------------");

            return asInputStream;
        } else {
            throw new UnsupportedOperationException("Don't know how to convert " + partContent + " into an InputStream");
        }
    }

    /**
     * Builds attachment metadata from the file name and the content type without parameters. Only
     * MimePart instances also get Content-ID and the first values of Content-Location and
     * Content-Base.
     */
    public static final FileData getPartMetadata(Part part)
            throws javax.mail.MessagingException {
        // FIXME: Use the part's actual MIME charset here?
        FileData metadata = FileData.createFromFileNameAndContentType(part.getFileName(), getUseContentType(part.getContentType()));
        if (part instanceof MimePart) {
            metadata.setContentId(((MimePart) part).getContentID());
            String[] headers = part.getHeader("Content-Location");
            if (ArrayUtils.isNotEmpty(headers)) {
                metadata.setContentLocation(headers[0]);
            }
            headers = part.getHeader("Content-Base");
            if (ArrayUtils.isNotEmpty(headers)) {
                metadata.setContentBase(headers[0]);
            }
        }
        return metadata;
    }

    /**
     * Returns the media type before the first semicolon; for example, text/html; charset=UTF-8
     * gives text/html. A blank input, or one with only blanks before the semicolon, gives
     * application/octet-stream.
     */
    public static final String getUseContentType(String contentType) {
        if (StringUtils.isBlank(contentType)) {
            return "application/octet-stream";
        }

        // strip off any content attributes
        int semi = contentType.indexOf(';');
        if (semi != -1) {
            contentType = contentType.substring(0, semi);
            if (StringUtils.isBlank(contentType)) {
                return "application/octet-stream";
            }
        }

        return contentType;
    }

    /**
     * The stream from getPartAsInputStream is passed straight to addAttachment together with the
     * part's metadata.
     */
    public static final void addPartAsAttachment(Part part, MailMessageData ms)
            throws javax.mail.MessagingException, java.io.IOException {
        Debug.mail.println("Reading Part as a message attachment. Content-type: ", part.getContentType());

        InputStream inputStream = getPartAsInputStream(part);
        ms.addAttachment(inputStream, getPartMetadata(part));
    }

    /**
     * Both overloads compare only the type without parameters and ignore case; for example,
     * Multipart/Alternative; boundary=x matches multipart/alternative.
     */
    public static final boolean matchesContentType(Part m, String contentType) throws javax.mail.MessagingException {
        return getUseContentType(m.getContentType()).equalsIgnoreCase(contentType);
    }

    public static final boolean matchesContentType(Multipart m, String contentType) {
        return getUseContentType(m.getContentType()).equalsIgnoreCase(contentType);
    }

    /**
     * Visits the alternatives from last to first, noting before each child whether a body was
     * already set. When a child sets the body for the first time, attachAlternativeBodyParts
     * becomes false for the remaining earlier children. Any of those children that addBody refuses
     * is then dropped rather than attached. For example, with text/plain at index 0 and text/html
     * at index 1, the HTML part is tried first; if it sets the body, the plain part cannot become
     * an attachment.
     */
    public static final void processAlt(Multipart m, MailMessageData ms, boolean attachAlternativeBodyParts)
            throws javax.mail.MessagingException, java.io.IOException {
        int count = m.getCount();
        for (int i = count - 1; i >= 0; i--) {
            BodyPart p = m.getBodyPart(i);

            boolean hadBody = ms.alreadySetBody();
            processBody(p, ms, attachAlternativeBodyParts);
            // multipart/alternative rules require that only the first body part found gets used
            if (!hadBody && ms.alreadySetBody()) {
                // override the argument for the next loop iteration (if any)
                attachAlternativeBodyParts = false;
            }
        }
    }

    /**
     * Multiparts other than alternative pass every child in index order with the caller's flag
     * unchanged.
     */
    public static final void processMulti(Multipart m, MailMessageData ms, boolean attachAlternativeBodyParts)
            throws javax.mail.MessagingException, java.io.IOException {
        if (matchesContentType(m, "multipart/alternative")) {
            processAlt(m, ms, attachAlternativeBodyParts);
        } else {
            int count = m.getCount();
            for (int i = 0; i < count; i++) {
                BodyPart p = m.getBodyPart(i);
                processBody(p, ms, attachAlternativeBodyParts);
            }
        }
    }

    /**
     * A part whose text addBody refuses becomes an attachment only when the flag is set; otherwise
     * it is dropped with a debug note.
     */
    public static final void addPart(Part p, MailMessageData ms, boolean attachAlternativeBodyParts)
            throws javax.mail.MessagingException, java.io.IOException {
        if (addBodyAsString(p, ms)) {
            return;
        }

        // as a last resort, add this body part as an attachment
        if (attachAlternativeBodyParts) {
            addPartAsAttachment(p, ms);
        } else {
            Debug.mime.println("Skipping body part ", p.getContentType(), "; body was already found and alternative body parts are not being attached.");
        }
    }

    /**
     * Passes the full lowercased Content-Type, including parameters, together with the part
     * content read as a string. The boolean returned by addBody decides whether the part counts as
     * used.
     */
    public static final boolean addBodyAsString(Part part, MailMessageData ms) throws javax.mail.MessagingException, java.io.IOException {
        return ms.addBody(part.getContentType().toLowerCase(),
                getPartAsString(part));
    }

    /**
     * Follows nested multiparts to any depth and carries the same attach flag into each level.
     */
    public static final void processBody(Part p, MailMessageData ms, boolean attachAlternativeBodyParts)
            throws javax.mail.MessagingException, java.io.IOException {
        Object o = p.getContent();
        if (o instanceof Multipart) {
            processMulti((Multipart) o, ms, attachAlternativeBodyParts);
        } else {
            addPart(p, ms, attachAlternativeBodyParts);
        }
    }

    /**
     * Lists the parts only when MIME debugging is on. A failure while listing is logged rather
     * than thrown, so debug output never interrupts parsing.
     */
    private final static void debugMultipart(Part source, Multipart multiPart) {
        if (Debug.mime.enabled()) {
            try {
                int count = multiPart.getCount();
                for (int bodyPartNumber = 0; bodyPartNumber < count; bodyPartNumber++) {
                    Debug.mime.println("   ", bodyPartNumber, " ", multiPart.getBodyPart(bodyPartNumber));
                }
            } catch (Exception e) {
                Debug.logWarning(Debug.mime, e, "Failed to enumerate Multipart body parts");
            }
        }
    }

    /**
     * Reads the whole stream into one string through IOUtil.readContent.
     */
    private static final String getInputStreamAsString(InputStream input) throws java.io.IOException {
        return IOUtil.readContent(new InputStreamReader(input, StandardCharsets.US_ASCII));
    }
}

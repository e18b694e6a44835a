/*
 * Serves a download request as one of four outputs: a single file streamed as-is, a directory
 * packed into a zip, one attachment of an entry, or the attachments of one or more selected
 * entries packed into a zip. generate picks the path: a non-blank url parameter wins, otherwise
 * the selected entry ids are used. Every zip path goes through setUpZipOutputStream, which writes
 * the download headers. Each file then goes to a ZipFileDownloadCallback subclass, and the
 * subclasses differ only in how they name zip entries. Both handlers end by throwing
 * ViewCompleteException and map SDK exceptions to message, forbidden, not-found or generic error
 * exceptions.
 */
package com.bralatix.sdk.view;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.net.MediaType;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.RequestedVersionNotAvailableException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UnrecognizedDocumentIdException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.attribute.FileTime;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This view downloads a file, a directory (as a zip), or the attachments of selected entries.
 * Files are located using the url parameter.
 */
public final class DownloadFile extends TractionView {
    /**
     * Parameter names and values read from the request URL; subdirectories defaults to true, exact
     * defaults to false, and a missing attachmentsType means all attachments.
     */
    public static final String PARAM_NAME_SUBDIRECTORIES = "subdirectories";
    public static final String PARAM_NAME_ATTACHMENT_NUMBER = "attachmentNumber";
    public static final String PARAM_NAME_ATTACHMENTS_TYPE = "attachmentsType";
    public static final String ATTACHMENTS_TYPE_INLINE = "inline";
    public static final String ATTACHMENTS_TYPE_NONINLINE = "noninline";
    public static final String ATTACHMENTS_TYPE_ALL = "all";
    public static final String PARAM_EXACT = "exact";

    private static abstract class ZipFileDownloadCallback<F extends File> implements Consumer<F> {
        /**
         * Owned by the caller, which finishes and closes it; the callback only adds entries.
         */
        private final ZipOutputStream zip;

        protected ZipFileDownloadCallback(final ZipOutputStream zip) {
            this.zip = zip;
        }

        /**
         * Metadata failures and data failures sit in separate try blocks, but both are logged and
         * rethrown as TractionRuntimeException naming the file's direct URL, which aborts the
         * whole zip. Directories get an entry with no data, so a child directory becomes an empty
         * "a/" entry. Flushing after each entry pushes bytes to the client while the zip is still
         * being built.
         */
        @Override
        public final void accept(F file) {
            final ZipEntry zipEntry;
            try {
                zipEntry = getZipEntry(file);
            } catch (RuntimeException e) {
                Debug.logError(e, "Failed to add "+file+" to this zip stream");
                throw new TractionRuntimeException("There was a problem adding the file "+file.getDirectURL(null));
            }

            try {
                zip.putNextEntry(zipEntry);
                if (file.isFile()) {
                    try (InputStream fileInput = file.getInputStream()) {
                        fileInput.transferTo(zip);
                    }
                }
                zip.closeEntry();
                zip.flush();
            } catch (IOException | RuntimeException e) {
                Debug.logError(e, "Failed to add "+file+" to this zip stream");
                throw new TractionRuntimeException("There was a problem adding the file "+file.getDirectURL(null));
            }
        }

        /**
         * The entry time comes from the file's last-modified date, and a blank description leaves
         * the zip comment unset. A null date would fail here, inside the first try block of
         * accept.
         */
        private final ZipEntry getZipEntry(F file) {
            final ZipEntry zipEntry = new ZipEntry(getZipEntryName(file));
            zipEntry.setLastModifiedTime(FileTime.fromMillis(file.getLastModified().getTime()));
            final String desc = file.getDescription();
            if (StringUtils.isNotBlank(desc)) {
                zipEntry.setComment(desc);
            }
            return zipEntry;
        }

        protected abstract String getZipEntryName(F file);
    }

    private static final class DirectoryZipFileDownloadCallback extends ZipFileDownloadCallback<File> {
        private final int rootDirectoryPathLen;

        /**
         * Decodes the URL-encoded path and gives directories a trailing slash, which zip uses to
         * mark directory entries. It also keeps the root prefix length the same whether or not the
         * stored path ends in a slash.
         */
        static final String getDirectoryPath(File file) {
            final String path = UrlUtil.getUrlDecoded(file.getPath());
            if (file.isDirectory() && !path.endsWith("/")) {
                return path+"/";
            }
            return path;
        }

        private DirectoryZipFileDownloadCallback(final ZipOutputStream zip, final File rootDirectory) {
            super(zip);
            rootDirectoryPathLen = getDirectoryPath(rootDirectory).length();
        }

        @Override
        protected final String getZipEntryName(File file) {
            // Example: a root of "/docs" becomes "/docs/" (length 6), so "/docs/a/b.txt" yields
            // "a/b.txt" and the directory "/docs/a" yields "a/". Every file passed in must lie
            // under the root for this cut to be correct.
            return getDirectoryPath(file).substring(rootDirectoryPathLen);
        }
    }

    private static final class AttachmentsZipFileDownloadCallback extends ZipFileDownloadCallback<Attachment> {
        private AttachmentsZipFileDownloadCallback(final ZipOutputStream zip) {
            super(zip);
        }

        @Override
        protected final String getZipEntryName(Attachment attachment) {
            // Names are "attachments/", then the project name with the entry value appended
            // directly, then "/", the attachment id and the filename, so each entry's attachments
            // land in their own folder.
            final TractionId attachmentId = attachment.getTractionId();
            return "attachments/"+attachmentId.getProject().getName()+attachmentId.getEntry()+"/"+
                    attachmentId.getId()+"/"+attachment.getFilename();
        }
    }

    // MAIN METHOD
    @Override
    public final void generate() throws IOException {
        // A non-blank url parameter takes precedence over selected entries; if neither is present
        // the request fails with a message.
        final String url = SimpleProperties.loadString(context.getUrl(), "url");

        if (StringUtils.isNotBlank(url)) {
            handleFileDownload(url);
            return;
        }

        final TractionId[] ids = context.getUrl().getEntriesSelected();
        if (ArrayUtils.isNotEmpty(ids)) {
            handleAttachmentDownload(ids);
            return;
        }

        throw new MessageException("No URL specified for download.");
    }

    @Override
    public final int getVolumeIndex() {
        return 0;
    }

    @Override
    public final boolean requiresCurrentProject() {
        return false;
    }

    private final void handleFileDownload(String url) throws IOException {
        try {
            final File file = context.getJournal().getFile(url, context.getDefaultJournalRequest());
            // An invalid lookup result is reported as not found before the code branches on
            // directory or file.
            if (!file.isValid()) {
                throw new com.bralatix.sdk.file.FileNotFoundException("Failed to find the file "+url);
            }

            if (file.isDirectory()) {
                handleDirectory(url, file);
            } else {
                handleFile(file);
            }
            // ViewCompleteException is thrown once the response has been written, and also after
            // bail has handled an authentication failure.
            throw new ViewCompleteException();
        } catch (AuthenticationException ae) {
            ae.bail(context);
            throw new ViewCompleteException();
        } catch (DraftNotVisibleException e) {
            throw new ForbiddenException(e);
        } catch (UnrecognizedDocumentIdException | RequestedVersionNotAvailableException e) {
            throw new MessageException(e);
        } catch (EntryOutOfRangeException e) {
            throw new com.bralatix.sdk.file.FileNotFoundException(e);
        } catch (DocumentLoadFailedException e) {
            throw new TractionRuntimeException(e);
        } catch (TractionRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            Debug.logError(e, "There was a problem attempting to handle a file download request");
            throw new TractionRuntimeException(i18n.core("http_status_message_500"));
        }
    }

    private final void handleAttachmentDownload(TractionId[] ids) throws IOException {
        try {
            // A single id yields either one raw attachment or a zip of that entry's attachments,
            // depending on attachmentNumber. Several ids always produce a zip of all their
            // attachments, and attachmentNumber is ignored.
            if (ids.length == 1) {
                handleAttachments(ids[0]);
            } else {
                handleAttachments(ids);
            }
            throw new ViewCompleteException();
        } catch (AuthenticationException ae) {
            ae.bail(context);
            throw new ViewCompleteException();
        } catch (DraftNotVisibleException e) {
            throw new ForbiddenException(e);
        } catch (UnrecognizedDocumentIdException | RequestedVersionNotAvailableException e) {
            throw new MessageException(e);
        } catch (EntryOutOfRangeException e) {
            throw new com.bralatix.sdk.file.FileNotFoundException(e);
        } catch (DocumentLoadFailedException e) {
            throw new TractionRuntimeException(e);
        } catch (TractionRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            Debug.logError(e, "There was a problem attempting to handle an attachment download request");
            throw new TractionRuntimeException(i18n.core("http_status_message_500"));
        }
    }

    // Zip up a directory
    private final void handleDirectory(String url, File directory) throws IOException, DocumentLoadFailedException {
        // Set up the response
        try (ZipOutputStream zip = setUpZipOutputStream(directory.getFilename())) {
            zipDirectory(directory, zip);
            // finish writes the zip's central directory; closing the ZipOutputStream at the end of
            // the try also closes the response stream it wraps.
            zip.finish();
            zip.flush();
        }
    }

    private final void zipDirectory(File directory, ZipOutputStream zip) throws DocumentLoadFailedException {
        final Consumer<File> callback = new DirectoryZipFileDownloadCallback(zip, directory);
        // With subdirectories on (the default) the whole tree is traversed; otherwise only direct
        // children are added, and child directories appear as empty entries.
        if (downloadSubdirectories()) {
            FileUtil.safelyTraverseChildren(directory, callback);
        } else {
            final FileIterator children = directory.getChildren();
            while (children.hasNext()) {
                callback.accept(children.next());
            }
        }
    }

    /**
     * Used for plain files and single attachments alike; the headers are set before any bytes are
     * copied to the output stream.
     */
    private final void handleFile(File file) throws IOException {
        // Do the canned response object
        context.getResponse().setDefaultDownloadHeaders(file.getFilename(), file.getContentType());

        // And send the data
        try (InputStream fileInput = file.getInputStream()) {
            IOUtil.copyToEOF(fileInput, context.getOutputStream());
        }
    }

    private final boolean downloadSubdirectories() {
        return context.getUrl().getBooleanProperty(PARAM_NAME_SUBDIRECTORIES, true);
    }

    private final void handleAttachments(TractionId id) throws IOException, DocumentLoadFailedException, AuthenticationException {
        // Integer.MIN_VALUE marks a missing attachmentNumber, which means zipping every attachment
        // of the entry instead of sending one.
        final int attachmentNumber = SimpleProperties.loadInt(context.getUrl(), PARAM_NAME_ATTACHMENT_NUMBER, Integer.MIN_VALUE);

        final Entry entry;
        // exact selects getExactEntry rather than getEntry; both use a request from
        // createCleanJournalRequest.
        if (context.getUrl().getBooleanProperty(PARAM_EXACT, false)) {
            entry = context.getJournal().getExactEntry(id, context.createCleanJournalRequest());
        } else {
            entry = context.getJournal().getEntry(id, context.createCleanJournalRequest());
        }

        if (attachmentNumber == Integer.MIN_VALUE) {
            // Wraps the single entry in an iterator so it follows the same zip path as several
            // entries.
            handleAttachments(new CollectionEntryIterator(ImmutableList.of(entry), 0));
            return;
        }

        handleAttachment(entry, id, attachmentNumber);
    }

    private final void handleAttachment(Entry entry, TractionId id, int attachmentNumber)
            throws IOException, DocumentLoadFailedException, AuthenticationException
    {
        // Type 2 identifies an attachment id
        final TractionId attachmentId = context.getSdkFactory().createTractionId(id.getProject(), id.getEntry(),
                attachmentNumber, 2);
        final Attachment attachment = entry.getAttachment(attachmentId);
        // A number with no matching attachment is reported as a missing file rather than sent as
        // an empty download.
        if (attachment == null) {
            throw new com.bralatix.sdk.file.FileNotFoundException("Attachment "+attachmentId+" not found.");
        }
        handleFile(attachment);
    }

    private final void handleAttachments(TractionId[] ids) throws IOException {
        handleAttachments(context.getJournal().getEntries(ids, context.createCleanJournalRequest()));
    }

    private final void handleAttachments(EntryIterator entries) throws IOException {
        // Attachments are gathered lazily across all entries, and each entry is filtered by
        // attachmentsType.
        final Iterator<Attachment> attachments = Iterators.concat(Iterators.transform(entries, this::getAttachments));
        // Checking before setUpZipOutputStream means an empty selection fails with a message
        // before any zip headers are written.
        if (!attachments.hasNext()) {
            throw new MessageException("No recognized IDs specified for attachments download.");
        }

        try (final ZipOutputStream zip = setUpZipOutputStream("attachments")) {
            final Consumer<Attachment> callback = new AttachmentsZipFileDownloadCallback(zip);
            while (attachments.hasNext()) {
                callback.accept(attachments.next());
            }
            zip.finish();
            zip.flush();
        }
    }

    private final AttachmentIterator getAttachments(Entry entry) {
        final String attachmentsType = SimpleProperties.loadString(context.getUrl(), PARAM_NAME_ATTACHMENTS_TYPE);
        // trimToEmpty turns a missing parameter into "", so the switch never sees null and falls
        // to the default case. Matching ignores case and surrounding spaces, so " Related "
        // selects inline images.
        switch (StringUtils.lowerCase(StringUtils.trimToEmpty(attachmentsType))) {
        case ATTACHMENTS_TYPE_INLINE:
        case "related":
            return entry.getInlineImages();
        case ATTACHMENTS_TYPE_NONINLINE:
        case "other":
        case "non-inline":
            return entry.getNonInlineAttachments();
        default:
            return entry.getAttachments();
        }
    }

    /**
     * Sets zip download headers with the file name plus ".zip" and wraps the response stream,
     * encoding entry names in the external charset. It must run before any data is written to the
     * response.
     */
    private final ZipOutputStream setUpZipOutputStream(String name) {
        context.getResponse().setDefaultDownloadHeaders(name+".zip", MediaType.ZIP.toString());
        return new ZipOutputStream(context.getOutputStream(), Encoding.getExternalEncodingCharset());
    }
}

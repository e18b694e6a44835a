package tsi.file.webdav.slide;

import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.webdav.lib.Lock;
import org.apache.webdav.lib.WebdavException;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.WebdavRuntimeException;
import org.apache.webdav.lib.methods.WebdavRequestServerException;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;

/** Implementation-specific methods around a {@link WebdavResource}. */
interface WebdavResourceWrapper {

    //// Inputs / Outputs

    URI getURI();

    /** Returns false if the resource is invalid for the wrapper interactions. */
    boolean isValid();

    /** Returns true if the webdav resource is a collection. */
    boolean isDirectory();

    /**
     * @return the WebdavResource.
     */
    WebdavResource get();

    /**
     * @throws IOException if any error occurs while constructing the input stream.
     */
    InputStream getInputStream() throws IOException;

    //// Properties

    /**
     * Returns the exception raised upon unsuccessful initialization.
     */
    Exception getError();

    /**
     * Returns the property value with a leading <code>/db/</code> removed,
     * or null if the resource is invalid or the property cannot be read and no exception is requested.
     *
     * @param name the property name
     * @param throwException whether to throw any <code>MessageException</code> or internal exception upon retrieval failure
     */
    default String getProperty(String name, boolean throwException) {
        // An invalid resource either rethrows its stored initialization error, wrapped when it is
        // not a MessageException, or yields null.
        if (!this.isValid()) {
            if (throwException) {
                Exception error = this.getError();
                if (error instanceof MessageException) {
                    throw (MessageException) error;
                } else {
                    throw new MessageException(error);
                }
            } else {
                return null;
            }
        }
        String propertyValue;
        try {
            propertyValue = this.get().getProperty(name);
        } catch (WebdavRuntimeException e) {
            if (throwException) {
                // A server-side request error is unwrapped so the TractionRuntimeException carries
                // it directly instead of the runtime wrapper.
                if (e.getCause() instanceof WebdavRequestServerException x) {
                    throw new TractionRuntimeException(x);
                } else {
                    throw new TractionRuntimeException(e);
                }
            } else {
                propertyValue = null;
            }
        }
        // A null value stays null; a value without the /db/ prefix is returned unchanged, so
        // "/db/share/a" becomes "share/a".
        return Strings.CS.removeStart(propertyValue, "/db/");
    }

    /** Whether {@link #getProperty(String, boolean)} returns a non-empty string. */
    default boolean hasProperty(String propertyName, boolean throwException) {
        // Null and "" both count as no property.
        return StringUtils.isNotEmpty(getProperty(propertyName, throwException));
    }

    //// Locking

    LockDiscoveryProperty getLockDiscoveryProperty();

    default boolean isLocked() {
        // An invalid resource counts as unlocked without calling the resource.
        return this.isValid() && this.get().isLocked();
    }

    /** Returns the active locks of type 0. */
    default List<SlideLock> getLocks() {
        // Null discovery or null lock list gives an empty list, never null.
        LockDiscoveryProperty lockDisc = getLockDiscoveryProperty();
        if (lockDisc == null) {
            return Collections.emptyList();
        }
        List<Lock> locks = lockDisc.getActiveLocks();
        if (locks == null) {
            return Collections.emptyList();
        }
        // The returned list is a new mutable list; only locks of type 0 are kept, in discovery
        // order.
        List<SlideLock> keep = new ArrayList<>();
        for (Lock lock : locks) {
            if (lock.getLockType() == 0) {
                keep.add(new SlideLock(lock));
            }
        }
        return keep;
    }

    /**
     * Unlike getLocks, this reads lock discovery straight from the resource and returns null when
     * the resource is invalid or no type 0 lock exists.
     */
    default SlideLock getFirstLock() {
        if (!this.isValid()) {
            return null;
        }
        LockDiscoveryProperty lockdisc = this.get().getLockDiscovery();
        if (lockdisc != null) {
            List<Lock> locks = lockdisc.getActiveLocks();
            if (locks != null) {
                for (Lock lock : locks) {
                    if (lock.getLockType() == 0)
                    {
                        return new SlideLock(lock);
                    }
                }
            }
        }
        return null;
    }

    //// Extra properties

    default int getVersion() {
        // -1 means the wrapper has no version number.
        return -1;
    }

    default void setHistoricVersionNumber(int version) {
        // NOOP
    }

    default String getComment(boolean throwException) {
        String comment = this.getProperty("comment", throwException);
        // The two fixed server comments are replaced with localized text, with the English text as
        // the fallback; any other comment is returned as it is.
        if ("INITIAL VERSION.".equals(comment)) {
            return i18n.core("cfi_filedetails_initial_version_comment", "INITIAL VERSION.");
        }
        if ("CREATED BY AUTO-VERSIONING.".equals(comment)) {
            return i18n.core("cfi_filedetails_auto_version_comment", "CREATED BY AUTO-VERSIONING.");
        }
        return comment;
    }

    //// Basic characteristics

    String getPath();

    String getFilename();

    String getExtension();

    String getParentDirectoryPath();

    /**
     * Returns the MIME Content-Type.
     */
    String getContentType();

    /**
     * Returns the last-modified time.
     */
    long getLastModified();

    /**
     * Returns the content length of the file, in bytes.
     */
    long getContentLength();

    //// Child retrieval

    /**
     * @param start the zero-based index of the first child resource
     * @param count size of the child resources view starting from <code>start</code>
     * @param sortFieldPrefixedWithMinus (see {@link SupportedSortField#paramValue()})
     */
    Children getChildren(AbstractSlideClientFile factory,
                         int start, int count,
                         String nameTerm,
                         String sortFieldPrefixedWithMinus,
                         String includedFileTypes)
            throws IOException, WebdavException;

    /**
     * Sort fields the child listing accepts; the lower-case constant name is the value sent as the
     * parameter.
     */
    enum SupportedSortField {
        NAME, EXTENSION,
        SIZE,
        OWNER, MODIFIER,
        CREATED, MODIFIED;

        public final String paramValue() {
            return this.name().toLowerCase();
        }
    }

    record SupportedSortOrder(SupportedSortField field, boolean descending) {

        @Nonnull
        public static final SupportedSortOrder get(FileRequest.SortOrder sdkSortOrder) {
            // A null sort order falls back to ascending by name.
            return switch (Objects.requireNonNullElse(sdkSortOrder, FileRequest.SortOrder.NAME_ALPHABETICAL_ASCENDING)) {
                case NAME_ALPHABETICAL_ASCENDING -> new SupportedSortOrder(SupportedSortField.NAME, false);
                case NAME_ALPHABETICAL_DESCENDING -> new SupportedSortOrder(SupportedSortField.NAME, true);
                case EXTENSION_ALPHABETICAL_ASCENDING -> new SupportedSortOrder(SupportedSortField.EXTENSION, false);
                case EXTENSION_ALPHABETICAL_DESCENDING -> new SupportedSortOrder(SupportedSortField.EXTENSION, true);
                case CREATION_DATE_ASCENDING -> new SupportedSortOrder(SupportedSortField.CREATED, false);
                case CREATION_DATE_DESCENDING -> new SupportedSortOrder(SupportedSortField.CREATED, true);
                case MODIFICATION_DATE_ASCENDING -> new SupportedSortOrder(SupportedSortField.MODIFIED, false);
                case MODIFICATION_DATE_DESCENDING -> new SupportedSortOrder(SupportedSortField.MODIFIED, true);
                case BYTE_SIZE_ASCENDING -> new SupportedSortOrder(SupportedSortField.SIZE, false);
                case BYTE_SIZE_DESCENDING -> new SupportedSortOrder(SupportedSortField.SIZE, true);
                case OWNER_USER_DISPLAY_NAME_ASCENDING -> new SupportedSortOrder(SupportedSortField.OWNER, false);
                case OWNER_USER_DISPLAY_NAME_DESCENDING -> new SupportedSortOrder(SupportedSortField.OWNER, true);
                case LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING ->
                        new SupportedSortOrder(SupportedSortField.MODIFIER, false);
                case LAST_MODIFIER_USER_DISPLAY_NAME_DESCENDING ->
                        new SupportedSortOrder(SupportedSortField.MODIFIER, true);
                // Sort orders with no matching field give a null field; check exists() before
                // using toParamValue().
                default -> new SupportedSortOrder((SupportedSortField) null, false);
            };
        }

        public final boolean exists() {
            return this.field != null;
        }

        public final String toParamValue() {
            if (this.field == null) {
                return null;
            }
            // A descending order is sent with a leading minus, e.g. MODIFIED descending becomes
            // "-modified".
            return (this.descending ? "-" : "") + this.field.paramValue();
        }
    }

}

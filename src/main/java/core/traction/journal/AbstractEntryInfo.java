/*
 * Wraps one raw entry object and its fqid, and supplies behaviour shared by concrete entry-info
 * types, which provide the atoms, the raw properties, the email headers and the type, root type
 * and erased state. The entry class is resolved from the "_class" property through the configured
 * entry classes, and falls back to the default class. Raw properties are read once through a
 * caching wrapper and hidden when the entry is erased. Email headers are built lazily on first
 * use, and selected header values are joined into a fulltext string.
 */
package core.traction.journal;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;

public abstract class AbstractEntryInfo<J extends JournalInfo<J>, E extends AbstractEntry<J, R, I, ?, ?, T, N, A>, R, I, T extends TractionId_, N extends PageName_, A extends AtomFactory<?, ?, T, ?, ?, N>> implements EntryInfo<J, E, R, I, T, N, A> {

    /**
     * Yields the values of each named header in the order the names are listed, with each header's
     * own values kept in the order getHeaders returns them; for example, From with one value and
     * To with two gives three strings.
     */
    private static final Iterator<String> getEmailHeaderValuesForFulltextRendering(EmailHeaders headers, Collection<String> headerNames) {
        return headerNames.stream()
                          .map(headers::getHeaders)
                          .flatMap(Collection::stream)
                          .iterator();
    }

    /**
     * Fixed list of headers whose values go into the default fulltext rendering, in this order.
     */
    private static final List<String> DEFAULT_FULLTEXT_RENDERING_EMAIL_HEADERS = ImmutableList.of("From", "To", "X-Original-To", "Cc", "Bcc");

    /**
     * Determines the entry class from the "_class" property of the entry.
     * <p/>
     * Falls back to the default entry class if no effective class is found.
     */
    public static final EntryClass getEntryClass(String customEntryType, GetProperty entryProps) {
        // A missing "_class" property loads as null, and that null is passed on to the overload.
        String className = SimpleProperties.loadString(entryProps,
                                                       "_class",
                                                       null);
        return getEntryClass(className, customEntryType);
    }

    public static final EntryClass getEntryClass(String className, String customEntryType) {
        // Any null result from the configured lookup is replaced by the configured default class,
        // so the caller never receives null from this method.
        EntryClass entryClass = ConfigurationManager.getEntryClasses()
                                                    .getEffectiveEntryClass(customEntryType, className);
        if (entryClass == null) {
            return ConfigurationManager.getEntryClasses()
                                       .getDefaultEntryClass();
        }
        else {
            return entryClass;
        }
    }

    /**
     * May be null, in which case isValid returns false.
     */
    protected final R entryObj;

    protected final long fqid;

    public AbstractEntryInfo(R entryObj, long fqid) {
        this.entryObj = entryObj;
        this.fqid = fqid;
    }

    /**
     * Print the entry for debugging
     */
    @Override
    public String toString() {
        return getClass().getName() + "[" + getMsg() + "]";
    }

    @Override
    public T getTractionId() {
        if (isPreview()) {
            // The original traction id is passed only when getType() is 1; for every other type
            // null is passed instead.
            return atoms().getPreviewEntryId(getFqid(), (getType() == 1) ? getOriginalTractionId() : null, getCustomEntryType());
        }
        else {
            return atoms().getEntryId(getFqid());
        }
    }

    /**
     * Returns the value of this entry's attachments as FileDatas.
     */
    @Override
    public final List<FileData> getAttachmentFileDatas(Context_ ctx) {
        List<? extends AttachmentInfo> infos = getAttachmentInfos();
        List<FileData> list = new ArrayList<>(infos.size());
        // One clean journal request is created up front and shared by all attachment loads in the
        // loop.
        CJournalRequest jrequest = ctx.createCleanJournalRequest();

        for (AttachmentInfo info : infos) {
            // Any exception while loading one attachment is logged and that attachment is skipped,
            // so the returned list can be shorter than the attachment infos.
            try {
                list.add(info.getAttachment(jrequest)
                             .getFileData());
            }
            catch (Exception e) {
                Debug.logWarning(Debug.file, e, "Failed to load attachment for " + info);
            }
        }

        return list;
    }

    @Override
    public final R getMsg() {
        return entryObj;
    }

    @Override
    public final boolean isValid() {
        return entryObj != null;
    }

    @Override
    public final EntryClass getEntryClass() {
        // Reads "_class" through getProperties, so an erased entry looks up its class with a null
        // class name.
        return getEntryClass(getCustomEntryType(), getProperties());
    }

    @Override
    public final GetProperty getProperties() {
        if (isErased()) {
            // Erased entries expose no properties.
            return SimpleProperties.emptyGetProperty();
        }
        else {
            // This is the cached forwarding wrapper over getPropertiesRaw, not a fresh call to it.
            return rawProperties;
        }
    }

    /**
     * Accessor for the atoms.
     */
    protected abstract A atoms();

    /**
     * Return a GetProperty for the raw Message fields.
     */
    protected abstract GetProperty getPropertiesRaw();

    /**
     * Cached view of the raw properties.
     */
    private final GetProperty rawProperties = DynamicForwardingGetProperty.wrap(this::getPropertiesRaw)
                                                                          .withCache();

    @Override
    public final boolean isTemplate() {
        if (getRootType() == 17) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public final boolean isProxy() {
        if (getRootType() == 16) {
            return true;
        }
        else {
            return false;
        }
    }

    // Cached EmailHeaders object
    private EmailHeaders emailHeaders = null;

    @Override
    public final EmailHeaders getEmailHeaders() {
        // Built on the first call and reused afterwards; if createEmailHeaders returns null, it is
        // called again on every later call.
        if (emailHeaders == null) {
            emailHeaders = createEmailHeaders();
        }
        return emailHeaders;
    }

    /**
     * Return an {@link EmailHeaders} object built from properties in the {@link AbstractEntry}
     */
    protected abstract EmailHeaders createEmailHeaders();

    /**
     * Return a String containing the headers to index for this EntryInfo.
     */
    public String getEmailHeadersFulltextRendering() {
        // Entries without email headers return an empty string, so the headers are never built
        // just for indexing.
        if (hasEmailHeaders()) {
            return getDefaultEmailHeadersFulltextRendering();
        }
        else {
            return "";
        }
    }

    /**
     * Return a String containing the default email headers to be used in search index rendering of this EntryInfo.
     */
    protected String getDefaultEmailHeadersFulltextRendering() {
        // Joins the values with single spaces; a From value "a" and To values "b" and "c" give "a
        // b c".
        return StringUtil.join(getEmailHeaderValuesForFulltextRendering(getEmailHeaders(), DEFAULT_FULLTEXT_RENDERING_EMAIL_HEADERS),
                               ' ');
    }
}

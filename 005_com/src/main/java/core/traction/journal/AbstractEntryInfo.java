/*
 * Implements the parts of entry metadata that concrete entry types share: property access,
 * entry-class resolution, traction ids, attachment loading and email-header rendering for
 * full-text use. Subclasses supply the raw properties, the email headers and the atom factory.
 * This class wraps the raw properties in a cached forwarding view and creates the email headers on
 * first use. Erased entries expose an empty property set instead of their raw properties.
 */
package core.traction.journal;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Attachment;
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
import core.traction.sdk.AbstractItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;

/**
 * Functionality shared between implementations of EntryInfo.
 *
 */
public abstract class AbstractEntryInfo
<J extends JournalInfo<J>,
E extends AbstractEntry<J, R, I, ?, ?, T, N, A>,
R,
I extends AbstractItem<?>,
T extends TractionId_,
N extends PageName_,
A extends AtomFactory<?, ?, T, ?, ?, N>>
implements EntryInfo<J, E, R, I, T, N, A>{
	
	/**
	 * Headers whose values, in this order, make up the full-text rendering of an entry's email
	 * headers.
	 */
	private final static List<String> DEFAULT_FULLTEXT_RENDERING_EMAIL_HEADERS =
			ImmutableList.of("From", "To", "X-Original-To", "Cc", "Bcc");
	
	/**
	 * Streams every value of each named header in the given order and flattens them into one
	 * iterator, so a header with two values contributes both, one after the other.
	 */
	private final static Iterator<String> getEmailHeaderValuesForFulltextRendering(
			final EmailHeaders headers,
			final Collection<String> headerNames) {
		return headerNames.stream()
				.map(headers::getHeaders)
				.flatMap(Collection<String>::stream)
				.iterator();
	}
	
	/** The entry obj. */
	protected final R entryObj;
	
	/** The fqid. */
	protected final long fqid;
	
	
	public final static EntryClass getEntryClass(final String customEntryType,
			final GetProperty entryProps) {
		// A missing _class property yields null, which the overload below resolves to the
		// effective class or to the default.
		final String className = SimpleProperties.loadString(entryProps, "_class", null);
		return getEntryClass(className, customEntryType);
	}
	
	public final static EntryClass getEntryClass(final String className,
			final String customEntryType) {
		// When no effective class matches the custom type and class name, the lookup result is
		// null and is replaced by the configured default class.
		final EntryClass entryClass = ConfigurationManager.getEntryClasses().getEffectiveEntryClass(customEntryType, className);
		if(entryClass == null){
			return ConfigurationManager.getEntryClasses().getDefaultEntryClass();
		}
		return entryClass;
	}
	
	
	private EmailHeaders emailHeaders = null;
	
	/**
	 * Wraps getPropertiesRaw in a forwarding property view with a cache; every getProperties call
	 * for a non-erased entry shares this one view.
	 */
	private final GetProperty rawProperties = DynamicForwardingGetProperty.wrap(this::getPropertiesRaw).withCache();
	
	public AbstractEntryInfo(final R entryObj, final long fqid){
		this.entryObj = entryObj;
		this.fqid = fqid;
	}
	
	/**
	 * For Debug.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		return this.getClass().getName() + "[" + String.valueOf(getMsg()) + "]";
	}
	
	@Override
	public T getTractionId() {
		// For a preview of any type other than 1, null is passed in place of the original id.
		if (isPreview()) {
			// type 1: the preview refers to an original entry
			return atoms().getPreviewEntryId(
					getFqid(),
					(getType() == 1) ? getOriginalTractionId() : null,
					getCustomEntryType() );
		}
		else {
			return atoms().getEntryId(getFqid());
		}
	}
	
	/**
	 * Gets the attachments for this entry.
	 * 
	 * @param ctx the request context
	 * @return the attachment file data
	 */
	@Override
	public final List<FileData> getAttachmentFileDatas(final Context_ ctx){
		final List<FileData> list = new ArrayList<FileData>();
		final CJournalRequest jrequest = ctx.createCleanJournalRequest();
		for(final AttachmentInfo info : getAttachmentInfos()){
			final Attachment attachment;
			try {
				// Every attachment is read through the one clean journal request created above.
				// When loading an attachment fails, the failure is logged as a warning and that
				// attachment is skipped, so the list may hold fewer items than getAttachmentInfos.
				attachment = info.getAttachment(jrequest);
			}
			catch (final Exception e) {
				Debug.logWarning(Debug.file, e, "");
				continue;
			}
			list.add(attachment.getFileData());
		}
		return list;
	}
	
	@Override
	public final R getMsg() {
		return entryObj;
	}
	
	@Override
	public final boolean isValid(){
		return (entryObj != null);
	}
	
	@Override
	public final EntryClass getEntryClass() {
		return getEntryClass(getCustomEntryType(), getProperties());
	}
	
	@Override
	public final GetProperty getProperties() {
		if(isErased()){
			return SimpleProperties.emptyGetProperty();
		}
		else {
			return rawProperties;
		}
	}
	
	protected abstract A atoms();
	
	@Override
	public final boolean isTemplate() {
		return (getRootType() == 17 );
	}
	
	@Override
	public final boolean isProxy() {
		return (getRootType() == 16 );
	}
	
	@Override
	public final EmailHeaders getEmailHeaders(){
		// The headers are created once, on the first call, and reused after that.
		if(emailHeaders == null){
			emailHeaders = createEmailHeaders();
		}
		return emailHeaders;
	}
	
	protected abstract GetProperty getPropertiesRaw();
	
	protected abstract EmailHeaders createEmailHeaders();
	
	public String getEmailHeadersFulltextRendering(){
		// An entry without email headers renders as an empty string.
		if(hasEmailHeaders()){
			return getDefaultEmailHeadersFulltextRendering();
		}
		
		return "";
	}
	
	protected String getDefaultEmailHeadersFulltextRendering() {
		// Joins the selected header values with single spaces; for example, From "a" and To "b"
		// and "c" give "a b c".
		return StringUtil.join(
				getEmailHeaderValuesForFulltextRendering(
						getEmailHeaders(),
						DEFAULT_FULLTEXT_RENDERING_EMAIL_HEADERS),
				' ');
	}

}

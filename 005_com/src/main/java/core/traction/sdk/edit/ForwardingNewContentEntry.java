/*
 * Wraps a NewContentEntry and passes each call on to the object returned by delegate(), which is
 * looked up again on every call. Calls that change state first call checkReadWriteX from
 * ForwardingNewRecord, which throws UnsupportedOperationException when the wrapper was built
 * read-only, so the delegate is never reached. Calls that only read go straight through.
 * getProperties is the one place that builds a new object: a property view whose putProperty is
 * guarded in the same way. Subclasses supply delegate() and may override publicEntryProps to
 * change which properties are exposed.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.StaticForwardingGetPutProperty;

import java.util.Collection;
import java.util.List;

/**
 * {@code ForwardingNewContentEntry} is a forwarding decorator for {@link NewContentEntry} parameterized in read/write mode. Subclasses need only to implement {@link #delegate()} to get access + write-safety to the given {@link NewContentEntry}.
 * <p>
 * Forwarding decorator is a design pattern which makes it easier to overide a subclass of behaviour.
 */
public abstract class ForwardingNewContentEntry extends ForwardingNewRecord implements NewContentEntry {
	/**
	 * The read-only flag is fixed at construction and has no setter, so a wrapper stays either
	 * read-only or writable for its whole life.
	 */
	public ForwardingNewContentEntry(final boolean readOnly) { super(readOnly); }

	/**
	 * Narrows the delegate type so the forwarding calls below reach NewContentEntry methods
	 * without casts; subclasses narrow it again to their own interface.
	 */
	@Override
	protected abstract NewContentEntry delegate();

	@Override public boolean isSubmitted() {
		return delegate().isSubmitted();
	}
	@Override public boolean isCancelled() {
		return delegate().isCancelled();
	}
	/**
	 * Each mutator uses the same order: check first, then forward; reversing it would let a
	 * read-only wrapper change the delegate before the exception is thrown.
	 */
	@Override public void cancel() {
		checkReadWriteX(); delegate().cancel();
	}
	@Override public void setTitle(final String title) {
		checkReadWriteX(); delegate().setTitle(title);
	}
	@Override public String getTitle() {
		return delegate().getTitle();
	}
	@Override public void setContent(final String content) {
		checkReadWriteX(); delegate().setContent(content);
	}
	@Override public String getContent() {
		return delegate().getContent();
	}
	@Override public void setAutomaticLineWrappingActive(boolean active) {
		checkReadWriteX(); delegate().setAutomaticLineWrappingActive(active);
	}
	@Override public boolean hasAutomaticLineWrapping() {
		return delegate().hasAutomaticLineWrapping();
	}
	/**
	 * The list is handed over as given; this wrapper neither copies nor inspects it.
	 */
	@Override public void setAttachments(final List<? extends IFileData> attachments) {
		checkReadWriteX(); delegate().setAttachments(attachments);
	}
	@Override public List<FileData> getAttachments() {
		return delegate().getAttachments();
	}
	@Override public void addAttachment(final TempFile newAttachment) {
		checkReadWriteX(); delegate().addAttachment(newAttachment);
	}
	@Override public void addAttachments(Iterable<? extends TempFile> newAttachments) {
		checkReadWriteX(); delegate().addAttachments(newAttachments);
	}
	@Override public boolean attachmentsAllowed() {
		return delegate().attachmentsAllowed();
	}
	@Override public Project getProject() {
		return delegate().getProject();
	}
	@Override public void setProject(Project p) {
		checkReadWriteX(); delegate().setProject(p);
	}
	@Override public List<String> getLabels() {
		return delegate().getLabels();
	}
	@Override public void setLabels(Collection<String> newLabels) {
		checkReadWriteX(); delegate().setLabels(newLabels);
	}
	@Override public void addLabel(String labelName) {
		checkReadWriteX(); delegate().addLabel(labelName);
	}
	@Override public void addLabels(Collection<String> addLabels) {
		checkReadWriteX(); delegate().addLabels(addLabels);
	}
	@Override public User getAuthor() {
		return delegate().getAuthor();
	}
	/**
	 * Each call builds a fresh wrapper over publicEntryProps(), so an override of that method
	 * changes what callers see while writes stay guarded.
	 */
	@Override
	public GetPutProperty getProperties() {
		// Writes through the returned properties are subject to the read-only check.
		return new StaticForwardingGetPutProperty(publicEntryProps()) {
			// Declared final so the guard cannot be skipped by overriding; the check runs before
			// super.putProperty, so nothing is written when read-only.
			@Override
			public final void putProperty(String name, String value) {
				checkReadWriteX();
				super.putProperty(name, value);
			}
		};
	}

	/** Returns the public properties. */
	public GetPutProperty publicEntryProps() { return wrappedPublicEntryProps(); }

	/**
	 * Final so that subclasses overriding publicEntryProps can still reach the delegate's own
	 * properties, for example to filter or extend them.
	 */
	protected final GetPutProperty wrappedPublicEntryProps() { return delegate().getProperties(); }

	@Override
	public void setRelationships(final List<? extends NewRelationship> relationships) {
		checkReadWriteX(); delegate().setRelationships(relationships);
	}
	@Override public List<String> getVerbs() {
		return delegate().getVerbs();
	}
	@Override
	public List<String> getObjects() {
		return delegate().getObjects();
	}
	@Override public List<NewRelationship> getRelationships() {
		return delegate().getRelationships();
	}
	/**
	 * On a read-only wrapper this throws UnsupportedOperationException before the delegate can
	 * raise either of its checked exceptions.
	 */
	@Override public void saveDraft() throws PersonalDraftDataModificationException, AuthenticationException {
		checkReadWriteX(); delegate().saveDraft();
	}
	@Override public String getDraftID() {
		return delegate().getDraftID();
	}
	/**
	 * The draft id can be changed only through a writable wrapper, while getDraftID above works in
	 * both modes.
	 */
	@Override public void setDraftID(final String id) {
		checkReadWriteX(); delegate().setDraftID(id);
	}
	@Override public boolean isAutoSave() {
		return delegate().isAutoSave();
	}
	@Override public void setIsAutoSave(final boolean isAutoSave) {
		checkReadWriteX(); delegate().setIsAutoSave(isAutoSave);
	}
	@Override public void setContentFormat(NewContentEntry.ContentFormat contentFormat) {
		checkReadWriteX(); delegate().setContentFormat(contentFormat);
	}
	@Override public NewContentEntry.ContentFormat getContentFormat() {
		return delegate().getContentFormat();
	}
	@Override public boolean isRichText() {
		return delegate().isRichText();
	}
	@Override public boolean isPlainText() {
		return delegate().isPlainText();
	}

	@Override
	public int getNextAttachmentNumber() {
		return delegate().getNextAttachmentNumber();
	}
	@Override
	public int getStartAttachmentNumber() {
		return delegate().getStartAttachmentNumber();
	}
	@Override
	public void setHeaderVolume(Entry.MetadataDisplayVolume headervolume) {
		checkReadWriteX(); delegate().setHeaderVolume(headervolume);
	}
	@Override
	public Entry.MetadataDisplayVolume getHeaderVolume() {
		return delegate().getHeaderVolume();
	}
	/**
	 * The encoded section string is passed through opaque; this class never parses it, and
	 * getSectionsCount comes from the delegate alone.
	 */
	@Override
	public void setSectionsEncoded(String sectionsEncoded) {
		checkReadWriteX(); delegate().setSectionsEncoded(sectionsEncoded);
	}
	@Override
	public String getSectionsEncoded() {
		return delegate().getSectionsEncoded();
	}
	@Override
	public int getSectionsCount() {
		return delegate().getSectionsCount();
	}
	@Override
	public void setChildrenEncoded(String childrenEncoded) {
		checkReadWriteX(); delegate().setChildrenEncoded(childrenEncoded);
	}
	@Override
	public String getChildrenEncoded() {
		return delegate().getChildrenEncoded();
	}
	@Override
	public int getChildrenCount() {
		return delegate().getChildrenCount();
	}
	@Override
	public void setEntryClass(EntryClass entryClass) {
		checkReadWriteX(); delegate().setEntryClass(entryClass);
	}
	@Override
	public void setEntryStyle(String entryStyle) {
		checkReadWriteX(); delegate().setEntryStyle(entryStyle);
	}
	@Override
	public String getEntryStyle() {
		return delegate().getEntryStyle();
	}
	@Override
	public EntryClass getEntryClass() {
		return delegate().getEntryClass();
	}
	/**
	 * Both setNameLinkData overloads are guarded, and the two-argument form forwards to the
	 * delegate's two-argument form rather than to the three-argument one here, so the delegate
	 * decides what happens to the forward-link name.
	 */
	@Override
	public void setNameLinkData(boolean linkByNames, List<PageNameState> nameStates, PageNameState forwardLinkName) {
		checkReadWriteX(); delegate().setNameLinkData(linkByNames, nameStates, forwardLinkName);
	}
	@Override
	public void setNameLinkData(boolean linkByNames, List<PageNameState> nameStates) {
		checkReadWriteX(); delegate().setNameLinkData(linkByNames, nameStates);
	}
	@Override
	public boolean getLinkByNames() {
		return delegate().getLinkByNames();
	}
	@Override
	public boolean getLinkByNamesLocked() {
		return delegate().getLinkByNamesLocked();
	}
	@Override
	public List<PageNameState> getPageNameStates() {
		return delegate().getPageNameStates();
	}
	@Override
	public PageNameState getForwardLinkNameState() {
		return delegate().getForwardLinkNameState();
	}
	@Override
	public List<String> getNameConflictErrorMessages() {
		return delegate().getNameConflictErrorMessages();
	}
	/**
	 * The locked flag and locked reason below are read-only here; the wrapper itself does not
	 * enforce the lock.
	 */
	@Override
	public void setPublishOnSubmit(boolean published) {
		checkReadWriteX(); delegate().setPublishOnSubmit(published);
	}
	@Override
	public boolean getPublishOnSubmit() {
		return delegate().getPublishOnSubmit();
	}
	@Override
	public boolean getPublishOnSubmitLocked() {
		return delegate().getPublishOnSubmitLocked();
	}
	@Override
	public String getPublishOnSubmitLockedReason() {
		return delegate().getPublishOnSubmitLockedReason();
	}
	@Override
	public List<String> getSubmissionWarningMessages() {
		return delegate().getSubmissionWarningMessages();
	}
	/**
	 * Entry labels are ids, separate from the string labels handled by setLabels and addLabel.
	 */
	@Override
	public void setEntryLabels(Collection<TractionId> entries) {
		checkReadWriteX(); delegate().setEntryLabels(entries);
	}
	@Override
	public Collection<TractionId> getEntryLabels() {
		return delegate().getEntryLabels();
	}
	@Override
	public boolean isFromTemplate() {
		return delegate().isFromTemplate();
	}
	@Override public TractionId getTemplateId() {
		return delegate().getTemplateId();
	}
	@Override
	public boolean isTemplate() {
		return delegate().isTemplate();
	}
	/**
	 * This setter has no matching getter on this interface, so the options can be set only through
	 * a writable wrapper.
	 */
	@Override
	public void setAutomaticAttachmentCaptureOptions(NewContentEntry.AutomaticAttachmentCaptureOptions options) {
		checkReadWriteX(); delegate().setAutomaticAttachmentCaptureOptions(options);
	}
	@Override
	public Collection<LabelName> getLabelNames() {
		return delegate().getLabelNames();
	}
	/**
	 * Has no read-only check, so a read-only wrapper can still build a preview from the given
	 * request.
	 */
	@Override
	public Entry getPreview(CJournalRequest jrequest) throws AuthenticationException {
		return delegate().getPreview(jrequest);
	}
	@Override
	public void tryToEnsureDefaultTitle() {
		delegate().tryToEnsureDefaultTitle();
	}
}

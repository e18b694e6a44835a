/*
 * Wraps a NewContentEntry that subclasses supply through delegate() and passes each call on to it.
 * Reads go straight to the delegate. Every setter, add method and state change first calls
 * checkReadWriteX, which is inherited from ForwardingNewRecord along with the readOnly flag given
 * to the constructor, and only then reaches the delegate. getProperties returns a wrapper around
 * publicEntryProps() whose putProperty runs the same check, not the delegate's property object
 * itself. delegate() is called afresh in every method, so the instance it returns is looked up
 * again on each call.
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
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.StaticForwardingGetPutProperty;

import java.util.Collection;
import java.util.List;

/**
 * An implementation of {@link NewContentEntry} that forwards basic operations to an
 * underlying instance.
 * <p>
 * Note that although this class forwards most method calls to a delegate instance, some
 * methods must be overridden in order to take functioning permission checks or specialized
 * behavior into account.
 *
 */
public abstract class ForwardingNewContentEntry extends ForwardingNewRecord implements NewContentEntry {

    /**
     * The flag is handed to ForwardingNewRecord, where checkReadWriteX is defined; the
     * createReadOnlyInstance factories of the subclasses pass true.
     */
    public ForwardingNewContentEntry(final boolean readOnly) { super(readOnly); }

    /**
     * Subclasses must implement this method to provide access to the instance to which method
     * calls will be forwarded.
     *
     * @return  the delegate instance
     */
    @Override
    protected abstract NewContentEntry delegate();

    /**
     * Getters like this one run no check, so they keep working on a read-only wrapper.
     */
    @Override
    public boolean isSubmitted() { return delegate().isSubmitted(); }

    @Override
    public boolean isCancelled() { return delegate().isCancelled(); }

    @Override
    public void cancel() {
        // The check comes before the forward, so if it throws, the delegate's cancel never runs
        // and the delegate stays unchanged; every mutator below follows the same order.
        checkReadWriteX();
        delegate().cancel();
    }

    @Override
    public void setTitle(final String title) {
        checkReadWriteX();
        delegate().setTitle(title);
    }

    @Override
    public String getTitle() { return delegate().getTitle(); }

    @Override
    public void setContent(final String content) {
        checkReadWriteX();
        delegate().setContent(content);
    }

    @Override
    public String getContent() { return delegate().getContent(); }

    @Override
    public void setAutomaticLineWrappingActive(final boolean active) {
        checkReadWriteX();
        delegate().setAutomaticLineWrappingActive(active);
    }

    @Override
    public boolean hasAutomaticLineWrapping() { return delegate().hasAutomaticLineWrapping(); }

    /**
     * Replaces the attachment list as a whole, while addAttachment and addAttachments pass new
     * temp files; all three are gated by the same check.
     */
    @Override
    public void setAttachments(final List<? extends IFileData> attachments) {
        checkReadWriteX();
        delegate().setAttachments(attachments);
    }

    @Override
    public List<FileData> getAttachments() { return delegate().getAttachments(); }

    @Override
    public void addAttachment(final TempFile newAttachment) {
        checkReadWriteX();
        delegate().addAttachment(newAttachment);
    }

    @Override
    public void addAttachments(final Iterable<? extends TempFile> newAttachments) {
        checkReadWriteX();
        delegate().addAttachments(newAttachments);
    }

    @Override
    public boolean attachmentsAllowed() { return delegate().attachmentsAllowed(); }

    @Override
    public Project getProject() { return delegate().getProject(); }

    @Override
    public void setProject(final Project project) {
        checkReadWriteX();
        delegate().setProject(project);
    }

    @Override
    public List<String> getLabels() { return delegate().getLabels(); }

    @Override
    public void setLabels(final Collection<String> newLabels) {
        checkReadWriteX();
        delegate().setLabels(newLabels);
    }

    @Override
    public void addLabel(final String labelName) {
        checkReadWriteX();
        delegate().addLabel(labelName);
    }

    @Override
    public void addLabels(final Collection<String> addLabels) {
        checkReadWriteX();
        delegate().addLabels(addLabels);
    }

    @Override
    public User getAuthor() { return delegate().getAuthor(); }

    /**
     * A new property wrapper is built on every call, so callers should not rely on getting the
     * same object back.
     */
    @Override
    public GetPutProperty getProperties() {
        // publicEntryProps() is overridable, so a subclass can change which property object is
        // exposed here and still get the write check on putProperty.
        return new StaticForwardingGetPutProperty(publicEntryProps()) {
            @Override public final void putProperty(final String name, final String value) {
                // The call is qualified with the outer instance so that the outer wrapper's
                // read-only state decides, not any method of the anonymous
                // StaticForwardingGetPutProperty subclass.
                ForwardingNewContentEntry.this.checkReadWriteX();
                super.putProperty(name, value);
            }
        };
    }

    @Override
    public void setRelationships(final List<? extends NewRelationship> relationships) {
        checkReadWriteX();
        delegate().setRelationships(relationships);
    }

    @Override
    public List<String> getVerbs() { return delegate().getVerbs(); }

    @Override
    public List<String> getObjects() { return delegate().getObjects(); }

    @Override
    public List<NewRelationship> getRelationships() { return delegate().getRelationships(); }

    @Override
    public void setContentFormat(final NewContentEntry.ContentFormat contentFormat) {
        checkReadWriteX();
        delegate().setContentFormat(contentFormat);
    }

    @Override
    public NewContentEntry.ContentFormat getContentFormat() { return delegate().getContentFormat(); }

    @Override
    public boolean isRichText() { return delegate().isRichText(); }

    @Override
    public boolean isPlainText() { return delegate().isPlainText(); }

    @Override
    public int getNextAttachmentNumber() { return delegate().getNextAttachmentNumber(); }

    @Override
    public int getStartAttachmentNumber() { return delegate().getStartAttachmentNumber(); }

    @Override
    public void setHeaderVolume(final Entry.MetadataDisplayVolume headervolume) {
        checkReadWriteX();
        delegate().setHeaderVolume(headervolume);
    }

    @Override
    public Entry.MetadataDisplayVolume getHeaderVolume() { return delegate().getHeaderVolume(); }

    @Override
    public void setSectionsEncoded(final String sectionsEncoded) {
        checkReadWriteX();
        delegate().setSectionsEncoded(sectionsEncoded);
    }

    @Override
    public String getSectionsEncoded() { return delegate().getSectionsEncoded(); }

    @Override
    public int getSectionsCount() { return delegate().getSectionsCount(); }

    @Override
    public void setChildrenEncoded(final String childrenEncoded) {
        checkReadWriteX();
        delegate().setChildrenEncoded(childrenEncoded);
    }

    @Override
    public String getChildrenEncoded() { return delegate().getChildrenEncoded(); }

    @Override
    public int getChildrenCount() { return delegate().getChildrenCount(); }

    @Override
    public void setEntryClass(final EntryClass entryClass) {
        checkReadWriteX();
        delegate().setEntryClass(entryClass);
    }

    @Override
    public void setEntryStyle(final String entryStyle) {
        checkReadWriteX();
        delegate().setEntryStyle(entryStyle);
    }

    @Override
    public String getEntryStyle() { return delegate().getEntryStyle(); }

    @Override
    public EntryClass getEntryClass() { return delegate().getEntryClass(); }

    /**
     * Both setNameLinkData overloads, with and without a forward-link name, run the check before
     * forwarding.
     */
    @Override
    public void setNameLinkData(final boolean linkByNames, final Collection<PageNameState> nameStates, final PageNameState forwardLinkName) {
        checkReadWriteX();
        delegate().setNameLinkData(linkByNames, nameStates, forwardLinkName);
    }

    @Override
    public void setNameLinkData(final boolean linkByNames, final Collection<PageNameState> nameStates) {
        checkReadWriteX();
        delegate().setNameLinkData(linkByNames, nameStates);
    }

    @Override
    public boolean getLinkByNames() { return delegate().getLinkByNames(); }

    @Override
    public boolean getLinkByNamesLocked() { return delegate().getLinkByNamesLocked(); }

    @Override
    public List<PageNameState> getPageNameStates() { return delegate().getPageNameStates(); }

    @Override
    public PageNameState getForwardLinkNameState() { return delegate().getForwardLinkNameState(); }

    @Override
    public List<String> getNameConflictErrorMessages() { return delegate().getNameConflictErrorMessages(); }

    @Override
    public void setPublishOnSubmit(final boolean published) {
        checkReadWriteX();
        delegate().setPublishOnSubmit(published);
    }

    @Override
    public boolean getPublishOnSubmit() { return delegate().getPublishOnSubmit(); }

    @Override
    public boolean getPublishOnSubmitLocked() { return delegate().getPublishOnSubmitLocked(); }

    @Override
    public String getPublishOnSubmitLockedReason() { return delegate().getPublishOnSubmitLockedReason(); }

    @Override
    public List<String> getSubmissionWarningMessages() { return delegate().getSubmissionWarningMessages(); }

    @Override
    public void setEntryLabels(final Collection<? extends TractionId> entryIds) {
        checkReadWriteX();
        delegate().setEntryLabels(entryIds);
    }

    @Override
    public Collection<TractionId> getEntryLabels() { return delegate().getEntryLabels(); }

    @Override
    public boolean isFromTemplate() { return delegate().isFromTemplate(); }

    @Override
    public TractionId getTemplateId() { return delegate().getTemplateId(); }

    @Override
    public boolean isTemplate() { return delegate().isTemplate(); }

    @Override
    public void setAutomaticAttachmentCaptureOptions(final NewContentEntry.AutomaticAttachmentCaptureOptions options) {
        checkReadWriteX();
        delegate().setAutomaticAttachmentCaptureOptions(options);
    }

    @Override
    public Collection<LabelName> getLabelNames() { return delegate().getLabelNames(); }

    /**
     * Forwarded without the check, so a preview can be built from a read-only wrapper; any
     * AuthenticationException comes from the delegate.
     */
    @Override
    public Entry getPreview(final CJournalRequest jrequest) throws AuthenticationException { return delegate().getPreview(jrequest); }

    /**
     * Handled as a write: it runs the check like the setters, so it does nothing to the delegate
     * when the check throws.
     */
    @Override
    public void tryToEnsureDefaultTitle() {
        checkReadWriteX();
        delegate().tryToEnsureDefaultTitle();
    }

    @Override
    public void setNewAttachments(final List<? extends TempFile> attachments) {
        checkReadWriteX();
        delegate().setNewAttachments(attachments);
    }

    /**
     * By default this exposes the delegate's own properties; overriding it changes what
     * getProperties wraps.
     */
    public GetPutProperty publicEntryProps() {
        return wrappedPublicEntryProps();
    }

    /**
     * Final, so a subclass that overrides publicEntryProps can still reach the delegate's property
     * object directly.
     */
    protected final GetPutProperty wrappedPublicEntryProps() {
        return delegate().getProperties();
    }
}

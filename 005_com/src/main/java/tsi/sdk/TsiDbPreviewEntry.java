/*
 * Wraps a journal entry message as a read-only preview that forwards most Entry calls to an Entry_
 * built for preview, while serving attachments, page names and sections from the pending edit data
 * handed to it. Attachments come from a list of FileData and page names from a list of
 * PageNameState, and each call to getAttachments or getPageNames builds a fresh lazy iterator over
 * those lists. Sections are built once on first request and cached. Each one wraps a section
 * property whose real Section is also created only on first use. Instances are made through
 * createInstance, which registers them with PreviewTracker.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ForwardingEntry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.token.EntryDecorator;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ForwardingSection;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SimpleSection;

import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.PreviewInfo;
import core.traction.sdk.AbstractEntry;
import core.traction.sdk.CommentThread_;
import core.traction.sdk.PreviewEntry;
import core.traction.sdk.PreviewTracker;
import core.traction.sdk.TempFileAttachment;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import tsi.admin.TsiDbJournalInfo;
import tsi.entry;
import tsi.journal.TsiDbEntryInfo;
import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.ClassicSectionProperty;

public final class TsiDbPreviewEntry
        extends ForwardingEntry
        implements PreviewEntry
{
    /**
     * Builds the entry and hands it, with its attachment list, to PreviewTracker before returning
     * it, so every instance obtained here has been tracked; the constructor is private, which
     * makes this the only way in from outside.
     */
    public static final TsiDbPreviewEntry createInstance(TsiDbJournalInfo journalInfo, CJournalRequest jrequest,
            entry msg, List<FileData> attachments, List<PageNameState> pageNames)
    {
        TsiDbPreviewEntry previewEntry = new TsiDbPreviewEntry(journalInfo, jrequest, msg, attachments, pageNames);
        PreviewTracker.track(previewEntry, attachments);
        return previewEntry;
    }

    /**
     * Iterates the preview's FileData list with one element of lookahead: hasNext computes the
     * next attachment once and caches it until next consumes it. Temp files get numbers that
     * continue after the last stored attachment seen, so their ids stay distinct from stored ones.
     */
    private final class FileDataAttachmentIterator
            extends GenericTractionIterator<Attachment>
            implements AttachmentIterator
    {
        private Iterator<FileData> iter;
        private Attachment next;
        /**
         * Number given to the next TempFile; starts at 1 and jumps past each stored attachment's
         * id as that attachment is passed.
         */
        private int nextAvailableAttachmentNumber;
        /**
         * True when next holds the lookahead result for the current position, including null
         * meaning the list is exhausted.
         */
        private boolean ready;

        private FileDataAttachmentIterator()
        {
            reset();
        }

        @Override
        public final Attachment nextAttachment()
        {
            return next();
        }

        @Override
        public final boolean hasNext()
        {
            // Repeated calls without next do not advance, since ensureReady only searches when
            // ready is false.
            ensureReady();

            if(next == null)
                return false;
            
            return true;
        }

        @Override
        public final Attachment next()
        {
            // Going through hasNext fills the lookahead, so consumeNext finds ready set; on an
            // exhausted list NoSuchElementException is thrown instead.
            if(hasNext())
                return consumeNext();
            else
                throw new NoSuchElementException();
        }

        @Override
        public final void reset()
        {
            // Restarts from the head of the attachment list and resets numbering to 1, so a second
            // pass assigns the same numbers as the first.
            iter = attachments.iterator();
            next = null;
            ready = false;

            nextAvailableAttachmentNumber = 1;
        }

        @Override
        public final AttachmentIterator copy()
        {
            // Returns a new iterator positioned at the start of the list, not at this iterator's
            // current position.
            return getAttachments();
        }

        private final void ensureReady()
        {
            if(ready)
                return;

            next = findNext();
            ready = true;
        }

        private final Attachment findNext()
        {
            Context_ ctx = ctx();
            // Items whose FileInfo is neither a TempFile nor an Attachment are skipped, so the
            // loop may consume several list items to produce one result.
            while(iter.hasNext())
            {
                FileInfo file = iter.next().getFileInfo(ctx);
                if(file instanceof TempFile)
                {
                    TempFile tempFile = (TempFile)file;

                    // Example: an Attachment with id 3 followed by two TempFiles yields numbers 4
                    // and 5; a TempFile that comes before any Attachment gets 1.
                    int useAttachmentNumber = nextAvailableAttachmentNumber;
                    ++nextAvailableAttachmentNumber;

                    return new TempFileAttachment(TsiDbPreviewEntry.this, tempFile, useAttachmentNumber);
                }
                else if(file instanceof Attachment)
                {
                    Attachment attachment = (Attachment)file;
                    // Moves the counter past this stored attachment so later temp files are
                    // numbered after it.
                    nextAvailableAttachmentNumber = attachment.getTractionId().getId() + 1;
                    return attachment;
                }
            }

            // Null tells hasNext the list is exhausted.
            return null;
        }

        private final Attachment consumeNext()
        {
            // Clearing ready makes the following hasNext search again from the list iterator's
            // current position; calling this without a filled lookahead is a state error.
            if(ready && next != null)
            {
                Attachment ret = next;

                next = null;
                ready = false;

                return ret;
            }

            throw new IllegalStateException();
        }
    }

    /**
     * Same lookahead scheme as the attachment iterator, but every PageNameState maps to exactly
     * one PageName, so no skipping loop is needed.
     */
    private final class PageNameStateIterator
            extends GenericTractionIterator<PageName>
            implements PageNameIterator
    {
        private Iterator<PageNameState> iter;
        private PageName next;
        private boolean ready;

        private PageNameStateIterator()
        {
            reset();
        }

        @Override
        public final PageName nextPageName()
        {
            return next();
        }

        @Override
        public final boolean hasNext()
        {
            ensureReady();

            if(next == null)
                return false;
            
            return true;
        }

        @Override
        public final PageName next()
        {
            if(hasNext())
                return consumeNext();
            else
                throw new NoSuchElementException();
        }

        @Override
        public final void reset()
        {
            iter = pageNames.iterator();
            next = null;
            ready = false;
        }

        @Override
        public final PageNameIterator copy()
        {
            return getPageNames();
        }

        private final void ensureReady()
        {
            if(ready)
                return;

            next = findNext();
            ready = true;
        }

        private final PageName findNext()
        {
            // An if suffices because no state is filtered out; null is returned only when the list
            // is exhausted.
            if(iter.hasNext())
            {
                return createPageName(iter.next());
            }

            return null;
        }

        private final PageName consumeNext()
        {
            if(ready && next != null)
            {
                PageName ret = next;

                next = null;
                ready = false;

                return ret;
            }

            throw new IllegalStateException();
        }
    }

    /**
     * A page name whose reported name is read from the PageNameState on every call instead of the
     * name fixed at construction, so changes to the state show up in the preview. It has no stored
     * id of its own and reports the preview entry's traction id, publish state and lock state.
     */
    private final class PageNameStateName
            extends PageName_
    {
        private final PageNameState state;

        private PageNameStateName(int pid, String name, ModerationMode mode, PageNameState state)
        {
            // The preview info taken from the enclosing entry's message id ties this name to the
            // preview.
            super(pid, name, mode, TsiDbPreviewEntry.this.previewInfo());
            this.state = state;
        }

        @Override
        public final String getName()
        {
            return state.getCurrentOrNewName();
        }

        @Override
        public final String getCurrentName()
        {
            return state.getCurrentOrNewName();
        }

        @Override
        public final long getId()
        {
            // Fixed at -1 because this name has no stored record of its own.
            return -1L;
        }

        @Override
        public final TractionId getTractionId()
        {
            return TsiDbPreviewEntry.this.getTractionId();
        }

        @Override
        public final boolean isAssigned()
        {
            return true;
        }

        @Override
        public final TractionId getTractionIdForEitherMode()
        {
            return TsiDbPreviewEntry.this.getTractionId();
        }

        @Override
        public final boolean isPublished()
        {
            return TsiDbPreviewEntry.this.isPublished();
        }

        @Override
        public final boolean isEntryLocked()
        {
            return TsiDbPreviewEntry.this.isLocked();
        }

        @Override
        public final boolean isHistoric()
        {
            return false;
        }
    }

    /**
     * Lazily builds and caches the preview sections from the entry's section list property; the
     * list is built once and reused by both getSections and getSection.
     */
    private final class Sections
    {
        private final ClassicSectionListProperty sectionList;
        private ImmutableList<PreviewSection> previewSections;

        Sections(ClassicSectionListProperty sectionList)
        {
            this.sectionList = sectionList;
        }

        public final List<PreviewSection> get()
        {
            if(previewSections == null)
                previewSections = createSections();

            return previewSections;
        }

        private final ImmutableList<PreviewSection> createSections()
        {
            // With no section list property the entry has no sections, giving an empty list rather
            // than null.
            if(sectionList == null)
                return ImmutableList.of();

            return ImmutableList.copyOf(sectionList.getSectionProperties().stream()
                    .map(property -> new PreviewSection(property))
                    .iterator());
        }
    }

    /**
     * A section backed by a ClassicSectionProperty; the real Section is created from the property
     * on the first forwarded call and then reused. Adding is switched off and the URL comes from
     * the property's preview URL, so the preview offers no add action.
     */
    private final class PreviewSection
            extends ForwardingSection
    {
        private final ClassicSectionProperty prop;
        private Section section;

        private PreviewSection(ClassicSectionProperty prop)
        {
            this.prop = prop;
        }

        @Override
        protected final Section delegate()
        {
            // Created on demand with the entry's context, so sections that are never read never
            // build a Section.
            if(section == null)
                section = prop.createSection(ctx());

            return section;
        }

        @Override
        public final boolean canAdd()
        {
            return false;
        }

        @Override
        public final boolean getShowAdd()
        {
            return false;
        }

        @Override
        public final String getUrl(TractionUrlGenerator urlgen)
        {
            return prop.getPreviewUrl(ctx(), urlgen);
        }
    }

    /**
     * Entry_ built for preview from the message; every forwarded call and the context used by the
     * inner classes come from it.
     */
    private final Entry_ preview;
    /**
     * Pending files and page names as given by the caller; the iterators read these lists afresh
     * each time they reset.
     */
    private final List<FileData> attachments;
    private final List<PageNameState> pageNames;
    private Sections sections;

    private TsiDbPreviewEntry(TsiDbJournalInfo journalInfo, CJournalRequest jrequest,
            entry msg, List<FileData> attachments, List<PageNameState> pageNames)
    {
        this.preview = Entry_.forPreview(journalInfo, msg.getFqid(), msg, jrequest);
        this.attachments = attachments;
        this.pageNames = pageNames;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //Public methods
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final Attachment getAttachment(TractionId id)
    {
        // The attachment check runs before the search. Matching is by the number
        // FileDataAttachmentIterator assigns, so a TempFile's number depends on its position after
        // stored attachments; null is returned when nothing matches.
        AbstractEntry.checkAttachedToEntryX(this, id, getOriginalId());
        final int number = id.getId();

        return getAttachments().stream()
                .filter(a -> a.getTractionId().getId() == number)
                .findAny()
                .orElse(null);
    }

    @Override
    public final AttachmentIterator getAttachments()
    {
        return new FileDataAttachmentIterator();
    }

    @Override
    public final int getAttachmentCount()
    {
        return attachments.size();
    }

    @Override
    public final boolean hasPageNames()
    {
        return !pageNames.isEmpty();
    }

    @Override
    public final PageNameIterator getPageNames()
    {
        return new PageNameStateIterator();
    }

    @Override
    public final void decorate(PrintWriter out) throws IOException
    {
        TokenRendererSet set = getTokenRendererSet();
        // When no decorator exists for the entry class and renderer set, only a warning is logged
        // and nothing is written to out.
        EntryDecorator decorator = getEntryClass().getEntryDecorator(this, set);
        if(decorator == null)
            Debug.logWarning("No entry decorator could be found for this " + getEntryClass() + " for renderer " + set);
        else
            decorator.decorate(this, out);
    }

    @Override
    public final boolean isPreview()
    {
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //ForwardingWrapper implementation
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected final Entry delegate()
    {
        return preview;
    }

    private final Context_ ctx()
    {
        return preview.ctx();
    }

    private final PageNameStateName createPageName(PageNameState state)
    {
        Project nameProj = state.getProject(ctx());
        // A state without a project gets pid -1.
        int pid = (nameProj == null) ? -1 : nameProj.getId();
        // The cast assumes the journal request is a JournalRequest_; the moderation mode for every
        // page name comes from its request moderation parameters.
        return new PageNameStateName(pid, state.getCurrentOrNewName(),
                ((JournalRequest_) getJournalRequest()).getRequestModerationParameters().getModerationMode(),
                state);
    }

    private final PreviewInfo previewInfo()
    {
        return preview.getMsg().getTractionId().getPreviewInfo();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //Forwarded methods
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final List<? extends Section> getSections()
    {
        return sections().get();
    }

    @Override
    public final Section getSection(TractionId id)
    {
        AbstractEntry.checkSectionAssociatedWithEntryX(this, id, getOriginalId());
        // The section id from the traction id is looked up among the lazily built preview
        // sections, after the association check.
        return SimpleSection.findSection(id.getSectionId(), getSections());
    }

    @Override
    public final CommentThread getCommentThread(CJournalRequest threadJreq)
    {
        // Only a preview with updates uses the forwarded implementation; otherwise a
        // CommentThread_ is built directly over the preview with a null second argument.
        if(this.preview.hasUpdates())
        {
            //Call the super
            return super.getCommentThread(threadJreq);
        }
        else
        {
            return new CommentThread_(this.preview, null);
        }
    }

    @Override
    public final LabelName getLabelName()
    {
        return this.preview.tsiDbEntryInfo().getEntryLabelName();
    }

    @Override
    public final boolean hasUpdates()
    {
        // True only when the preview info marks an update and the preview entry itself has
        // updates.
        if(getPreviewInfo().isUpdate() && this.preview.hasUpdates())
            return true;
        else
            return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //TSI only support method - SDK has no equivalent
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final TsiDbEntryInfo getEntryInfo()
    {
        return this.preview.tsiDbEntryInfo();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //Private helpers
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final Sections sections()
    {
        // Built on first use from this entry's section list property, then reused.
        if(sections == null)
            sections = new Sections(AbstractEntry.getSectionListProperty(this));

        return sections;
    }

}

/*
 * Wraps a preview of an edited entry so that it behaves as an Entry. Attachments, page names,
 * sections, comment thread and label come from the edit being previewed, and every other call is
 * forwarded to the delegate built by Entry_.forPreview. createInstance constructs the wrapper and
 * registers it with PreviewTracker together with the attachment list it reads from. The attachment
 * and page-name iterators are one-element lookahead iterators over the lists passed in: hasNext
 * computes the next element once, and next hands it out and clears it. The section list is built
 * on first request and cached, and each section creates its real delegate only when it is first
 * used.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Context;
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
import com.bralatix.sdk.view.SectionList;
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
import java.util.stream.Stream;

import tsi.admin.TsiDbJournalInfo;
import tsi.entry;
import tsi.journal.TsiDbEntryInfo;
import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.ClassicSectionProperty;

public final class TsiDbPreviewEntry extends ForwardingEntry implements PreviewEntry {

  /**
   * Target of every Entry call that is not overridden here; it also supplies the context and the
   * preview info used by the inner classes.
   */
  private final Entry_ preview;
  /**
   * Read in order by each FileDataAttachmentIterator, so the order of this list decides how temp
   * files are numbered.
   */
  private final List<FileData> attachments;
  private final List<PageNameState> pageNames;
  /**
   * Created by the first getSections call and reused by later calls.
   */
  private PreviewSectionList sections;

  public static final TsiDbPreviewEntry createInstance(TsiDbJournalInfo journalInfo, CJournalRequest jrequest, entry msg, List<FileData> attachments, List<PageNameState> pageNames) {
    TsiDbPreviewEntry previewEntry = new TsiDbPreviewEntry(journalInfo, jrequest, msg, attachments, pageNames);
    // The tracker receives the same list instance that the entry iterates, not a separate one.
    PreviewTracker.track(previewEntry, attachments);
    return previewEntry;
  }

  private final class FileDataAttachmentIterator extends GenericTractionIterator<Attachment> implements AttachmentIterator {

    private Iterator<FileData> iter;
    private Attachment next;
    /**
     * Numbers for temp files follow the last stored attachment seen. For example, [temp, stored id
     * 4, temp] yields numbers 1, 4 and 5.
     */
    private int nextAvailableAttachmentNumber;
    /**
     * When true, next holds the lookahead result, and null means the list is exhausted, so
     * repeated hasNext calls do not advance the underlying iterator.
     */
    private boolean ready;

    private FileDataAttachmentIterator() {
      reset();
    }

    @Override
    public final boolean hasNext() {
      ensureReady();
      if (next == null) return false;
      return true;
    }

    @Override
    public final Attachment next() {
      if (hasNext()) return consumeNext();

      throw new NoSuchElementException();
    }

    @Override
    public final void reset() {
      // Restarts from the head of the list and resets numbering to 1, so every pass assigns the
      // same numbers.
      iter = attachments.iterator();
      next = null;
      ready = false;
      nextAvailableAttachmentNumber = 1;
    }

    @Override
    public final AttachmentIterator copy() {
      // Returns a fresh iterator at the start of the list, not one at this iterator's current
      // position.
      return getAttachments();
    }

    private final void ensureReady() {
      if (ready) return;
      next = findNext();
      ready = true;
    }

    private final Attachment findNext() {
      Context_ ctx = ctx();
      while (iter.hasNext()) {
        // Any FileData whose info is neither a TempFile nor an Attachment is skipped, and the loop
        // moves on to the next one.
        FileInfo file = iter.next().getFileInfo(ctx);
        if (file instanceof TempFile tempFile) {
          int useAttachmentNumber = nextAvailableAttachmentNumber;
          nextAvailableAttachmentNumber++;
          return new TempFileAttachment(TsiDbPreviewEntry.this, tempFile, useAttachmentNumber);
        }
        else if (file instanceof Attachment attachment) {
          // Sets the counter from the stored attachment's own id, so a following temp file never
          // repeats that id.
          nextAvailableAttachmentNumber = attachment.getTractionId().getId() + 1;
          return attachment;
        }
      }
      return null;
    }

    private final Attachment consumeNext() {
      // Reached only after hasNext has returned true, because next() checks first; the guard
      // rejects any other order.
      if (!ready || next == null) throw new IllegalStateException();

      Attachment ret = next;
      next = null;
      ready = false;
      return ret;
    }
  }

  /**
   * Yields exactly one PageName per PageNameState, in list order, with no skipping, and builds a
   * new PageNameStateName object on each pass.
   */
  private final class PageNameStateIterator extends GenericTractionIterator<PageName> implements PageNameIterator {

    private Iterator<PageNameState> iter;
    private PageName next;
    private boolean ready;

    private PageNameStateIterator() {
      reset();
    }

    @Override
    public final boolean hasNext() {
      ensureReady();
      if (next == null) return false;
      return true;
    }

    @Override
    public final PageName next() {
      if (hasNext()) return consumeNext();

      throw new NoSuchElementException();
    }

    @Override
    public final void reset() {
      iter = pageNames.iterator();
      next = null;
      ready = false;
    }

    @Override
    public final PageNameIterator copy() {
      return getPageNames();
    }

    private final void ensureReady() {
      if (ready) return;
      next = findNext();
      ready = true;
    }

    private final PageName findNext() {
      if (iter.hasNext()) return createPageName(iter.next());
      return null;
    }

    private final PageName consumeNext() {
      if (!ready || next == null) throw new IllegalStateException();

      PageName ret = next;
      next = null;
      ready = false;
      return ret;
    }
  }

  /**
   * A PageName whose name is read from the edit's PageNameState at call time, so later changes to
   * the state show through both name getters.
   */
  private final class PageNameStateName extends PageName_ {

    private final PageNameState state;

    private PageNameStateName(int pid, String name, ModerationMode mode, PageNameState state) {
      // Passes the enclosing preview's PreviewInfo to the base class, so the name is tied to the
      // preview and not to a stored entry.
      super(pid, name, mode, TsiDbPreviewEntry.this.previewInfo());
      this.state = state;
    }

    @Override
    public final String getName() {
      return state.getCurrentOrNewName();
    }

    @Override
    public final String getCurrentName() {
      return state.getCurrentOrNewName();
    }

    @Override
    public final long getId() {
      // Pagename from an edit is never attached to a particular entry.
      return -1;
    }

    @Override
    public final TractionId getTractionId() {
      // The id of the entry being previewed, returned in both moderation modes (see
      // getTractionIdForEitherMode).
      return TsiDbPreviewEntry.this.getTractionId();
    }

    @Override
    public final boolean isAssigned() {
      // A preview entry is never new.
      return true;
    }

    @Override
    public final TractionId getTractionIdForEitherMode() {
      return TsiDbPreviewEntry.this.getTractionId();
    }

    @Override
    public final boolean isPublished() {
      return TsiDbPreviewEntry.this.isPublished();
    }

    @Override
    public final boolean isEntryLocked() {
      return TsiDbPreviewEntry.this.isLocked();
    }

    @Override
    public final boolean isHistoric() {
      // Only the newest pagename state from the preview request is associated with the entry,
      // all others are considered deleted.
      return false;
    }
  }

  private final class PreviewSectionList implements SectionList {

    private final ClassicSectionListProperty sectionList;
    private ImmutableList<Section> previewSections;

    private PreviewSectionList(ClassicSectionListProperty sectionList) {
      this.sectionList = sectionList;
    }

    @Override
    public final Context getContext() {
      return ctx();
    }

    @Override
    public final Type getType() {
      return Type.ENTRY;
    }

    @Override
    public final List<Section> get() {
      // Built once; later calls return the same immutable list even if the section property
      // changes.
      if (previewSections == null) previewSections = createSections();
      return previewSections;
    }

    private final ImmutableList<Section> createSections() {
      // With no section list property, the entry shows no sections and no error is raised.
      if (sectionList == null) return ImmutableList.of();

      return ImmutableList.copyOf(previewSections().iterator());
    }

    /**
     * Wraps each section property without creating its real section; that work happens only in
     * PreviewSection.delegate.
     */
    private final Stream<Section> previewSections() {
      return sectionList.getSectionProperties().stream()
        .map(prop -> new PreviewSection(prop));
    }
  }

  private final class PreviewSection extends ForwardingSection {

    private final ClassicSectionProperty prop;
    private Section section;

    private PreviewSection(ClassicSectionProperty prop) {
      this.prop = prop;
    }

    @Override
    protected final Section delegate() {
      // The real section is created on the first forwarded call and then reused.
      if (section == null) section = prop.createSection(ctx());
      return section;
    }

    @Override
    public final boolean canAdd() {
      return false;
    }

    @Override
    public final boolean getShowAdd() {
      return false;
    }

    @Override
    public final String getUrl(TractionUrlGenerator urlgen) {
      // The URL comes from the property's preview URL rather than from the delegate section, and
      // adding is disabled above.
      return prop.getPreviewUrl(ctx(), urlgen);
    }
  }

  private TsiDbPreviewEntry(TsiDbJournalInfo journalInfo, CJournalRequest jrequest, entry msg, List<FileData> attachments, List<PageNameState> pageNames) {
    // The delegate is built from the message's own fqid and the request it came with.
    preview = Entry_.forPreview(journalInfo, msg.getFqid(), msg, jrequest);
    this.attachments = attachments;
    this.pageNames = pageNames;
  }

  @Override
  public final Attachment getAttachment(TractionId id) {
    // The id is checked against the original entry before the search; the search is a linear scan
    // of a fresh iterator and returns null when no number matches.
    AbstractEntry.checkAttachedToEntryX(this, id, getOriginalId());
    int number = id.getId();
    return getAttachments().stream().filter(a -> a.getTractionId().getId() == number).findAny().orElse(null);
  }

  @Override
  public final AttachmentIterator getAttachments() {
    return new FileDataAttachmentIterator();
  }

  @Override
  public final int getAttachmentCount() {
    return attachments.size();
  }

  @Override
  public final boolean hasPageNames() {
    return !pageNames.isEmpty();
  }

  @Override
  public final PageNameIterator getPageNames() {
    return new PageNameStateIterator();
  }

  @Override
  public final void decorate(PrintWriter out) throws IOException {
    TokenRendererSet set = getTokenRendererSet();
    // The decorator is chosen by entry class for the current renderer set; when none is found, a
    // warning is logged and nothing is written to out.
    EntryDecorator decorator = getEntryClass().getEntryDecorator(this, set);
    if (decorator == null) {
      Debug.logWarning("No entry decorator could be found for this "+getEntryClass()+" for renderer "+set);
      return;
    }
    decorator.decorate(this, out);
  }

  @Override
  public final boolean isPreview() {
    return true;
  }

  @Override
  protected final Entry delegate() {
    return preview;
  }

  private final Context_ ctx() {
    return preview.ctx();
  }

  private final PageNameStateName createPageName(PageNameState state) {
    Project nameProj = state.getProject(ctx());
    int pid = nameProj == null ? -1 : nameProj.getId();
    // pid is -1 when the state has no project. The moderation mode comes from the request, so
    // getJournalRequest must return a JournalRequest_ or the cast fails.
    return new PageNameStateName(pid, state.getCurrentOrNewName(), ((JournalRequest_) getJournalRequest()).getRequestModerationParameters().getModerationMode(), state);
  }

  private final PreviewInfo previewInfo() {
    // Read from the message's TractionId, so every page name built here shares the entry's preview
    // info.
    return preview.getMsg().getTractionId().getPreviewInfo();
  }

  @Override
  public final SectionList getSections() {
    // The section list property is fetched only on the first call; it may be null, which yields an
    // empty list.
    if (sections == null) sections = new PreviewSectionList(AbstractEntry.getSectionListProperty(this));
    return sections;
  }

  @Override
  public final Section getSection(TractionId id) {
    AbstractEntry.checkSectionAssociatedWithEntryX(this, id, getOriginalId());
    // The association check runs before the lookup, which then searches the cached preview
    // sections by section id.
    return SimpleSection.findSection(id.getSectionId(), getSections());
  }

  @Override
  public final CommentThread getCommentThread(CJournalRequest jrequest) {
    // For the preview entry, we don't have the history table loaded if there are no changes.
    // Return a dummy comment thread in that case.
    if (preview.hasUpdates()) return super.getCommentThread(jrequest);

    return new CommentThread_(preview, null);

  }

  @Override
  public final LabelName getLabelName() {
    // Taken from the delegate's entry info, which getEntryInfo also returns.
    return preview.tsiDbEntryInfo().getEntryLabelName();
  }

  @Override
  public final boolean hasUpdates() {

    // True only when the preview info marks an update and the delegate itself reports updates;
    // either one alone gives false.
    if (getPreviewInfo().isUpdate() && preview.hasUpdates())
      return true;

    return false;
  }

  @Override
  public final TsiDbEntryInfo getEntryInfo() {
    // TODO: try to remove this and always use the parent's info?
    return preview.tsiDbEntryInfo();
  }
}

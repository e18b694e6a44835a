/*
 * Wraps another Entry and hands each Entry call to it unchanged, so a subclass can alter chosen
 * behaviors by overriding just those methods while everything else keeps the wrapped entry's
 * behavior. The class keeps no state of its own: every method looks up its target by calling
 * delegate() afresh, so the target is whatever delegate() returns at that moment. Arguments,
 * return values and thrown exceptions pass through untouched, and returned entries are the
 * delegate's own objects, not new wrappers. Guava's ForwardingObject forwards toString to the
 * delegate but not equals or hashCode, so equality falls back to Object's identity rules unless a
 * subclass overrides them.
 */
package com.bralatix.sdk;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.data.ReferenceGrouper;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.search.unified.ScoringScale;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryFieldRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.SearchTermHighlighter;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * A entry that forwards all its method calls to another entry. Subclasses should
 * override one or more methods to modify the behavior of the backing entry as
 * desired per the decorator pattern.
 * 
 */
public abstract class ForwardingEntry
    extends ForwardingObject
    implements Entry
{
  /** {@inheritDoc} */
  @Override
  protected abstract Entry delegate();

  /** {@inheritDoc} */
  public boolean isPreview()
  {
    // delegate() is evaluated anew on every call, here and in each method below. If a subclass
    // returns a different Entry over time, later calls reach the new one, and a null return fails
    // with a NullPointerException at the call.
    return delegate().isPreview();
  }

  /** {@inheritDoc} */
  public int getEntryType()
  {
    return delegate().getEntryType();
  }

  /** {@inheritDoc} */
  public String getCustomEntryType()
  {
    return delegate().getCustomEntryType();
  }

  /** {@inheritDoc} */
  public String getEntryStyle()
  {
    return delegate().getEntryStyle();
  }

  /** {@inheritDoc} */
  public TractionId getTractionId()
  {
    return delegate().getTractionId();
  }

  /** {@inheritDoc} */
  public TractionId getOriginalId()
  {
    return delegate().getOriginalId();
  }

  /** {@inheritDoc} */
  public TractionId getVersionId()
  {
    return delegate().getVersionId();
  }

  /** {@inheritDoc} */
  public boolean isSearchActive()
  {
    return delegate().isSearchActive();
  }

  /** {@inheritDoc} */
  public boolean isItemSearchActive()
  {
    return delegate().isItemSearchActive();
  }

  /** {@inheritDoc} */
  public boolean isSearchHit()
  {
    return delegate().isSearchHit();
  }

  /** {@inheritDoc} */
  public int getSearchHitScore(ScoringScale scale)
  {
    return delegate().getSearchHitScore(scale);
  }

  /** {@inheritDoc} */
  public String getTitle()
  {
    // The title overloads each forward on their own, and none routes through another here.
    // Overriding getTitle() therefore leaves getTitle(TextFormat), getTitleText and
    // getTitleHtmlText reporting the delegate's title, so a subclass must override every variant
    // it wants changed.
    return delegate().getTitle();
  }

  /** {@inheritDoc} */
  public String getTitle(TextFormat format)
  {
    return delegate().getTitle(format);
  }

  /** {@inheritDoc} */
  public String getTitleText()
  {
    return delegate().getTitleText();
  }

  /** {@inheritDoc} */
  public String getTitleHtmlText()
  {
    return delegate().getTitleHtmlText();
  }

  /** {@inheritDoc} */
  public String getSnippetHtml()
  {
    return delegate().getSnippetHtml();
  }

  /** {@inheritDoc} */
  public String getSnippet(TextFormat format)
  {
    // Like the title methods, getSnippetHtml and the two getSnippet overloads are independent
    // paths to the delegate, so changing one snippet form in a subclass does not change the
    // others.
    return delegate().getSnippet(format);
  }

  /** {@inheritDoc} */
  public long getApproximateByteSize()
  {
    return delegate().getApproximateByteSize();
  }

  /** {@inheritDoc} */
  public String getSnippet(
      SnippetSize snippetSize, SearchTermHighlighter termHighlighter, String betweenParts,
      TextFormat outputFormat, SearchResultHighlighter.Options options)
  {
    // All five arguments reach the delegate exactly as given; this class applies no defaults and
    // checks none of them for null, so how a null highlighter or separator behaves is decided
    // entirely by the delegate.
    return delegate().getSnippet(snippetSize, termHighlighter, betweenParts, outputFormat, options);
  }

  /** {@inheritDoc} */
  public Item getTitleItem()
  {
    return delegate().getTitleItem();
  }

  /** {@inheritDoc} */
  public Item getLeadItem()
  {
    return delegate().getLeadItem();
  }

  /** {@inheritDoc} */
  public Item getItem(final TractionId id)
  {
    // The three item lookups, by TractionId, by int id and by number, each go straight to the
    // delegate, and the Item returned is the delegate's own object.
    return delegate().getItem(id);
  }

  /** {@inheritDoc} */
  public Item getItemById(final int id)
  {
    return delegate().getItemById(id);
  }

  /** {@inheritDoc} */
  public Item getItemByNumber(final int number)
  {
    return delegate().getItemByNumber(number);
  }

  /** {@inheritDoc} */
  public IdMatchResult checkIsAndHas(TractionId id)
  {
    return delegate().checkIsAndHas(id);
  }

  /** {@inheritDoc} */
  public String getTitleURL(TractionUrlGenerator urlgen)
  {
    return delegate().getTitleURL(urlgen);
  }

  /** {@inheritDoc} */
  public String getPermalink(TractionUrlGenerator urlgen)
  {
    return delegate().getPermalink(urlgen);
  }

  /** {@inheritDoc} */
  public String getTrackbackUrl(TractionUrlGenerator urlgen)
  {
    return delegate().getTrackbackUrl(urlgen);
  }

  /** {@inheritDoc} */
  public User getAuthor()
  {
    return delegate().getAuthor();
  }

  /** {@inheritDoc} */
  public UserSet getContributors()
  {
    return delegate().getContributors();
  }

  /** {@inheritDoc} */
  public Date getDate()
  {
    return delegate().getDate();
  }

  /** {@inheritDoc} */
  public Date getSortDate()
  {
    return delegate().getSortDate();
  }

  /** {@inheritDoc} */
  public void setSortDate(final Date sortDate)
  {
    // The only setter here writes straight through and keeps no copy, so a later getSortDate reads
    // the delegate's value. If a subclass overrides getSortDate but not setSortDate, a value set
    // through the wrapper will not show up in its reads.
    delegate().setSortDate(sortDate);
  }

  /** {@inheritDoc} */
  public UTCDisplayDate getDisplayDate()
  {
    return delegate().getDisplayDate();
  }

  /** {@inheritDoc} */
  public Date getPublishedVersionPublishedDate()
  {
    return delegate().getPublishedVersionPublishedDate();
  }

  /** {@inheritDoc} */
  public User getPublishedVersionAuthor()
  {
    return delegate().getPublishedVersionAuthor();
  }

  /** {@inheritDoc} */
  public boolean hasUpdates()
  {
    return delegate().hasUpdates();
  }

  /** {@inheritDoc} */
  public User getUpdateAuthor()
  {
    return delegate().getUpdateAuthor();
  }

  /** {@inheritDoc} */
  public Attribution<AttributionDisplayType> getAttribution()
  {
    return delegate().getAttribution();
  }

  /** {@inheritDoc} */
  public String getUpdateDescription()
  {
    return delegate().getUpdateDescription();
  }

  /** {@inheritDoc} */
  public Date getDateUpdated()
  {
    return delegate().getDateUpdated();
  }

  /** {@inheritDoc} */
  public boolean isOriginal()
  {
    return delegate().isOriginal();
  }

  /** {@inheritDoc} */
  public boolean isCurrent()
  {
    return delegate().isCurrent();
  }

  /** {@inheritDoc} */
  public boolean isMine()
  {
    return delegate().isMine();
  }

  /** {@inheritDoc} */
  public long getAge()
  {
    return delegate().getAge();
  }

  /** {@inheritDoc} */
  public ItemIterator getItems()
  {
    return delegate().getItems();
  }

  /** {@inheritDoc} */
  public ItemIterator getBodyItems()
  {
    return delegate().getBodyItems();
  }

  /** {@inheritDoc} */
  public ItemIterator getSummaryItems()
  {
    return delegate().getSummaryItems();
  }

  /** {@inheritDoc} */
  public ItemIterator getCommentItems(boolean forceLabeledItems)
  {
    return delegate().getCommentItems(forceLabeledItems);
  }

  /** {@inheritDoc} */
  public ItemIterator getFlattenedThreadItems(boolean forceLabeledItems)
  {
    return delegate().getFlattenedThreadItems(forceLabeledItems);
  }

  /** {@inheritDoc} */
  public boolean showCommentTitle(boolean forceLabeledItems)
  {
    return delegate().showCommentTitle(forceLabeledItems);
  }

  /** {@inheritDoc} */
  public int getAttachmentCount()
  {
    return delegate().getAttachmentCount();
  }

  /** {@inheritDoc} */
  public AttachmentIterator getAttachments()
  {
    return delegate().getAttachments();
  }

  /** {@inheritDoc} */
  public AttachmentIterator getNonInlineAttachments()
  {
    return delegate().getNonInlineAttachments();
  }

  /** {@inheritDoc} */
  public int getNonInlineAttachmentCount()
  {
    return delegate().getNonInlineAttachmentCount();
  }

  /** {@inheritDoc} */
  public AttachmentIterator getInlineImages()
  {
    return delegate().getInlineImages();
  }

  /** {@inheritDoc} */
  public int getInlineImageCount()
  {
    return delegate().getInlineImageCount();
  }

  /** {@inheritDoc} */
  public boolean hasInlineImages()
  {
    return delegate().hasInlineImages();
  }

  /** {@inheritDoc} */
  public Attachment getAttachment(TractionId attachId)
      throws AuthenticationException, DocumentLoadFailedException
  {
    // AuthenticationException and DocumentLoadFailedException thrown by the delegate reach the
    // caller unchanged, since nothing here catches them.
    return delegate().getAttachment(attachId);
  }

  /** {@inheritDoc} */
  public Attachment getCapturedAttachment(String url)
      throws AuthenticationException, DocumentLoadFailedException
  {
    return delegate().getCapturedAttachment(url);
  }

  /** {@inheritDoc} */
  @Override
  public final boolean hasCapturedAttachment(String url)
  {
    // Declared final, so no subclass can change this answer. It always comes from the delegate,
    // even when a subclass overrides getCapturedAttachment, in which case the two methods can
    // report different things for the same url.
    return delegate().hasCapturedAttachment(url);
  }

  /** {@inheritDoc} */
  public boolean hasAttachment(int attachId)
  {
    return delegate().hasAttachment(attachId);
  }

  /** {@inheritDoc} */
  public ReferenceSet getReferences()
  {
    return delegate().getReferences();
  }

  /** {@inheritDoc} */
  public boolean hasSignificantReferences()
  {
    return delegate().hasSignificantReferences();
  }

  /** {@inheritDoc} */
  public int getSignificantReferencesCount()
  {
    return delegate().getSignificantReferencesCount();
  }

  /** {@inheritDoc} */
  public boolean hasReferences()
  {
    return delegate().hasReferences();
  }

  /** {@inheritDoc} */
  public boolean hasComments()
  {
    return delegate().hasComments();
  }

  /** {@inheritDoc} */
  public int getCommentCount()
  {
    return delegate().getCommentCount();
  }

  /** {@inheritDoc} */
  public boolean isComment()
  {
    return delegate().isComment();
  }

  /** {@inheritDoc} */
  public Proxy getProxy()
  {
    return delegate().getProxy();
  }

  /** {@inheritDoc} */
  public Item getCommentTarget()
  {
    return delegate().getCommentTarget();
  }

  /** {@inheritDoc} */
  public Item getCommentRoot()
  {
    return delegate().getCommentRoot();
  }

  /** {@inheritDoc} */
  public LabelSet getAllLabels()
  {
    return delegate().getAllLabels();
  }

  /** {@inheritDoc} */
  public boolean wasErased()
  {
    return delegate().wasErased();
  }

  /** {@inheritDoc} */
  public EmailHeaders getEmailHeaders()
  {
    return delegate().getEmailHeaders();
  }

  /** {@inheritDoc} */
  public boolean isTextOnly()
  {
    return delegate().isTextOnly();
  }

  /** {@inheritDoc} */
  public MetadataDisplayVolume getMetadataDisplayVolume()
  {
    return delegate().getMetadataDisplayVolume();
  }

  /** {@inheritDoc} */
  public SectionList getSections()
  {
    return delegate().getSections();
  }

  /** {@inheritDoc} */
  public Section getSection(TractionId id)
  {
    // Both getSection overloads, by TractionId and by String, forward separately, so a subclass
    // that overrides one lookup must override the other for both to agree.
    return delegate().getSection(id);
  }

  /** {@inheritDoc} */
  public Section getSection(String id)
  {
    return delegate().getSection(id);
  }

  /** {@inheritDoc} */
  public boolean hasSections()
  {
    return delegate().hasSections();
  }

  /** {@inheritDoc} */
  public GetProperty getProperties()
  {
    return delegate().getProperties();
  }

  /** {@inheritDoc} */
  public GetProperty getBlockProperties(final String block)
  {
    return delegate().getBlockProperties(block);
  }

  /** {@inheritDoc} */
  public CommentThread getCommentThread(CJournalRequest jrequest)
  {
    return delegate().getCommentThread(jrequest);
  }

  /** {@inheritDoc} */
  public EntryClass getEntryClass()
  {
    return delegate().getEntryClass();
  }

  /** {@inheritDoc} */
  public List<Entry> getThreadActivity()
  {
    return delegate().getThreadActivity();
  }

  /** {@inheritDoc} */
  public boolean hasThreadActivity()
  {
    return delegate().hasThreadActivity();
  }

  /** {@inheritDoc} */
  public int getActiveThreadSize()
  {
    return delegate().getActiveThreadSize();
  }

  /** {@inheritDoc} */
  public ReferenceType getCommentReferenceType()
  {
    return delegate().getCommentReferenceType();
  }

  /** {@inheritDoc} */
  public PageNameIterator getPageNames()
  {
    return delegate().getPageNames();
  }

  /** {@inheritDoc} */
  public int getStatus()
  {
    return delegate().getStatus();
  }

  /** {@inheritDoc} */
  public boolean isDraft()
  {
    return delegate().isDraft();
  }

  /** {@inheritDoc} */
  public boolean isPublished()
  {
    return delegate().isPublished();
  }

  /** {@inheritDoc} */
  public boolean isLocked()
  {
    return delegate().isLocked();
  }

  /** {@inheritDoc} */
  public boolean isUnlocked()
  {
    return delegate().isUnlocked();
  }

  /** {@inheritDoc} */
  public boolean isHidden()
  {
    return delegate().isHidden();
  }

  /** {@inheritDoc} */
  public Set<Status> getStatuses()
  {
    // The status set is returned exactly as the delegate hands it back; this class makes no copy
    // of it.
    return delegate().getStatuses();
  }

  /** {@inheritDoc} */
  public boolean hasPublished()
  {
    return delegate().hasPublished();
  }

  /** {@inheritDoc} */
  public boolean hasDraft()
  {
    return delegate().hasDraft();
  }

  /** {@inheritDoc} */
  public boolean isCurrentPublished()
  {
    return delegate().isCurrentPublished();
  }

  /** {@inheritDoc} */
  public boolean isCurrentDraft()
  {
    return delegate().isCurrentDraft();
  }

  /** {@inheritDoc} */
  public boolean isExact()
  {
    return delegate().isExact();
  }

  /** {@inheritDoc} */
  public SortedSet<? extends TractionId> getHistoryIds()
  {
    return delegate().getHistoryIds();
  }

  /** {@inheritDoc} */
  public TractionId getPreviousVersionId()
  {
    return delegate().getPreviousVersionId();
  }

  /** {@inheritDoc} */
  public TractionId getNextVersionId()
  {
    return delegate().getNextVersionId();
  }

  /** {@inheritDoc} */
  public TractionId getCurrentDraftId()
  {
    return delegate().getCurrentDraftId();
  }

  /** {@inheritDoc} */
  public TractionId getCurrentPublishedId()
  {
    return delegate().getCurrentPublishedId();
  }

  /** {@inheritDoc} */
  public Entry getPreviousVersion(CJournalRequest jrequest)
      throws AuthenticationException, JournalException
  {
    // The previous version comes back as the delegate's own Entry, not wrapped, so any behavior a
    // subclass adds does not carry over to entries reached through the version navigation methods.
    return delegate().getPreviousVersion(jrequest);
  }

  /** {@inheritDoc} */
  public Entry getNextVersion(CJournalRequest jrequest)
      throws AuthenticationException, JournalException
  {
    return delegate().getNextVersion(jrequest);
  }

  /** {@inheritDoc} */
  public Entry getPublishedVersion(CJournalRequest jrequest)
      throws JournalException
  {
    // Unlike its neighbours, getPublishedVersion declares only JournalException, so a caller of it
    // has no AuthenticationException to handle here.
    return delegate().getPublishedVersion(jrequest);
  }

  /** {@inheritDoc} */
  public Entry getDraftVersion(CJournalRequest jrequest)
      throws AuthenticationException, JournalException
  {
    return delegate().getDraftVersion(jrequest);
  }

  /** {@inheritDoc} */
  public Entry reload(CJournalRequest jrequest)
  {
    // reload and reloadExact return whatever the delegate returns, unwrapped, so a caller that
    // reloads through this class ends up holding the bare reloaded entry without the subclass's
    // overrides.
    return delegate().reload(jrequest);
  }

  /** {@inheritDoc} */
  public Entry reloadExact(CJournalRequest jrequest)
  {
    return delegate().reloadExact(jrequest);
  }

  /** {@inheritDoc} */
  public EntryPermissions getPermissions()
  {
    return delegate().getPermissions();
  }

  /** {@inheritDoc} */
  public int getThreadPosition()
  {
    return delegate().getThreadPosition();
  }

  /** {@inheritDoc} */
  public String getDefaultCommentTitle()
  {
    return delegate().getDefaultCommentTitle();
  }

  /** {@inheritDoc} */
  public String getDefaultCommentTitle(final String i18nFormatResourceName)
  {
    // The overload that takes a resource name forwards independently of the no-argument form, so
    // overriding getDefaultCommentTitle() does not change what this one returns.
    return delegate().getDefaultCommentTitle(i18nFormatResourceName);
  }

  /** {@inheritDoc} */
  public TokenRendererSet getTokenRendererSet()
  {
    return delegate().getTokenRendererSet();
  }

  /** {@inheritDoc} */
  public void decorate(PrintWriter out)
      throws IOException
  {
    // Output is written by the delegate to the caller's PrintWriter, and an IOException from it
    // reaches the caller unchanged.
    delegate().decorate(out);
  }

  /** {@inheritDoc} */
  public void renderField(final String fieldName, PrintWriter out)
      throws IOException
  {
    // Rendering by field name goes straight to the delegate rather than through getFieldRenderer
    // on this class, so a subclass that overrides getFieldRenderer does not affect this method.
    delegate().renderField(fieldName, out);
  }

  /** {@inheritDoc} */
  public EntryFieldRenderer getFieldRenderer(final String fieldName)
  {
    return delegate().getFieldRenderer(fieldName);
  }

  /** {@inheritDoc} */
  public EntryFieldRenderer getFieldRenderer(final String fieldName, final String rendererSetName)
  {
    return delegate().getFieldRenderer(fieldName, rendererSetName);
  }

  /** {@inheritDoc} */
  public void renderField(
      final EntryFieldRenderer renderer, PrintWriter out)
      throws IOException
  {
    // This overload renders with whichever renderer the caller supplies, for example one the
    // caller obtained from this class's getFieldRenderer, and hands both renderer and writer to
    // the delegate.
    delegate().renderField(renderer, out);
  }

  /** {@inheritDoc} */
  public LabelName getLabelName()
  {
    return delegate().getLabelName();
  }

  /** {@inheritDoc} */
  public EntrySet getSeparators(final CJournalRequest jrequest)
  {
    return delegate().getSeparators(jrequest);
  }

  /** {@inheritDoc} */
  public EntryIterator getRelatedGoals(final CJournalRequest jrequest)
  {
    return delegate().getRelatedGoals(jrequest);
  }

  /** {@inheritDoc} */
  public EntryIterator getRelatedMilestones(final CJournalRequest jrequest)
  {
    return delegate().getRelatedMilestones(jrequest);
  }

  /** {@inheritDoc} */
  public EntryIterator getRelatedEntries(final CJournalRequest jrequest)
  {
    return delegate().getRelatedEntries(jrequest);
  }

  /** {@inheritDoc} */
  public UTCDisplayDate getStandardDate(final DateType type)
  {
    return delegate().getStandardDate(type);
  }

  /** {@inheritDoc} */
  public UTCCalendarDateRange getCalendarDateRange(final boolean forIcal)
  {
    // The forIcal flag is passed through unchanged, and the delegate alone decides how the
    // calendar range differs when it is true.
    return delegate().getCalendarDateRange(forIcal);
  }

  /** {@inheritDoc} */
  public boolean isComplete()
  {
    return delegate().isComplete();
  }

  /** {@inheritDoc} */
  public Date getDateCompleted()
  {
    return delegate().getDateCompleted();
  }

  /** {@inheritDoc} */
  public ReclassificationSummary getReclassificationSummary()
  {
    return delegate().getReclassificationSummary();
  }

  /** {@inheritDoc} */
  public EmailAddress getEmailReplyAddress()
  {
    return delegate().getEmailReplyAddress();
  }

  /** {@inheritDoc} */
  public List<TractionId> getCommentThreadAncestors()
  {
    return delegate().getCommentThreadAncestors();
  }

  /** {@inheritDoc} */
  public UserSet getMentionedUsers()
  {
    return delegate().getMentionedUsers();
  }

  /** {@inheritDoc} */
  public LabelGrouper getLabelGrouper()
  {
    return delegate().getLabelGrouper();
  }

  /** {@inheritDoc} */
  public ReferenceGrouper getReferenceGrouper()
  {
    return delegate().getReferenceGrouper();
  }

  public CJournalRequest getJournalRequest()
  {
    // Returns the delegate's journal request, not one belonging to the wrapper.
    return delegate().getJournalRequest();
  }
  
  public void modifyScopeForEntryResult(Scope scope)
  {
    // The caller's Scope object goes to the delegate as is, so any change the delegate makes to it
    // is visible to the caller afterwards.
    delegate().modifyScopeForEntryResult(scope);
  }

  public Reference getSourceReference()
  {
    return delegate().getSourceReference();
  }

  // document interface methods
  public String getDocumentId()
  {
    return delegate().getDocumentId();
  }

  public String getDocumentIdForRequest(Document.RequestMode mode)
  {
    // The document-id methods, with no argument, with a request mode, and for the search index
    // with or without the draft flag, each forward separately, so a subclass changing one id form
    // must override every form that should match.
    return delegate().getDocumentIdForRequest(mode);
  }

  public String getDocumentIdForSearchIndex()
  {
    return delegate().getDocumentIdForSearchIndex();
  }

  public String getDocumentIdForSearchIndex(boolean forDraft)
  {
    return delegate().getDocumentIdForSearchIndex(forDraft);
  }

  public DocumentType getDocumentType()
  {
    return delegate().getDocumentType();
  }

  public String getPath()
  {
    return delegate().getPath();
  }

  public SearchResult<?> getSearchResult()
  {
    return delegate().getSearchResult();
  }

  public boolean isClaimedBy(IndexEntryType indexEntryType)
  {
    // Whether an index entry type claims this document is decided by the delegate; a subclass that
    // overrides getClaimingIndexEntryTypes should keep this method consistent with it.
    return delegate().isClaimedBy(indexEntryType);
  }

  public File getShare()
      throws AuthenticationException, DocumentLoadFailedException
  {
    // Both file lookups can throw AuthenticationException or DocumentLoadFailedException, which
    // reach the caller unchanged.
    return delegate().getShare();
  }

  public File getAttachmentsRoot()
      throws AuthenticationException, DocumentLoadFailedException
  {
    return delegate().getAttachmentsRoot();
  }

  public EntryField.ValueSet<?> getValues(EntryField entryField)
  {
    // The value set for the given field is the delegate's, so a subclass that changes how a field
    // renders still exposes the delegate's values here unless it overrides this method too.
    return delegate().getValues(entryField);
  }
  
  public Set<IndexEntryType> getClaimingIndexEntryTypes()
  {
    return delegate().getClaimingIndexEntryTypes();
  }

  public NewEdit createNewEdit(NewContentEntry.ContentFormat format)
      throws AuthenticationException
  {
    // The edit, comment, mail-reply, reclassify and erasure factories are all built by the
    // delegate. The wrapper plays no part in creating these objects, and the
    // AuthenticationException each declares passes straight through.
    return delegate().createNewEdit(format);
  }
  public NewEntry createNewComment(final Project postProject)
    throws AuthenticationException
  {
    return delegate().createNewComment(postProject);
  }
  public MailReply createMailReply(final Project postProject)
    throws AuthenticationException
  {
    return delegate().createMailReply(postProject);
  }
  public NewSingleReclassify createNewSingleReclassify()
    throws AuthenticationException
  {
    return delegate().createNewSingleReclassify();
  }
  public NewErasure createNewErasure()
    throws AuthenticationException
  {
    return delegate().createNewErasure();
  }

  /** {@inheritDoc} */
  public boolean hasThumbnail()
  {
    return delegate().hasThumbnail();
  }

  /** {@inheritDoc} */
  public Icon getThumbnail()
  {
    return delegate().getThumbnail();
  }

  /** {@inheritDoc} */
  public Collection<ModerationStateVersionDifferences> getModerationStateDifferences()
      throws AuthenticationException 
  {
    // The moderation difference collection and the current moderation state both come from the
    // delegate; this class neither copies nor combines them.
    return delegate().getModerationStateDifferences();
  }

  @Override
  public ModerationStateCurrentVersions getCurrentModerationState() 
  {
    return delegate().getCurrentModerationState();
  }

  /** {@inheritDoc} */
  public MetadataDifferences getMetadataDifferences() throws AuthenticationException, 
      JournalException 
  {
    // The no-argument form declares AuthenticationException and JournalException, while the
    // overload taking a previous version declares none, so a caller with that version in hand can
    // avoid both checked exceptions.
    return delegate().getMetadataDifferences();
  }

  /** {@inheritDoc} */
  public MetadataDifferences getMetadataDifferences(Entry previousVersion) 
  {
    // previousVersion reaches the delegate unchanged and may itself be a ForwardingEntry.
    return delegate().getMetadataDifferences(previousVersion);
  }

  /** {@inheritDoc} */
  public EntryIterator getErasureTargets(CJournalRequest erasedRequest) 
  {
    // The erasedRequest argument goes to the delegate unchanged, and the iterator it returns is
    // handed back without wrapping.
    return delegate().getErasureTargets(erasedRequest);
  }

  @Override
  public final UnifiedSearchResult<? extends Entry> getUnifiedSearchResult()
  {
    // Declared final, so every subclass returns exactly the delegate's unified search result.
    return delegate().getUnifiedSearchResult();
  }

  public boolean matchesSearch(SearchExpression searchExpr)
  {
    // Forwards without consulting this class's own title, snippet or value methods, so a subclass
    // that changes what those report must also override this method if search matching is to
    // follow those changes.
    return delegate().matchesSearch(searchExpr);
  }

  /** {@inheritDoc} */
  public String getPropertiesRenderingForFulltext() 
  {
    // The fulltext rendering of properties comes from the delegate, so overriding getProperties in
    // a subclass does not change this text.
    return delegate().getPropertiesRenderingForFulltext();
  }

  /** {@inheritDoc} */
  public boolean isFromDbQueryResult()
  {
    // Reports the delegate's own origin flag unchanged.
    return delegate().isFromDbQueryResult();
  }
}  // end ForwardingEntry class

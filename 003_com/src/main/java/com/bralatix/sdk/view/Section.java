package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.QueryResult;

import java.util.Date;
import java.util.SequencedSet;

/**
 * An interface describing a Traction section definition.  
 * 
 * @see SectionDefinition
 */
@SDL(tag="section")
public interface Section {
  
  public static final String ENTRY_HAS_SECTIONS_FULL_TEXT ="ThisArticleHasSections";
  
  public static final int SIZE_SMALL = 1;
  public static final int SIZE_MEDIUM = 2;
  public static final int SIZE_LARGE = 3;
  
  public static final int WIDTH_SMALL = 1;
  public static final int WIDTH_MEDIUM = 2;
  /**
   * Width steps are 1, 2 and 4 rather than 1, 2 and 3, unlike the size constants.
   */
  public static final int WIDTH_LARGE = 4;
  
  /**
   * SHOW_TITLE values run from -2 to 1; UNSPECIFIED means the definition gave no choice,
   * IF_NOT_EMPTY hides the title when the section has no content.
   */
  public static final int SHOW_TITLE_UNSPECIFIED = -2;
  public static final int SHOW_TITLE_NEVER = -1;
  public static final int SHOW_TITLE_IF_NOT_EMPTY = 0;
  public static final int SHOW_TITLE_ALWAYS = 1;
  
  Context getContext();
  
  String getId();
  
  @SDL(ignore=true)
  @Beta
  String getUniqueId();
  
  @SDL(ignore=true)
  @Beta
  int getNumber();
  
  boolean getActive();
  
  String getUrl(TractionUrlGenerator urlgen);
  
  String getTitle();
  
  @SDL(ignore=true)
  int getShowTitle();

  @SDL(tag="showtitle")
  boolean shouldShowTitle(Scope scope);
  
  @SDL(tag="showtitlealways")
  default public boolean shouldShowTitleAlways() {
    // Only SHOW_TITLE_ALWAYS counts; IF_NOT_EMPTY and UNSPECIFIED return false.
    return getShowTitle() == Section.SHOW_TITLE_ALWAYS;
  }
  
  /**
   * Called before the section's entries are rendered; pairs with onAfterSectionEntries on the same
   * scope.
   */
  @SDL(ignore=true)
  void onBeforeSectionEntries(Scope scope);
  
  @SDL(ignore=true)
  void onAfterSectionEntries(Scope scope);

  /**
   * Reports whether rendering is currently between the before and after callbacks for this scope.
   */
  @SDL(ignore=true)
  boolean isInSectionEntries(Scope scope);
  
  String getDescription();
  
  String getType();
  
  @SDL(ignore=true)
  String getSearch();
  
  @SDL(ignore=true)
  DateRange getFocusRange(Date defaultDate);
  
  @SDL(tag="hasfocusrange")
  boolean hasFocusRange();
  
  /**
   * Lower and upper limits on the number of entries the section shows.
   */
  int getMin();
  int getMax();
  
  @SDL(ignore=true)
  boolean getDuplicates();
  
  @SDL(ignore=true)
  String getLabels();
  
  @SDL(ignore=true)
  String getCollectionKey();
  
  default @SDL(ignore=true) CIdCollection getCollection() {
    // Sections with no collection key have no collection, so null is returned without touching the
    // journal.
    final String collectionKey = getCollectionKey();
    if (collectionKey == null) {
      return null;
    }

    return getContext().getJournal().getIdCollection(collectionKey);
  }
  
  int getSize();
  
  int getWidth();
  
  char getVolume();
  
  /**
   * Gets the volume this section appears in, as a <code>String</code>.
   * 
   * @see #getVolume()
   */
  default @SDL(ignore=true) String getVolumeString() {
    // The one-character volume as a string, e.g. 'B' becomes "B".
    return String.valueOf(getVolume());
  }
  
  @SDL(ignore=true)
  boolean getRepeat();
  
  @SDL(ignore=true)
  TractionId getTractionId();
  
  @SDL(ignore=true)
  Project getProject();
  
  @SDL(ignore=true)
  String getProj();
  
  @SDL(ignore=true)
  int getSort();
  
  boolean getShowAdd();
  
  @SDL(ignore=true)
  String getLabelsForAdd();

  boolean getRequireConfirmForAdd();
  
  @SDL(ignore=true)
  SequencedSet <? extends TractionId> getTractionIds();
  
  @SDL(ignore=true)
  String getAuthorId();
  
  @SDL(ignore=true)
  User getSearchAuthor();
  
  @SDL(ignore=true)
  User getSearchTargetUser();

  @SDL(ignore=true)
  boolean showCompleted();
  
  boolean getShowTitles();
  
  boolean getShowDetails();
  
  boolean getShowLabels();
  
  boolean getShowComments();
  
  boolean getShowAttachments();
  
  @SDL(ignore=true)
  String getSearchEngineFilter();
  
  @SDL(ignore=true)
  String getSearchEngineSort();
  
  @SDL(ignore=true)
  String getDocTypes();
  
  @SDL(ignore=true)
  String getDocStatuses();
  
  @SDL(ignore=true)
  String getSearchEngineQueryType();
  
  @SDL(ignore=true)
  TractionId getTemplateId();
  
  @SDL(ignore=true)
  EntryClass getEntryClass();
  
  @SDL(ignore=true)
  SectionList.Type getListType();
  
  @SDL(ignore=true)
  boolean canAdd();
  
  @SDL(ignore=true)
  Project getRequiredProjectForAdd();
  
  @SDL(ignore=true)
  Project getDefaultProjectForAdd();
  
  @SDL(ignore=true)
  String getEntryTypeFilterSpecificTypes();
  
  @SDL(ignore=true)
  boolean includeEmptyThreads();
  
  /**
   * Returns an EntrySet based on the journal definition.
   * 
   * Note that this method is optional, and this method should
   * return NULL if not implemented or supported by the section.  This is 
   * in a Beta state and should be treated as provisional.
   * 
   * @param stickyJreq - the current combined journal request
   * @param localJreq - the local (unaffected by view-wide params) journal request if present
   */
  @SDL(ignore=true)
  @Beta
  default public EntrySet getEntrySet(CJournalRequest stickyJreq, CJournalRequest localJreq) {
    // Sections that do not support entry sets keep this null default, so callers must handle null.
    return null;
  }
  
  @SDL(ignore=true)
  @Beta
  default public AttachmentIterator getAttachments(CJournalRequest stickyJreq, CJournalRequest localJreq, FileRequest<Attachment> freq) {
    // Null unless a section supports listing attachments.
    return null;
  }

  /**
   * Returns the search engine QueryResult for this section, which can be
   * used to obtain counts and/or entries for display, or null if not supported.
   */
  @SDL(ignore=true)
  @Beta
  default public QueryResult<?,?> getSearchQueryResult(CJournalRequest stickyJreq, CJournalRequest localJreq) {
    // Null unless the section is backed by a search query.
    return null;
  }
}

package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFailedException;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * A Project represents the master configuration object which sits in
 * the top level structure of Traction.
 */
@SDL(tag="project")
public interface Project extends Comparable<Project>, HasBasicProperties, HasNumericId {
  /**
   * Gets the project's internal ID.
   */
  @Override
  public @SDL(ignore=true) UUID getUuid();
  /**
   * True only for a project that actually exists; the label-name filter below depends on this
   * value.
   */
  @Override
  public @SDL(ignore=true) boolean isValid();


  @Override
  public boolean isActive();

  /**
   * Gets the project's short name, eg. 'help'
   */
  @Override
  @SDL(aliases=
    "entry.tractionid.project.name:" +
    "entry.originalid.project.name"
  )
  public String getName();

  /**
   * Gets the project's display name, eg. 'Getting Help'
   */
  @Override
  @SDL(aliases=
    "entry.tractionid.project.displayname:" +
    "entry.originalid.project.displayname"
  )
  public String getDisplayName();
  @Override
  public default @SDL(ignore=true) String getTypeName() {
    return "Project";
  }
  @Override
  public default @SDL(ignore=true) String getTypeDisplayName() {
    return i18n.core("Project");
  }
  @Override
  @SDL(aliases=
    "entry.tractionid.project.id:" +
    "entry.originalid.project.id"
  )
  public int  getId();

  public String getKey();
  /**
   * Returns the URL for this project
   */
  public default @SDL(ignore=true) String getUrl(TractionUrlGenerator urlgen) {
    return urlgen.view("np", this);
  }
  public default String getPermalink(TractionUrlGenerator urlgen) {
    return urlgen.permalink(this);
  }
  /**
   * Returns a type specific URL. The default is just the regular URL.
   */
  public default String getUrl(TractionUrlGenerator urlgen, 
                               @SDL(argumentFormula="attribute:type") String urlType) {
    // A null urlType is treated as an empty string, so it falls through to the plain view URL.
    // Matching ignores case, so "Permalink" and "PERMALINK" both select the permalink branch.
    return switch(StringUtils.defaultString(urlType).toLowerCase()) {
      // The extra null argument selects a different view overload than getUrl(urlgen), which
      // passes only "np" and this project.
      case "newspage_with_slice" -> urlgen.view("np", this, null);
      case "permalink" -> getPermalink(urlgen);
      default -> getUrl(urlgen);
    };
  }
  /**
   * Returns true if proposing drafts in this project is supported. 
   */
  public @SDL(includePaths="project,journalrequest.project,entry.tractionid") boolean isDraftPublishEnabled();
  
  public @SDL(includePaths="project,journalrequest.project,entry.tractionid,attachment,file,pagename") boolean isReadOnly();
  /**
   * Returns the label names which are applied to entries in this project.
   */
  public LabelNameSet getLabelNames(Context context);
  /**
   * Returns the label groups to which label names are allocated.
   */
  public SequencedSet<? extends LabelGroup> getLabelGroups(Context context);
  /**
   * Returns the label group corresponding to the given label type.
   */
   public default @SDL(ignore=true) LabelGroup getLabelGroup(Context context, LabelType type) {
    return getLabelGroup(context, type.getName());
  }

  /**
   * Returns the label group with the given name in this project.
   */
   public default @SDL(ignore=true) LabelGroup getLabelGroup(Context context, String name) {
    // Takes the first group whose name matches exactly (case-sensitive). Returns null when none
    // matches, so callers must handle a missing group.
    return getLabelGroups(context).stream().filter(group -> group.getName().equals(name)).findFirst().orElse(null);
  }
  /**
   * Returns the topic label group in this project.
   */
   public default @SDL(ignore=true) LabelGroup getTopicLabelGroup(Context context) {
    // A missing topic group is logged as a warning with an exception attached for the stack trace,
    // but nothing is thrown; the caller receives null.
    LabelGroup group = getLabelGroup(context, LabelType.TOPIC);
    if (group == null) {
      Debug.logWarning(Debug.sdk, new TractionRuntimeException("No topic label group in " + this + "."), "");
      return null;
    }
    return group;
  }
  /**
   * Returns the reference types which are applied to entries in this project.
   */
  public List<? extends ReferenceType> getReferenceTypes(Context context);
  public List<? extends ReferenceType> getReferenceTypesForEdit(Context context);

  /**
   * Returns this project's settings.
   */
  public ProjectSettings getSettings();

  /**
   * Returns a ProjectPermissions object describing this context's user's access to this project
   */
  public @SDL(ignore=true) ProjectPermissions getPermissions(Context context);
  /**
   * Returns a ProjectPermissions object describing the given user's access to this project
   */
  public @SDL(ignore=true) ProjectPermissions getPermissions(Context context, User user);

  /**
   * A null status skips loading the member set and answers from the project settings; any other
   * status filters the loaded members.
   */
  public @SDL(tag="hasmembers",includePaths="project|,journalrequest.project|") default boolean hasMembers(Context context,
      @SDL(argumentFormula="attribute:status") ActiveStatusFilter status) {
    if (status == null) {
      return getSettings().hasMembers(context);
    }

    return getMembers(context).hasAny(status);
  }
  /**
   * Returns a  UserSet object containing the project's members
   */
  public @SDL(includePaths="project|,journalrequest.project|",
      recurse=false, includeSelectTag=false) UserSet getMembers(
      Context context
      );


  public @SDL(includePaths="project|,journalrequest.project|,entry.tractionid,attachment,file,pagename") String getDescription(Context context);
  /**
   * Returns the project in which to create comments on this one
   */
  public @SDL(tag="moderationproject", includePaths="project|,journalrequest.project|",
      recurse=false) Project getDefaultProjectForComments(Context caller);

  public @SDL(ignore=true) File getShare(
      Context caller) throws AuthenticationException, DocumentLoadFailedException;

  public @SDL(ignore=true) @Beta File getAttachmentsRoot(
      Context caller) throws AuthenticationException, DocumentLoadFailedException;

  public @SDL(includePaths="project,journalrequest.project,entry.tractionid,attachment,file") String getShareURL(TractionUrlGenerator urlgen);

  public @SDL(includePaths="project,journalrequest.project,entry.tractionid") boolean isFavorite(
      Context caller
      );
  
  public @SDL(ignore=true) SearchExpression getSearchExpression(Context caller) throws AuthenticationException;
  
  /**
   * For an invalid project the filter rejects every label name. Only a valid project gets a filter
   * that keeps the names belonging to it.
   */
  public default @SDL(ignore=true) Predicate<LabelName> getLabelNameProjectFilter() {
    if (!isValid()) {
      return ln -> false;
    }
    return ln -> ln.getProject().equals(this);
  }
  
  
  @Beta
  public @SDL(includePaths="project|,journalrequest.project|,entry.tractionid.project|") default Date getLastModificationDate(Context caller) {
    // The caller is dereferenced right away, so a null one fails here at once rather than deeper
    // in the lookup.
    Objects.requireNonNull(caller);
    final SearchEngine searchEngine = caller.getUser().getUserPreferences(caller).getSearchEngine();
    if (searchEngine != null) {
      // A failed search is logged and falls through to the journal's last entry date. The journal
      // fallback is also used when the user has no search engine.
      try {
        return searchEngine.getLastDocumentDate(caller, this);
      } catch(SearchFailedException exc) {
        Debug.logWarning(exc, "Failed to retrieve last modified document from " + searchEngine);
      }
    }
   return caller.getJournal().getLastEntryDate(this);
  }
  
  @Beta
  public @SDL(ignore=true) ProjectUsage getUsageForReport(Context caller) throws AuthenticationException;
  

  /**
   * Prefixing the name gives the selector form, so a project named "help" yields "::help".
   */
  public default @SDL(includePaths="project,journalrequest.project,entry.tractionid,attachment") String getRapidSelectorFormat() {
    return "::"+getName();
  }

  public default @SDL(tag="hasroots", includePaths="project|,journalrequest.project|") boolean hasRoots() {
    return getSettings().hasRoots();
  }

  public default @SDL(recurse=false,
  includePaths="project|,journalrequest.project|") EntrySet getRoots(CJournalRequest journalRequest) {
    Context context = journalRequest.getContext();
    Set<? extends TractionId> rootIds = getSettings().getRoots(context);
    // Empty roots return an empty set without calling the journal.
    if (rootIds.isEmpty()) {
      return SimpleEntrySet.createEmptyInstance(journalRequest);
    } else {
        Journal jnl = context.getJournal();
        return SimpleEntrySet.createInstance(journalRequest, jnl.getEntries(rootIds, journalRequest));
    }
  }

  public default @SDL(recurse=false,
    includePaths="project|,journalrequest.project|") Entry getHomeEntry(
      CJournalRequest journalRequest) throws AuthenticationException, JournalException {
    Context context = journalRequest.getContext();

    // Long.MIN_VALUE is the default when no home entry is stored; the id made from it is expected
    // to be invalid, which triggers the fallback.
    TractionId id = context.getSdkFactory().createTractionId(getSettings().getLongProperty(ProjectSettings.ATTR_PROJECT_HOME_ENTRY_FQID, Long.MIN_VALUE));
    if (!id.isValid()) {
      // Without a valid stored home entry, the entry numbered 1 in this project is used.
      id = context.getSdkFactory().createTractionId(this, 1); // default to first entry (id # 1)
    }

    Journal jnl = context.getJournal();
    return jnl.getEntry(id, journalRequest);
  }
}

package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.Date;
import java.util.SequencedSet;

/**
 * A factory style interface describing a Traction explicit section definition. Section definitions
 * can be resolved to concrete Section objects which bind to the 
 * {@link Context} they're resolved for and subsequently queried for information. 
 */
@Beta
public interface SectionDefinition {
  /**
   * The parts of an entry whose display each section can turn on or off through
   * getShowDocumentPart.
   */
  enum DocumentDisplayPart {
    TITLE, DETAILS, LABELS, COMMENTS, ATTACHMENTS
  }
  
  /**
   * Resolves this section object into an active Section that binds to the 
   * passed in {@link Context}
   */
  Section createSection(Context context);
  
  String getId();

  /**
   * Depends on the context, unlike getId.
   */
  String getUniqueId(Context context);
  
  int getNumber();
  
  boolean getActive(Context context);
  
  String getType();
  
  String getTitle();
  
  int getShowTitle();
  
  String getDescription();
  
  String getSearch(Context context);
  
  DateRange getFocusRange(Date defaultDate);
  
  boolean hasFocusRange();
  
  int getMin();
  int getMax();
  
  boolean getDuplicates();
  
  String getLabels();
  
  String getCollection();
  
  int getSize();
  
  int getWidth();
  
  char getVolume();
  
  boolean getRepeat();
  
  TractionId getEntryId();
  
  Project getProject();
  
  String getProj();
  
  int getSort();
  
  boolean getShowAdd(Context context);
  
  String getLabelsForAdd(Context context);
  
  boolean getRequireConfirmForAdd(Context context);
  
  SequencedSet<? extends TractionId> getTractionIds();
  
  default String getAuthorId(Context context) {
    final User user = getSearchAuthor(context);
    // Null when no search author is set; otherwise the user's numeric ID as a string.
    return (user == null) ? null : NativeTypeConversion.intToString(user.getId());
  }
  
  User getSearchAuthor(Context context);
  
  User getSearchTargetUser(Context context);

  /**
   * Whether completed entries are included.
   */
  boolean showComplete();
  
  boolean getShowDocumentPart(DocumentDisplayPart part);
  
  String getSearchEngineFilter(Context context);
  
  String getSearchEngineSort();
  
  String getDocTypes();
  
  String getDocStatuses();  
  
  String getSearchEngineQueryType();
  
  TractionId getTemplateId();
  
  EntryClass getEntryClass();

  /**
   * The list type this definition belongs to, exposed on Section as getListType.
   */
  SectionList.Type getPropertyType();
  
  boolean canAdd(Context context);
  
  Project getRequiredProjectForAdd();
  
  Project getDefaultProjectForAdd(Context context);
  
  String getEntryTypeFilterSpecificTypes();
  
  boolean includeEmptyThreads();
}

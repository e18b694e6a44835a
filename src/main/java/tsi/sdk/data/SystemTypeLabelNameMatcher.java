/*
 * Matches label names by their system type: either one named type, compared case-insensitively,
 * or, for the shared ANY instance whose type is null, any label that has a system type at all.
 * Instances are built from configuration through createInstance, and saveInstance and
 * getConfigurationProperties write the same "type" and system_type pair back out. Candidate label
 * names come lazily from a journal query built for the type, and every iteration runs that query
 * again. Form field values are comma-separated fqids that parseLabelNames turns back into label
 * names, then filters through matches so that only labels of this type are kept.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLspec;

public final class SystemTypeLabelNameMatcher extends AbstractLabelNameMatcher
{
 /**
  * Written as "type" by getType and saveInstance for a matcher with a specific system type;
  * TYPE_NAME_ANY below is written instead when the type is null.
  */
 public static final
 String
 TYPE_NAME = "system"; // LANG:REQUIRED

 public static final
 String
 TYPE_NAME_ANY = "system_tags"; // LANG:REQUIRED

 public static final
 String
 PROP_NAME_SYSTEM_TYPE = "system_type"; // LANG:REQUIRED

 /**
  * Null system type: matches accepts any label whose system type is non-null, and getType reports
  * TYPE_NAME_ANY.
  */
 public static final
 SystemTypeLabelNameMatcher
 ANY = new SystemTypeLabelNameMatcher(null);

 public static final
 SystemTypeLabelNameMatcher
 createInstance(Configuration config) {
  // The system type must be present and non-blank in the configuration; a specific type here is
  // later compared case-insensitively.
  return new SystemTypeLabelNameMatcher(
   ConfiguredElement.getRequiredNonBlankProperty(config,PROP_NAME_SYSTEM_TYPE)
  );
 }

 public static final
 Map<String,String>
 getConfigurationProperties(String systemType) {
  // A blank type, for example "  ", logs a warning and yields null rather than a map, so callers
  // must handle a null result.
  if (StringUtils.isBlank(systemType)) {
   Debug.logWarning(
    Debug.forms,
    new IllegalArgumentException("system type"),
    "null/empty system type"
   );
   return null;
  }
  // Same key pair that saveInstance writes for a matcher with a specific type.
  return ImmutableMap.of(
   "type",TYPE_NAME,
   PROP_NAME_SYSTEM_TYPE,systemType
  );
 }


  /* non-system tags:
       do not have a non-empty 'entry type' set,
       obviously.  */
  private static final
  Predicate<Entry>
  HAS_ENTRY_LABEL = new Predicate<Entry>() { @Override public final
   String    toString() { return("has entry label predicate"); }
   // True only when the entry has a custom entry type and its label name is valid; used as the
   // query filter for the ANY instance.
   @Override public final
   boolean   test(Entry entry) {
    if ( entry.getCustomEntryType() == null ) {
     return false;
    }
    if ( entry.getLabelName().isValid() ) {
     return true;
    } else {
     return false;
    }
   }
  }; /* end of HAS_ENTRY_LABEL */

 /**
  * With a null type the request keeps entries through HAS_ENTRY_LABEL; otherwise it narrows the
  * indexed entry types to the single named type, letting the journal do the selection.
  */
 private static final
 CJournalRequest
 getJournalRequestForSystemTypeMatcherEntries(
   final Context_ ctx,final Project project,
   final String systemType)
 {
  JournalRequest jreq = ctx.createCleanJournalRequest();

  jreq.setVolume('t');
  jreq.setCommentVolume('h');

  if ( systemType == null ) {
   jreq.setCustomFilter(HAS_ENTRY_LABEL);
  } else {
   jreq.setRequestedIndexEntryTypeNames(
    ImmutableSet.of(systemType)
   );
  }

  // A null or invalid project leaves the request without a project restriction.
  if (project != null && project.isValid()) {
   jreq.setProject(project);
  }

  return(jreq);
 } // end of getJournalRequestForSystemTypeMatcherEntries

 /**
  * Null means the ANY matcher; equals, hashCode and matches all treat the value
  * case-insensitively.
  */
 private final
 String
 systemType;

 private
 SystemTypeLabelNameMatcher(final String systemType) {
  super();
  this.systemType = systemType;
 }

 @Override
 public final
 String
 getType() {
  return( systemType == null ? TYPE_NAME_ANY : TYPE_NAME );
 }

 @Override
 public final
 Iterable<? extends LabelName>
 getLabelNameForFormFieldOptions(final Context_ ctx,final Project project)
 {
  // No query runs until iterator() is called, and each call runs a fresh journal query with the
  // captured ctx and project, so repeated iteration reflects current journal contents.
  final
  Iterable<Entry>
  entries = new Iterable<>() {
   @Override
   public final
   String
   toString() {
    return(
     "label names for form field options for " +
     SystemTypeLabelNameMatcher.this
    );
   }

   @Override
   @Nonnull
   public final
   Iterator<Entry>
   iterator() {
    return(
     ctx.getJournal().getEntries(
      getJournalRequestForSystemTypeMatcherEntries(
       ctx,project,SystemTypeLabelNameMatcher.this.systemType
      )
     )
    );
   }
  }; /* end of entries */

  // The transform is a lazy view, so each entry is mapped to its label name only as the caller
  // iterates.
  return(
   Iterables.transform(entries,LabelNameUtil.ENTRY2ENTRY_LABEL_NAME::apply)
  );
 } // end of getLabelNameForFormFieldOptions

 /**
  * Returns the same lazy, query-backed iterable as getLabelNameForFormFieldOptions.
  */
 @Override
 public final
 Iterable<? extends LabelName>
 getLabelNames(final Context_ ctx,final Project project)
 {
  // TODO: instantiate some object where we can look these up
  return(
   getLabelNameForFormFieldOptions(ctx,project)
  );
 }

 @Override
 public final
 String
 toString()  {
  // Builds the entry label type's name, then the system type or '*' for ANY, then ':*'; a type of
  // "task" gives that name followed by ":task:*".
  final
  StringBuilder
  ret = new StringBuilder(LabelType.ENTRY.getName());

  ret.append(':');
  if (this.systemType == null) {
   ret.append('*');
  } else {
   ret.append(this.systemType);
  }

  ret.append(':');
  ret.append('*');

  return(ret.toString());
 }

 @Override
 public final
 boolean
 equals(final Object other) {
  // Comparison ignores case, so "Task" and "TASK" are equal, and two null types are also equal,
  // making every null-type matcher equal to ANY.
  if ( ( other instanceof SystemTypeLabelNameMatcher )
         &&
       ( Strings.CI.equals(
          this.systemType,
          ((SystemTypeLabelNameMatcher)other).systemType
         )
       )
      ) {
   return(true);
  } else {
   return(false);
  }
 }

 @Override
 public final
 int
 hashCode() {
  // Lowercasing before hashing keeps hashCode consistent with the case-insensitive equals.
  return Objects.hash(StringUtils.lowerCase(this.systemType));
 }

 @Override
 protected final
 boolean
 matches(final LabelName label,final Project project) {
  // ANY accepts any label carrying a system type; the project argument plays no part in either
  // branch.
  if (this.systemType == null) {
   if (label.getSystemType() != null) {
    return(true);
   } else {
    return(false);
   }
  } else {
   // equalsIgnoreCase returns false for a null argument, so a label without a system type never
   // matches a specific-type matcher.
   if (this.systemType.equalsIgnoreCase(label.getSystemType())) {
    return(true);
   } else {
    return(false);
   }
  }
 }

 @Override
 public final
 void
 saveInstance(final GetPutProperty store) {
  // The ANY instance is saved as "system_tags", not "system", so reloading can tell the two apart.
  SimpleProperties.saveString(
   store,
   "type",
   /* instead of the just the well known type name, respect the
      effective type, including the wildcard semantics of the
      'ANY' specialization */
   this.getType()
  );

  SimpleProperties.saveString(
   store,
   PROP_NAME_SYSTEM_TYPE,
   this.systemType
  );
 }

 @Override
 public final
 void
 savePropertiesForField(final PutProperty fieldProps) {
  // Field properties carry only the system type, not the type name.
  SimpleProperties.saveString(
   fieldProps,
   PROP_NAME_SYSTEM_TYPE,
   this.systemType
  );
 }

 @Override
 public final
 String
 getFieldValue(final LabelName labelname) {
  // Each label is stored as its fqid; multiple values are joined with the ',' separator below.
  return(
   LabelNameUtil.labelName2fqid(labelname)
  );
 }

 @Override
 public
 char
 getFieldValueSeparator()
 {
  return(',');
 }

 @Override
 public final
 SequencedSet<? extends LabelName>
 parseLabelNames(
   final Context_ ctx,final String value,final Project contextProject)
 {
  // fqids are parsed in input order, labels of another type are dropped by matches, and the
  // LinkedHashSet keeps the first occurrence of each duplicate.
  final
  SequencedSet<? extends LabelName>
  ret = LabelNameUtil.fqids2labelNames(
    /* TODO: should determine system type from prefix and configure a
       system type label name matcher accordingly to check these against.  */
    ctx,value
   ).filter(
    // nb as way of preserving system type restrictions
    labelName -> matches(labelName,contextProject)
   ).collect(
     Collectors.toCollection(LinkedHashSet::new)
   );

  return(
   ret
  );
 }

 @Override
 protected final
 int
 getSpecificityBase() {
  return(
   80
  );
 }

 @Override
 public final
 Set<? extends LabelName_>
 getSearchTermLabelNames(final SearchFilterTerm term,final URLspec url) {
  // Each comma-, space- or semicolon-separated token of the search text is read as an entry id,
  // and each must be readable by the requesting user.
  final
  TractionSecurityManager_
  security = url.getUserContext().getSecurityManager();

  final
  Set<LabelName_>
  entryTags = new LinkedHashSet<>();

  for( String idSpec :
    StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(
      term.getSearchValueText())
  ) {
   // Empty tokens, such as the one between doubled separators, are skipped.
   if (idSpec.isEmpty()) {
    continue;
   }
   // The token is converted to a long with -1 passed as the fallback value, then looked up as an
   // entry id.
   final
   TractionId_
   id =
    Engine.atoms.getEntryId(
     NativeTypeConversion.stringToLong(
      idSpec, -1L)
    );
   // A single unreadable id empties the whole result rather than just leaving that id out.
   if (!security.checkReadQ(id,PermissionsTestModerationMode.PERMISSION)) {
    // found an unreadable tag? bail
    return( ImmutableSet.of() );
   }
   // Insertion order follows the search text, and repeated ids collapse to one entry.
   entryTags.add(((LabelName_)id.getLabelName()));
  }

  return( entryTags );
 }

} /* end of class SystemTypeLabelNameMatcher */

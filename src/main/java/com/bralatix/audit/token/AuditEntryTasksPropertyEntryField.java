/*
 * Entry field that summarises the findings or follow-ups reached from an entry. Four settings read
 * at construction decide: which entry is the subject (the entry itself, its process or its
 * standard); which kind of task is gathered (findings or follow-ups); whether only open, only
 * closed or all tasks are kept; and which summary is reported. The summary is whether any exist,
 * how many there are, which entry classes occur, or which completion states occur. getValues and
 * getSupportedDifferences gather tasks through getFollowUpEntries and reduce them with the same
 * builders. getFilterSearchTermValue parses filter text into the value type of the chosen summary.
 */
package com.bralatix.audit.token;

import com.google.common.collect.Iterables;
import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.SearchExpressionBuilder;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.tom.TomUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public final
class AuditEntryTasksPropertyEntryField extends EntryField {

   /**
    * Names the summary to report: "hasany", "count", "types" or "statuses". Any other text yields
    * empty values and plain string filters.
    */
   private static final String PROP_NAME_PROPERTY_NAME = "property_name";
   private static final String PROP_NAME_SUBJECT_TYPE = "subject";
   private static final String PROP_NAME_TARGET_TYPE = "target";
   private static final String PROP_NAME_STATUS = "status";

   /**
    * Selects the entry whose tasks are gathered. CURRENT is the default.
    */
   private enum SubjectType {
      CURRENT, PROCESS, STANDARD
   }
   /**
    * Only FINDING switches to findings. The default, FOLLOWUP, gathers follow-ups.
    */
   private enum TargetType {
      FINDING, FOLLOWUP
   }
   /**
    * EITHER, the default, adds no status filter to the query.
    */
   private enum CompletionStatus {
      OPEN, CLOSED, EITHER
   }

   private final SubjectType subjectType;
   private final TargetType targetType;
   private final String propertyName;
   private final CompletionStatus completionStatus;


   public
   AuditEntryTasksPropertyEntryField(Configuration config) {
      super(config);
      this.subjectType = SimpleProperties.loadEnum(config,
                                                   PROP_NAME_SUBJECT_TYPE,
                                                   SubjectType.class,
                                                   SubjectType.CURRENT);
      this.targetType = SimpleProperties.loadEnum(config,
                                                    PROP_NAME_TARGET_TYPE,
                                                    TargetType.class,
                                                    TargetType.FOLLOWUP);
      this.propertyName = config.getProperty(PROP_NAME_PROPERTY_NAME);
      this.completionStatus = SimpleProperties.loadEnum(config,
                                                        PROP_NAME_STATUS,
                                                        CompletionStatus.class,
                                                        CompletionStatus.EITHER);
   }


   @Override
   public final
   ValueSet<?> getValues(Entry subjectEntry) {
      return getValues(getFollowUpEntries(subjectEntry));
   }


   /**
    * Returns an empty iterator for entries that fail the required-type check. Otherwise it
    * resolves the subject, builds a clean journal request with the chosen status filter, and runs
    * the findings or follow-ups lookup against it.
    */
   private final
   EntryIterator getFollowUpEntries(Entry currentEntry) {
      if (!matchesRequiredType(currentEntry)) {
         return EntryIterator.EMPTY_ENTRY_ITERATOR;
      }

      final Context context = currentEntry.getContext();

      final Entry subjectEntry;
      switch (subjectType) {
         case PROCESS:
            subjectEntry = TomUtil.getProcess(currentEntry);
            break;
         case STANDARD:
            // The standard lookup gets its own clean request, separate from the one used below for
            // the task query.
            subjectEntry = AuditUtil.getStandardEntry(currentEntry, context.createCleanJournalRequest());
            break;
         // This branch covers CURRENT: the entry itself is the subject.
         default:
            subjectEntry = currentEntry;
      }

      final JournalRequest jrequest = context.createCleanJournalRequest();

      // EITHER matches neither case and leaves the request unfiltered, so both open and closed
      // tasks are returned.
      switch (completionStatus) {
         case OPEN:
            SdkServiceUtil.addConjunctionOrSetSearch(jrequest,
                                                     SearchExpressionBuilder.getIncompleteStatusFilterSearchExpression());
            break;
         case CLOSED:
            SdkServiceUtil.addConjunctionOrSetSearch(jrequest,
                                                     SearchExpressionBuilder.getCompleteStatusFilterSearchExpression());
            break;
      }

      final EntryIterator findings;
      // The variable holds either findings or follow-ups, depending on the target type.
      switch (targetType) {
         case FINDING:
            findings = AuditUtil.getFindings(subjectEntry, jrequest);
            break;
         default:
            findings = AuditUtil.getFollowUps(subjectEntry, jrequest);
            break;
      }

      return findings;
   }


   /**
    * Reduces the gathered tasks to the summary named by propertyName. For example, three open
    * follow-ups of two entry classes give hasany true, count 3, types holding two classes, and
    * statuses holding only false.
    */
   private final
   ValueSet<?> getValues(EntryIterator followUpEntries) {
      final ValueSet<?> vset;
      switch (propertyName) {
         case "hasany":
            vset = createDefaultValueSetForBoolean(followUpEntries.hasNext());
            break;
         case "count":
            vset = createDefaultValueSetForInteger(followUpEntries.size());
            break;
         case "types":
            vset = createValueSetForTypes(followUpEntries);
            break;
         case "statuses":
            vset = createValueSetForStatuses(followUpEntries);
            break;
         default:
            vset = emptyValues();
      }

      return vset;
   }


   /**
    * Each side runs its own fresh query through getFollowUpEntries and is reduced with the same
    * builder as getValues. The two entries are therefore compared on the same summary.
    */
   @Override
   protected
   ValueDifferences<?> getSupportedDifferences(Entry subject, Entry prevSubject) {
      final EntryIterator followUpEntriesA = getFollowUpEntries(subject);
      final EntryIterator followUpEntriesB = getFollowUpEntries(prevSubject);

      final ValueDifferences<?> vdiffs;
      switch (propertyName) {
         case "hasany":
            vdiffs = getDefaultSupportedDifferences(createDefaultValueSetForBoolean(followUpEntriesA.hasNext()),
                                                    createDefaultValueSetForBoolean(followUpEntriesB.hasNext()));
            break;
         case "count":
            vdiffs = getDefaultSupportedDifferences(createDefaultValueSetForInteger(followUpEntriesA.size()),
                                                    createDefaultValueSetForInteger(followUpEntriesB.size()));
            break;
         case "types":
            vdiffs = getDefaultSupportedDifferences(createValueSetForTypes(followUpEntriesA),
                                                    createValueSetForTypes(followUpEntriesB));
            break;
         case "statuses":
            vdiffs = getDefaultSupportedDifferences(createValueSetForStatuses(followUpEntriesA),
                                                    createValueSetForStatuses(followUpEntriesB));
            break;
         // An unknown property compares two empty sets.
         default:
            vdiffs = getDefaultSupportedDifferences(emptyValues(), emptyValues());
      }

      return vdiffs;
   }


   @Override
   public final
   SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
      final SearchValue<?> value;

      switch (propertyName) {
         case "hasany":
            // Text that does not parse as a boolean is treated as false.
            value = new BooleanValue(
                                     NativeTypeConversion.stringToBoolean(filterSearchTermValueText, false));
            break;
         case "count":
            // Integer.MIN_VALUE marks text that does not parse as an integer. Both that case and
            // negative numbers fall back to a plain string search. For example, "5" becomes an
            // IntegerValue of 5, while "-1" or "abc" stay as strings.
            final int count = NativeTypeConversion.stringToInt(filterSearchTermValueText, Integer.MIN_VALUE);
            if (count < 0) {
               value = createSimpleStringSearchValue(filterSearchTermValueText);
            }
            else {
               value = new IntegerValue(count);
            }
            break;
         case "types":
            // The text is looked up as an entry class name in the server's entry class factory.
            // Unknown names fall back to a plain string search.
            final EntryClass type =
               ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(filterSearchTermValueText);
            if (type == null) {
               value = createSimpleStringSearchValue(filterSearchTermValueText);
            }
            else {
               value = createDefaultEntryClassValue(type);
            }
            break;
         case "statuses":
            // The parsed boolean, false when unparseable, is wrapped as a completion state value,
            // matching the values built in createValueSetForStatuses.
            value =
               new TaskCompletionStatusBooleanValue(
                                                    NativeTypeConversion.stringToBoolean(filterSearchTermValueText,
                                                                                         false));
            break;
         default:
            value = createSimpleStringSearchValue(filterSearchTermValueText);
      }

      return value;
   }


   /**
    * Wraps an entry class so that filtering and linking go through its associated index entry
    * type. A class without one gets an empty filter value and no URL.
    */
   private final
   SearchValue<EntryClass> createDefaultEntryClassValue(final EntryClass type)
   {
      return new ConfiguredElementValue<EntryClass>(type) {

         @Override
         public final
         String getFilterValue() {
            IndexEntryType indexEntryType = value.getAssociatedIndexEntryType();
            if (indexEntryType == null) {
               return "";
            }
            else {
               return indexEntryType.getShortQueryTypeName();
            }
         }


         @Override
         public final
         String getNormalUrl(TractionUrlGenerator urlgen) {
            final IndexEntryType correspondingType = value.getAssociatedIndexEntryType();
            if (correspondingType == null) {
               return null;
            }
            return urlgen.indexType(correspondingType);
         }
      };
   }


   /**
    * Collects the distinct entry classes of the tasks. The set's URL links to all their index
    * entry types at once, or is null when none of the classes has an index entry type.
    */
   private final
   ValueSet<EntryClass> createValueSetForTypes(EntryIterator followUpEntries) {
      final Set<EntryClass> types =
         followUpEntries.stream()
                        .map(Entry::getEntryClass)
                        .collect(Collectors.toSet());

      return new SimplestValueSet<EntryClass>(
                                             Iterables.transform(types,
                                                                 entryClass -> createDefaultEntryClassValue(entryClass))) {

         @Override
         public final
         String getNormalUrl(TractionUrlGenerator urlgen) {
            final Set<IndexEntryType> types = new HashSet<>();

            for (Value<? extends EntryClass> ecls : get()) {
               final IndexEntryType type = ecls.getValue().getAssociatedIndexEntryType();
               if (type != null) {
                  types.add(type);
               }
            }

            if (types.isEmpty()) {
               return null;
            }

            return urlgen.indexTypes(types);
         }
      };
   }


   /**
    * Because the values are booleans from isComplete, the set holds at most two values: true for
    * complete tasks and false for incomplete ones.
    */
   private final
   ValueSet<Boolean> createValueSetForStatuses(EntryIterator followUpEntries) {
      final Set<Boolean> statuses =
         followUpEntries.stream()
                        .map(Entry::isComplete)
                        .collect(Collectors.toSet());

      return new SimplestValueSet<>(
                                    Iterables.transform(statuses,
                                                        status -> new TaskCompletionStatusBooleanValue(status)));
   }

}

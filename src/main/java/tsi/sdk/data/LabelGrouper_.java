package tsi.sdk.data;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.function.Function;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;
import tsi.sdk.data.entry.EntryFormUtil;

public final class LabelGrouper_ extends AbstractGrouper<LabelName, LabelNameBucket> implements LabelGrouper {

   /**
    * Copies the bucket list into a mutable list and adds the hidden catch-all-system and catch-all-other buckets, in
    * that order, if not already present in the list.
    */
   @VisibleForTesting
   static final List<LabelNameBucket> getEffectiveBucketList(List<? extends LabelNameBucket> buckets) {
      // Copying leaves the caller's list untouched and gives a mutable list, which the add and
      // sort calls below need.
      List<LabelNameBucket> useBuckets = new ArrayList<>(buckets);
      // Catch-all buckets are told apart by isSystem, so each flag records one of the two kinds of
      // catch-all.
      boolean any = false;
      boolean anySystem = false;
      for (LabelNameBucket bucket : useBuckets) {
         if (bucket.isCatchAll()) {
            if (bucket.isSystem()) {
               anySystem = true;
            } else {
               any = true;
            }
         }
      }
      if (!anySystem) {
         useBuckets.add(ConfigurationManager.getDataFactory().getSystemCatchAllLabelNameBucket());
      }
      if (!any) {
         useBuckets.add(ConfigurationManager.getDataFactory().getCatchAllLabelNameBucket());
      }
      // A null comparator means natural ordering, so the appended catch-alls end up wherever
      // LabelNameBucket's compareTo places them, not simply at the end.
      useBuckets.sort(null);
      return useBuckets;
   }

   public LabelGrouper_(Context_ ctx, List<? extends LabelNameBucket> buckets, Project contextProject) {
      super(ctx, getEffectiveBucketList(buckets), contextProject);
   }

   @Override
   protected final void propertiesToString(StringBuilder ret) {
      // Appends ",::*" when there is no context project and ",::" plus the project name otherwise,
      // for example ",::Sales" for a project named Sales.
      ret.append(',');
      if (contextProject == null) {
         ret.append("::*");
      } else {
         ret.append("::");
         ret.append(contextProject.getName());
      }
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // ADDITION

   @Override
   public void addLabels(Collection<? extends LabelName> labelNames, GetPutProperty values, Function<LabelNameBucket,
         String> bucketToFieldNamespace) {
      if (buckets.isEmpty()) {
         return;
      }
      // Each bucket's names are saved into the namespace chosen by bucketToFieldNamespace, the
      // same mapping getLabelsFromValues must use to read them back.
      for (Map.Entry<LabelNameBucket, ? extends Collection<LabelName>> entry : separate(labelNames).entrySet()) {
         LabelNameBucket bucket = entry.getKey();
         bucket.saveToFormField(ctx, entry.getValue(), values.getNamespace(bucketToFieldNamespace.apply(bucket)));
      }
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // OPERATIONS/SEPARATION

   /**
    * Separates the labels into a map of lists keyed by bucket, in bucket order.
    */
   @Override
   public Map<LabelNameBucket, ? extends Collection<Label>> separateLabels(Iterable<? extends Label> labels) {
      // Every bucket is put into the map first, so buckets with no names still appear as empty
      // lists, in bucket order; a label that matches no bucket is dropped.
      Map<LabelNameBucket, Collection<Label>> ret = new LinkedHashMap<>();
      for (LabelNameBucket g : buckets) {
         ret.put(g, new ArrayList<>());
      }
      for (Label label : labels) {
         LabelNameBucket g = getMatchingBucket(label.getLabelName());
         if (g != null) {
            ret.get(g).add(label);
         }
      }
      return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final Map<LabelNameBucket, ? extends Collection<LabelName>> separateLabelNames(Iterable<? extends LabelName> labelNames) {
      // Works the same way as separateLabels, but on bare label names.
      Map<LabelNameBucket, Collection<LabelName>> ret = new LinkedHashMap<>();
      for (LabelNameBucket g : buckets) {
         ret.put(g, new ArrayList<>());
      }
      for (LabelName labelName : labelNames) {
         LabelNameBucket g = getMatchingBucket(labelName);
         if (g != null) {
            ret.get(g).add(labelName);
         }
      }
      return ret;
   }

   /**
    * Fills the two lists with a one-way difference each, keeping iteration order: start [a, b] and
    * new [b, c] give removes [a] and adds [c].
    */
   private final void computeReclassify(Collection<LabelName> startLabels, Collection<LabelName> newLabels,
         Collection<LabelName> removes, Collection<LabelName> adds) {
      collectLabelsUniqueToFirstList(startLabels, newLabels, removes);
      collectLabelsUniqueToFirstList(newLabels, startLabels, adds);
   }

   private final void collectLabelsUniqueToFirstList(Collection<LabelName> list, Collection<LabelName> other,
         Collection<LabelName> store) {
      list.stream().filter(labelName -> !other.contains(labelName)).forEachOrdered(store::add);
   }

   @Override
   public final void computeReclassify(Collection<LabelName> startLabels, GetProperty values,
         Function<LabelNameBucket, String> bucketToFieldNamespace, Collection<LabelName> removes,
         Collection<LabelName> adds) {
      // The new names come from the form values, with startLabels as the fallback for fields that
      // were not submitted, so a bucket missing from the form causes no removals.
      computeReclassify(startLabels,
            getLabelsFromValues(values, bucketToFieldNamespace, startLabels), removes, adds);
   }

   @Override
   public final SequencedSet<LabelName> getLabelsFromValues(GetProperty values, Function<LabelNameBucket,
         String> bucketToFieldName, Collection<LabelName> existingFromEntry) {
      // NOTE: for each bucket field present in the collection separate the
      //  tokens into individual labels and add
      LinkedHashSet<LabelName> ret = new LinkedHashSet<>();
      // The entry's existing names, grouped by bucket, supply the fallback for buckets absent from
      // the form.
      Map<LabelNameBucket, ? extends Collection<LabelName>> existing = separate(existingFromEntry);
      for (LabelNameBucket bucket : buckets) {
         GetProperty bucketSpace = values.getNamespace(bucketToFieldName.apply(bucket));
         // A bucket's field counts as submitted if its namespace has a value under the null key
         // (where saveToFormField writes) or any other property; the LinkedHashSet drops
         // duplicates across buckets and keeps the first insertion, in bucket order.
         if (bucketSpace.hasProperty(null) || !bucketSpace.isEmpty()) {
            ret.addAll(bucket.loadFromFormField(ctx, bucketSpace, contextProject));
         } else {
            CollectionsUtil.copy(existing.get(bucket), ret);
         }
      }
      return ret;
   }

   @Override
   public final SequencedSet<LabelName> getLabelsFromEntry(Entry entry, DataSource source) {
      LinkedHashSet<LabelName> labelNames = new LinkedHashSet<>();
      addMatchingLabels(entry, source, labelNames);
      return labelNames;
   }

   /**
    * Returns a set containing the matching labels of each entry in the iterator, including todo and done labels if
    * the source has a todo field.
    */
   @Override
   public final SequencedSet<LabelName> getLabelsFromEntries(EntryIterator entries, DataSource source) {
      LinkedHashSet<LabelName> labelNames = new LinkedHashSet<>();
      while (entries.hasNext()) {
         addMatchingLabels(entries.next(), source, labelNames);
      }
      return labelNames;
   }

   public final Project getContextProject() {
      return contextProject;
   }

   private final void addMatchingLabels(Entry entry, DataSource source, Collection<LabelName> labelNames) {
      addMatchingLabels(entry.getTitleItem().getLabels(), labelNames, EntryFormUtil.getTodoFieldName(source) != null);
   }

   /**
    * Adds the labels that match a bucket to the collection. If there is a todo key, all labels that are either todo
    * or done labels are added as well.
    */
   private void addMatchingLabels(LabelSet labels, Collection<LabelName> labelNames, boolean hasTodoKey) {
      LabelIterator all = labels.getAll(LabelSet.StandardSortOrder.NONE);
      while (all.hasNext()) {
         LabelName label = all.next().getLabelName();
         if (getMatchingBucket(label) != null
               || (hasTodoKey && EntryFormUtil.isTodoOrDone(label))) {
            labelNames.add(label);
         }
      }
   }

}

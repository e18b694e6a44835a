/*
 * Provides the shared behaviour of an entry set on top of the subclass's getAllEntries, lazily
 * deriving from it the set of entry ids, the set of projects and a sorted list of label names. The
 * id and project caches are filled together in one pass and the label cache in a separate pass;
 * onEntriesChanged clears all three so the next request recomputes them. Lookups such as contains,
 * getOnlyProject, getProjects and the default URL read these caches, while isEmpty and
 * containsInline walk the entries directly.
 */
package com.bralatix.sdk;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.CollectionProjectIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.iter.ProjectIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractEntrySet implements EntrySet {

   private final CJournalRequest jrequest;

   // recursively searches the comments and their nested comment threads
   protected static boolean containsComment(TractionId id,
         EntryIterator comments) {

      while (comments.hasNext()) {
         Entry comment = comments.next();
         if (comment.getTractionId().equals(id)) {
            return true;
         }

         if (containsComment(id, comment.getCommentThread().getComments())) {
            return true;
         }

      }
      return false;
   }

   // computed on first request
   private Set<Project> projects = null;

   // computed on first request
   private List<LabelName> labelNames = null;

   // computed on first request
   private Set<TractionId> entryIds = null;

   public AbstractEntrySet(CJournalRequest jrequest) {
      this.jrequest = jrequest;
   }

   @Override
   public CJournalRequest getJournalRequest() {
      return jrequest;
   }

   @Override
   public LabelNameIterator getLabelNames() {
      return new CollectionLabelNameIterator(labelNames());
   }

   @Override
   public LabelNameIterator getLabelNames(Project project) {
      // A null project means no filtering, the same as the no-argument form.
      if (project == null) {
         return getLabelNames();
      }

      // The filter runs over the cached, already sorted list, so the result keeps the natural
      // order of the label names.
      return new CollectionLabelNameIterator(
            () -> labelNames().stream()
               .filter(project.getLabelNameProjectFilter())
               .iterator()
      );
   }

   @Override
   public ProjectIterator getProjects() {
      return new CollectionProjectIterator(projects());
   }

   @Override
   public Project getOnlyProject() {
      Set<Project> projs = projects();
      // Null both when the set is empty and when it spans two or more projects.
      return (projs.size() == 1) ? projs.iterator().next() : null;
   }

   @Override
   public EntryIterator getEntries(Project project) {
      if (project == null) {
         return getAllEntries();
      }

      SearchExpression search;
      try {
         search = project.getSearchExpression(getContext());
      } catch (AuthenticationException e) {
         return getEmptyEntryIterator();
      }

      return getEntries(search);
   }

   @Override
   public boolean contains(TractionId id) {
      return entryIds().contains(id);
   }

   @SuppressWarnings("resource")
   @Override
   public boolean containsInline(TractionId id) {
      // Compares against id.removeItem() rather than id, and only the comment threads of each
      // entry are searched, never the top-level entries themselves.
      id = id.removeItem();

      EntryIterator entries = getAllEntries();
      while (entries.hasNext()) {
         boolean found = containsComment(id,
               entries.next().getCommentThread().getComments());
         if (found) {
            return true;
         }

      }
      return false;
   }

   @SuppressWarnings("resource")
   @Override
   public boolean isEmpty() {
      // Only asks whether a first entry exists, so it does not fill the id or project caches.
      return getAllEntries().hasNext() ? false : true;
   }

   @Override
   public String getUrl(TractionUrlGenerator urlgen) {
      // A null custom URL falls through to a URL built from the cached id set, which runs
      // compileIdsAndProjects on first use.
      String customUrl = getCustomUrl(urlgen);
      if (customUrl != null) {
         return customUrl;
      }

      // generate a URL just for the entries in this set
      return urlgen.entries(entryIds());
   }

   @Override
   public String getEntriesType() {
      String customEntriesType = getCustomEntriesType();
      if (customEntriesType != null) {
         return customEntriesType;
      }

      // Used whenever the subclass supplies no custom type.
      return "multi";

   }

   /**
    * Override this to provide any journal-specific Urls which would be
    * more user friendly than the url we would otherwise generate
    * ourselves from the set of traction ids
    */
   protected abstract String getCustomUrl(TractionUrlGenerator urlgen);

   protected abstract String getCustomEntriesType();

   protected final Set<TractionId> entryIds() {
      if (entryIds == null) {
         compileIdsAndProjects();
      }
      return entryIds;
   }

   protected final Set<Project> projects() {
      if (projects == null) {
         compileIdsAndProjects();
      }

      return projects;
   }

   protected final List<LabelName> labelNames() {
      if (labelNames == null) {
         compileLabelNames();
      }
      return labelNames;
   }

   /**
    * ImmutableSet builders drop duplicates and keep first-seen order, so five entries in two
    * projects give five ids and two projects. Both fields are assigned at the end, so entryIds()
    * and projects() each see a complete pair.
    */
   protected final void compileIdsAndProjects() {
      ImmutableSet.Builder<TractionId> entryIdsBuilder = ImmutableSet.builder();
      ImmutableSet.Builder<Project> projectsBuilder = ImmutableSet.builder();

      EntryIterator entries = getAllEntries();
      while (entries.hasNext()) {
         TractionId id = entries.next().getTractionId();
         entryIdsBuilder.add(id);
         projectsBuilder.add(id.getProject());
      }

      entryIds = entryIdsBuilder.build();
      projects = projectsBuilder.build();
   }

   protected final void compileLabelNames() {

      Set<LabelName> labelNamesRaw = new LinkedHashSet<>();

      EntryIterator entries = getAllEntries();
      while (entries.hasNext()) {
         // Only normal labels are gathered; the LinkedHashSet drops a label name repeated across
         // entries.
         LabelIterator curlabels = entries.next().getAllLabels().getNormal();
         while (curlabels.hasNext()) {
            LabelName curlabel = curlabels.next().getLabelName();
            labelNamesRaw.add(curlabel);
         }
      }

      // sort by the natural order of the label names
      List<LabelName> sorted = new ArrayList<>(labelNamesRaw);
      // Example: names c, a, c across entries become the list [a, c].
      Collections.sort(sorted);

      labelNames = ImmutableList.<LabelName>copyOf(sorted);
   }

   /**
    * Subclasses call this after their entries change; the caches are rebuilt lazily on the next
    * access.
    */
   protected final void onEntriesChanged() {
      projects = null;
      labelNames = null;
      entryIds = null;
   }

   protected final EntryIterator getEmptyEntryIterator() {
      return EntryIterator.EmptyEntryIterator
            .withSortOrder(getJournalRequest().getSortOrder());
   }

}

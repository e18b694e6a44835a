package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.LabelNameFilter;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;

/**
 * Returns a {@code BooleanTag} which is {@code true} if the current entry's 
 * reclassification summary shows that the entry was reclassified with at least
 * one label name changed (possibly to a label with the 
 * &quot;same&quot; name but from a different project). Otherwise, or if there
 * was no current entry with reclassification data available, returns 
 * {@code false}.
 * 
 * <p>The optional <code>filter</code> attribute which specifies 
 * a {@link LabelNameFilter} <b>name</b>. 
 * If specified:
 * <ol>
 * <li>the changed from/changed to lists are filtered to 
 * those label names matching the filter</li>
 * <li>if no label names matched the filter, the tag 
 * evaluates to {@code false}</li>
 * </ol>
 * 
 * <p>The optional <code>regex</code> attribute specifies a regular expression,
 * which operates much the same as the named filters mentioned above (using
 * <code>filter</code>).
 * 
 * <p>If {@code #filter} is specified (explicitly) it is always used, and
 * {@code #regex} is ignored.
 */
public class EntryReclassificationChanged extends BooleanTag {
   
   
   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean isTrue(Scope scope) {
      Entry entry = scope.getCurrentEntry();
      if (entry == null) {
         logMissingObjectWarning(scope, Entry.class);
         return false;
      }
      
      ReclassificationSummary summary = entry.getReclassificationSummary();
      if (summary == null) {
         Debug.sdl.println("No ReclassificationSummary available for ", entry);
         return false;
      }

      // nothing changed? bail..
      if (!summary.hasChanged()) {
         return false;
      }
      
      // fetch the changedFrom and changedTo values
      Collection<? extends LabelName> changedfrom = summary.getChangedFrom();
      Collection<? extends LabelName> changedto = summary.getChangedTo();
      
      // possibly filter them
      LabelNameFilter lnf = getFilter(scope);
      // A null filter means no filtering, so both lists are used as the summary returned them.
      if (lnf != null) {
         changedfrom = lnf.filter(changedfrom);
         changedto = lnf.filter(changedto);
      }

      // if both are empty, no changes.
      if (CollectionsUtil.isNullOrEmpty(changedfrom) && CollectionsUtil.isNullOrEmpty(changedto)) {
         return false;
      }
      
      // if we get here we have something.
      return true;
   }
   
   
   /**
    * Returns a possibly-{@code null} {@link LabelNameFilter} as determined by 
    * interpreting the {@code filter} and {@code regex} attributes.
    * If {@code filter} is specified it is returned and {@code regex}
    * is never examined. Otherwise, if {@code regex} is specified a filter that
    * matches label name short names using the specified regex value is
    * returned, or {@code null} if neither is specified. 
    * @param scope
    * @return
    */
   protected LabelNameFilter getFilter(Scope scope) {
      // check named
      String filter = getAttributeValue("filter", scope);
      // A named filter wins outright: once filter is present, regex is never read, even when the
      // name resolves to no filter.
      if (filter != null) {
         return LabelNameFilter.getFilterByName(filter);
      }

      // look for regex
      String regex = getAttributeValue("regex", scope);
      // The regex is matched against label name short names.
      if (regex != null) {
         return LabelNameFilter.getFilterWithRegex(regex);
      }
      
      // missing (or blank?) filter... assume all.
      return null;
   }
   

   
}

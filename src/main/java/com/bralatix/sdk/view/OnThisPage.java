package com.bralatix.sdk.view;

import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;

import java.util.Comparator;

/**
 * A set of "on this page" entries, each keyed by a label name and holding
 * links to the corresponding entries.
 */
public interface OnThisPage
{
   default public Iterable<OnThisPageEntry> getAll()
   {
      // A null comparator asks for the implementation's default order.
      return this.getAll(null);
   }
   public Iterable<OnThisPageEntry> getAll(final Comparator<? super OnThisPageEntry> comparator);
   
   public OnThisPageEntry getOrCreate(final LabelName labelname);
   
   default public void add(final Label label)
   {
      // The label is filed under its label name, and the entry is created on first use.
      this.getOrCreate(label.getLabelName()).addEntry(label.getItem().getTractionId());
   }
}

/*
 * Gathers the entry IDs filed under one label for an on-this-page listing, keeping them in
 * insertion order with no duplicates. The display name, description and ID all come from the
 * label, and the URL comes from the passed URL generator. Equality and hashing use only the label,
 * so two entries with the same label but different IDs are equal.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.SDL;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.SequencedSet;

@SDL(tag="onthispageentry")
public class OnThisPageEntry {
  private final LabelName labelName;
  private final LinkedHashSet<TractionId> ids = new LinkedHashSet<TractionId>();
  
  public OnThisPageEntry(LabelName labelName) {
    this.labelName = labelName;
  }
  
  @SDL(ignore=true)
  @Override
  public final String toString() {
    return "OnThisPageEntry for " + labelName + "[" + getCount() + "]";
  }
  
  @SDL(ignore=true)
  @Override
  public final boolean equals(Object obj) {
    if(obj instanceof OnThisPageEntry) {
      return labelName.equals(((OnThisPageEntry)obj).labelName);
    }
    return false;
  }
  
  @SDL(ignore=true)
  @Override
  public final int hashCode() {
    return Objects.hash(labelName);
  }
  
  public final SequencedSet<? extends TractionId> getEntries() { 
    // Callers get a read-only view that reflects later addEntry calls, in insertion order.
    return Collections.unmodifiableSequencedSet(ids);
  }
  
  @SDL(ignore=true)
  public final boolean addEntry(TractionId id) {
    Objects.requireNonNull(id, "ID");
    // The set holds the ID as returned by removeItem, so two IDs that reduce to the same value are
    // stored once and the later add returns false.
    id = id.removeItem(); // Remove item ID if present
    return ids.add(id);
  }
  
  public final String getLabelDisplayName(CJournalRequest jrequest) {
    return labelName.getDisplayName(jrequest);
  }

  public final String getDescription(CJournalRequest jrequest) {
    return labelName.getDescription(jrequest);
  }

  public final String getUrl(TractionUrlGenerator urlgen) {
    return urlgen.onThisPage(this);
  }

  public final int getCount() {
    return ids.size();
  }

  public final String getId() {
    return NativeTypeConversion.longToString(labelName.getId());
  }
}

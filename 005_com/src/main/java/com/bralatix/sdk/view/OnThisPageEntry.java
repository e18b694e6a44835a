package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.SDL;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Simple value object grouping the entries that carry a given label, for an "on this page" listing.
 */
@SDL(tag="onthispageentry")
public class OnThisPageEntry {

    /**
     * Identity of the entry; equals and hashCode compare only this label, so two entries for the
     * same label are equal whatever ids they hold.
     */
    private final LabelName labelName;
    /**
     * Insertion-ordered and duplicate-free, so getEntries returns ids in the order they were first
     * added.
     */
    private final Set<TractionId> ids = new LinkedHashSet<TractionId>();

    public OnThisPageEntry(LabelName labelName){
        this.labelName = labelName;
    }

    @Override
    @SDL(ignore=true)
    public final String toString(){
      return "OnThisPageEntry for " + this.labelName + "[" + getCount() + "]";
    }

    @Override
    @SDL(ignore=true)
    public final boolean equals(Object o){
      if(o instanceof OnThisPageEntry){
        return this.labelName.equals(((OnThisPageEntry)o).labelName);
      }
      return false;
    }

    @Override
    @SDL(ignore=true)
    public final int hashCode(){
      return Objects.hash(this.labelName);
    }

    /**
     * Returns a fresh copy each call; changing the list does not change this entry.
     */
    public final List<TractionId> getEntries(){
      return new ArrayList<>(ids);
    }

    @SDL(ignore=true)
    public final boolean addEntry(TractionId id){
        // Strip the item - don't care about that.
        id = id.removeItem();
        // Compares the stripped id, so two ids that differ only by item count once.
        if(!ids.contains(id)){
            ids.add(id);
            return true;
        }
        return false;
    }

    public final String getLabelDisplayName(CJournalRequest jrequest){
      return labelName.getDisplayName(jrequest);
    }

    public final String getDescription(CJournalRequest jrequest){
      return labelName.getDescription(jrequest);
    }

    /**
     * Create a URL from this ToC entry.
     *
     * @param urlgen the generator to use
     * @return the URL representing this ToC entry
     */
    public final String getUrl(TractionUrlGenerator urlgen){
      return urlgen.onThisPage(this);
    }

    public final int getCount(){
      return ids.size();
    }

    public final String getId(){
        return NativeTypeConversion.longToString(labelName.getId());
    }
}

package com.bralatix.sdk.view;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.HashSet;
import java.util.Set;

public class EntryFormat {

    /**
     * Retrieves the set of display options to associate with the supplied item
     * and journal request. These options are meant to indicate broad,
     * fundamental display (ex: "Show this item" vs "Do not show this item").
     * 
     * @param jrequest
     *          the journal request
     * @param item
     *          the item
     * @return the list of display options towards the result
     */
    public Set<? extends Item.DisplayOption> getItemDisplayOptions(
        CJournalRequest jrequest, Item item) {
      final Set<? extends Item.DisplayOption> ret;
      
      final char volume = jrequest.getVolume();
      // Volumes f, n, s and c show every item, and d and t show only titles. Any other volume
      // shows an item only if it is a title, a lead, has a label or has comments. Otherwise the
      // result is an empty set.
      switch(volume) {
      case 'f': 
      case 'n': 
      case 's':
      case 'c':
        ret = ImmutableSet.of(Item.StandardDisplayOption.SHOW);
        break;
      case 'd':
      case 't':
        // note this shows only titles (tagged as titles)
        ret = item.isTitle() ? 
            ImmutableSet.of(Item.StandardDisplayOption.SHOW) :
              ImmutableSet.of();
        break;
      default:
        if(item.isTitle() ||
            item.isLead() ||
            item.hasLabel() ||
            item.hasComments()) {
          ret = ImmutableSet.of(Item.StandardDisplayOption.SHOW);
        }
        else {
          ret = ImmutableSet.of();
        }
      }
        
      return ret;
    }
    
    /**
     * Retrieves the set of normal (non-found) display options to associate with
     * the supplied item and journal request. These options are meant to
     * indicate broad, fundamental display for non-found items (ex: "Show this
     * item" vs "Do not show this item").
     * 
     * @param jrequest
     *          the journal request
     * @param item
     *          the item
     * @return the list of display options towards the result
     */
    public Set<? extends Item.DisplayOption> getItemDisplayOptionsNormal(
        CJournalRequest jrequest, Item item) {
      return getItemDisplayOptions(jrequest, item);
    }
    
    /**
     * Retrieves the set of found (search) display options to associate with
     * the supplied item and journal request. These options are meant to
     * indicate broad, fundamental display for found results (ex: "Show this
     * item" vs "Do not show this item").
     * 
     * @param jrequest
     *          the journal request
     * @param item
     *          the item
     * @return the list of display options towards the result
     */
    public Set<? extends Item.DisplayOption> getItemDisplayOptionsSearch(
        CJournalRequest jrequest, Item item) {
      final boolean searchHit = item.isSearchHit();
      final boolean isTitle = item.isTitle();
      
      final Set<Item.DisplayOption> ret;
      {
        // A modifiable HashSet copy
        ret = new HashSet<Item.DisplayOption>(getItemDisplayOptions(jrequest, item));
        
        if(searchHit || isTitle) {
          ret.add(Item.StandardDisplayOption.SHOW);
        }
        
        // Search hits get HIGHLIGHT. Non-hit titles have HIGHLIGHT removed. Other non-hits in
        // volumes y, f and s lose SHOW even if the normal rules granted it.
        if(ret.contains(Item.StandardDisplayOption.SHOW)) {
          if(searchHit) {
            ret.add(Item.StandardDisplayOption.HIGHLIGHT);
          }
          else if(item.isTitle()) {
            // Titles that are not search hits are shown without highlight
            ret.remove(Item.StandardDisplayOption.HIGHLIGHT);
          }
          else {
            final char volume = jrequest.getVolume();
            if(volume == 'y' || volume == 'f' || volume == 's') {
              // For these volumes, non-hit items drop SHOW so the renderer
              // falls back to its default display
              ret.remove(Item.StandardDisplayOption.SHOW);
            }
          }
        }
      }
      
      return ret;
    }

    public boolean includeMailHeaders(CJournalRequest jreq, Entry entry) {
        return false;
    }

    public boolean includeEntryBlocks(CJournalRequest jreq, Entry entry) {
        return false;
    }

    /**
     * This is a cached tri-state: 0 means not yet loaded, 1 means include and -1 means exclude. It
     * is computed once per instance from the first request's skin and reused for all later
     * requests. It is not synchronized, so concurrent first calls may each load the value.
     */
    private int submittedBy_ = 0;
    public boolean includeSubmittedBy(CJournalRequest jreq, Entry entry) {
        if (submittedBy_ == 0) {
            try {
                boolean include = SimpleProperties.loadBoolean(
                        jreq.getContext().getViewAssembly().getSkin().getConfiguration(),
                        "entryformat_include_submitted_by",
                        true);
                submittedBy_ = include ? 1 : -1;
            } catch (Exception ex) {
                submittedBy_ = 1;
            }
        }
        return (submittedBy_ == 1);
    }
    
    /**
     * Allows view assemblies to control the way metadata properties are
     * displayed (if at all).
     * 
     * @return the metadata display volume, never {@code null}
     */
    public Entry.MetadataDisplayVolume
        getMetadataDisplayVolume() {
      return Entry.MetadataDisplayVolume.DEFAULT;
    }

}

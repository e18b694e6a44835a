/*
 * Collects the entries referenced by the current scope entry and lets a later grouping step sort
 * them by reference type. getTractionIds reads the direction and reference types from attributes,
 * optionally keeps only significant types, and returns the referenced entries' ids with the item
 * part removed. While collecting, it fills a ReferencesByTypeMap with one reference per referenced
 * entry and a count per type and direction, and stores that map as a scope variable.
 * getGroupedEntryIterator later takes the map out of the scope and clears it. The by-type grouping
 * can only apply if getTractionIds ran first on the same scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceGrid;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GroupedEntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryGrouper;
import com.bralatix.sdk.view.EntryGrouperProvider;
import com.bralatix.sdk.view.ReferenceTypeEntryGrouper;

import java.util.ArrayList;
import java.util.HashMap;

public class ReferencesByTypeEntries extends Entries {
	public ReferencesByTypeEntries(Configuration config)
	{
		super(config);
	}

  
  // Scope variable:
  private static final String VAR_CURRENT_REFBYTYPEMAP = "current.ReferencesByTypeMap";

  @Override
  public String getType(Scope scope) {
    return "multi";
  }

  @Override
  public TractionId[] getTractionIds(Scope scope) {
    Entry currentEntry = scope.getCurrentEntry();
    if(currentEntry == null) {
      // No map is stored on this path, so grouping falls back to the superclass unless a map is
      // already sitting in the scope.
      Debug.sdl.println("RefererencesByTypeEntries: no entry in scope here.");
      return new TractionId[0];
    }
    TractionId currentEntryId = currentEntry.getTractionId();
    int direction = References.getDirectionFromAttribute(this, scope);
    ReferenceGrid grid = currentEntry.getReferences().getReferenceGrid();
    ReferenceType[] types = ReferencesByType.getReferenceTypes(this, scope, currentEntryId, grid);
    // A missing "significant" attribute counts as false, so every type returned by
    // getReferenceTypes is used.
    boolean significantOnly = NativeTypeConversion.stringToBoolean(getAttributeValue("significant", scope), false);
    ArrayList<TractionId> refIds = new ArrayList<TractionId>();
    ReferencesByTypeMap data = new ReferencesByTypeMap(currentEntry); // pass to Grouper with only the dissassociated references
    for(ReferenceType type : types) {
      if(!significantOnly || ReferencesByType.isSignificant(type)) {
        ReferenceIterator typedRefs = grid.getReferences(type, direction);
        while(typedRefs.hasNext()) {
          Reference reference = typedRefs.nextReference();
          // An entry referenced under two types appears twice in refIds, but the map keeps only
          // the reference added last for that id.
          data.addReference(reference);
          refIds.add(getReferenceId(reference));
        }
      }
    }
    // The map is handed to getGroupedEntryIterator through the scope, since the two methods share
    // no other state.
    scope.setVariable(VAR_CURRENT_REFBYTYPEMAP, data);
    Debug.sdltag.println("ReferencesByTypeEntries got ref'd entries: ", refIds);
    return refIds.toArray(new TractionId[refIds.size()]);
  }
  
  /**
   * Both the returned ids and the map keys use this stripped id, so getReference can look up an
   * entry by the string form of its own id.
   */
  private static final TractionId getReferenceId(Reference reference) {
    return reference.getTractionId().removeItem(); // Strip the item part, leaving the referenced entry's id
  }

  @Override
  protected GroupedEntryIterator getGroupedEntryIterator(EntryIterator entries, Scope scope, Scope localScope, JournalRequest localjreq, int max)
  {
	  // This consumes the map, so a second grouping call on the same scope finds null and uses the
	  // superclass path.
	  ReferencesByTypeMap data = getDataFromScopeAndClear(scope, localScope);
	  // The by-type grouping is used only when getSort is negative and a map was found; otherwise
	  // the standard grouping applies.
	  if (getSort(scope) < 0 && data != null) {
		  return GroupedEntryIterator.getInitializedIterator(this, localjreq, entries,
		          getStandardGroupOptions(scope, max),
		          new ByReferenceTypeGrouping(data));
	  } else {
		  return super.getGroupedEntryIterator(entries, scope, localScope, localjreq, max);
	  }
  }
  
  /**
   * Reads the map from scope only, then sets the variable to null in both scopes so the map cannot
   * be reused on a later pass.
   */
  private static final ReferencesByTypeMap getDataFromScopeAndClear(Scope scope, Scope localScope) {
    ReferencesByTypeMap fromScope = (ReferencesByTypeMap)scope.getVariable(VAR_CURRENT_REFBYTYPEMAP);
    if(fromScope != null) {
      scope.setVariable(VAR_CURRENT_REFBYTYPEMAP, null);
      localScope.setVariable(VAR_CURRENT_REFBYTYPEMAP, null);
    }
    return fromScope;
  }

  /**
   * Each call to get builds a new ReferenceTypeEntryGrouper, and every one of them shares the same
   * map.
   */
  public static final class ByReferenceTypeGrouping implements EntryGrouperProvider {
    private final ReferencesByTypeMap data;
    public ByReferenceTypeGrouping(ReferencesByTypeMap data) {
      this.data = data;
    }
    @Override
    public final EntryGrouper get(CJournalRequest jrequest, EntryIterator entries) {
      EntryGrouper grouper = new ReferenceTypeEntryGrouper(data);
      return grouper;
    }
  }

  /**
   * The <ReferencesByTypeEntries/> tag produces an instance of this class and sets it as a Scope
   * variable for subsequent sdl:var expansion, allowing the user to see how many references it found per type.
   */
  public static final class ReferencesByTypeMap {
    public final Entry focusEntry;
    /**
     * Keyed by the referenced entry's id with the item part stripped; a later reference for the
     * same id replaces the earlier one.
     */
    public final HashMap<String, Reference> entryId2ref;
    /**
     * Keyed by the strings from getRefCountKey, with one count per type and direction.
     */
    public final HashMap<String, Integer> refTypeDir2count;
    public ReferencesByTypeMap(Entry focusEntry) {
      this.focusEntry = focusEntry;
      entryId2ref = new HashMap<String, Reference>();
      refTypeDir2count = new HashMap<String, Integer>();
    }
    public void addReference(Reference reference) {
      entryId2ref.put(getReferenceId(reference).toString(),reference);
      incrementCountForTypeAndDirection(reference.getType(), reference.getDirection());
    }
    private final void incrementCountForTypeAndDirection(ReferenceType type, int direction) {
      String countKey = getRefCountKey(type,direction);
      Integer count = refTypeDir2count.get(countKey);
      // The first reference for a key starts its count at 1, and each later one adds 1.
      if(count == null) {
        refTypeDir2count.put(countKey, 1);
      } else {
        refTypeDir2count.put(countKey, count.intValue()+1);
      }
    }
    public final Reference getReference(Entry entry) {
      return entryId2ref.get(entry.getTractionId().toString());
    }
    public final int getCount(ReferenceType type, int direction) {
      // Looks up the count with the same key that incrementCountForTypeAndDirection used when
      // counting.
      return refTypeDir2count.get(getRefCountKey(type, direction)).intValue();
    }
    public final Entry getFocusEntry() {
      return focusEntry;
    }
    /**
     * For direction 1 and a passive name P the key is "P-incoming"; any other direction uses the
     * active name, e.g. "A-outgoing".
     */
    private static final String getRefCountKey(ReferenceType type, int direction) {
      // direction 1 counts as incoming
      return (direction == 1) ?
              type.getPassiveName() + "-incoming" :
              type.getActiveName() + "-outgoing";
    }
  }
}

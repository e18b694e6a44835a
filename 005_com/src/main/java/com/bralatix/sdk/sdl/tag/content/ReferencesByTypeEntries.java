/*
 * Builds a multi-entry query from the current entry's references and lets its results be grouped
 * by reference type. getTractionIds walks the reference grid for the types picked by
 * ReferencesByType.getReferenceTypes, in the direction given by the attribute, and records each
 * reference in a ReferencesByTypeMap while collecting the referenced ids. It then stores that map
 * as current in the scope. getGroupedEntryIterator takes the map back out and clears it, so the
 * map only reaches the grouper if getTractionIds stored it in the same scope first. When no sort
 * is set, ByReferenceTypeGrouping hands the map to a ReferenceTypeEntryGrouper.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceGrid;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GroupedEntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryGrouper;
import com.bralatix.sdk.view.EntryGrouperProvider;
import com.bralatix.sdk.view.ReferenceTypeEntryGrouper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A standard <Traction:Entries> that is able to group the "output" by reference type even though it runs as a regular query.
 */
public class ReferencesByTypeEntries extends Entries {
	/**
	 * Ignores the request and entries it is given, so every grouper it returns reads the one map
	 * built by getTractionIds.
	 */
	public static final class ByReferenceTypeGrouping implements EntryGrouperProvider {

		private final ReferencesByTypeMap data;
		
		public ByReferenceTypeGrouping(ReferencesByTypeMap data) {
			this.data = data;
		}
		
		@Override
		public final EntryGrouper get(CJournalRequest jrequest, EntryIterator entries) {
			return new ReferenceTypeEntryGrouper(data);
		}
	}

	/**
	 * Hold onto this "struct" of data used for VIEW rendering but also to return the Entry list which is the one
	 * we obtained just from the References part of the current entry
	 */
	public static final class ReferencesByTypeMap {
		/** The current entry whose references we're rendering */
		public final Entry focusEntry;

		/** OK this constitutes the entry list we seek in a query */
		public final HashMap<String, Reference> entryId2ref;

		/** Number of references for each reference type and direction */
		public final HashMap<String, Integer> refTypeDir2count;

		public ReferencesByTypeMap(Entry focusEntry) {
			this.focusEntry = focusEntry;
			entryId2ref = new HashMap<String, Reference>();
			refTypeDir2count = new HashMap<String, Integer>();
		}

		/**
		 * Keys by the referenced id with its item removed, so two references to items of one entry
		 * leave only the later one in entryId2ref, while the count still rises for each.
		 */
		public void addReference(Reference reference) {
			entryId2ref.put(ReferencesByTypeEntries.getReferenceId(reference).toString(), reference);
			incrementCountForTypeAndDirection(reference.getType(), reference.getDirection());
		}

		private final void incrementCountForTypeAndDirection(ReferenceType type, int direction) {
			// merge stores 1 for a new key and adds 1 on each repeat; three outgoing references of
			// one type give a count of 3.
			refTypeDir2count.merge(getRefCountKey(type, direction), 1, (oldCount,increment) -> oldCount+increment);
		}

		public final Reference getReference(Entry entry) {
			return entryId2ref.get(entry.getTractionId().toString());
		}

		/**
		 * Only valid for a type and direction with at least one added reference; otherwise get
		 * returns null and the intValue call throws.
		 */
		public final int getCount(ReferenceType type, int direction) {
			return refTypeDir2count.get(getRefCountKey(type, direction)).intValue();
		}

		public final Entry getFocusEntry() {
			return focusEntry;
		}

		/**
		 * Direction 1 uses the passive name with "-incoming"; any other value uses the active name
		 * with "-outgoing". Keys are built from names, so types sharing a name share a count.
		 */
		private static final String getRefCountKey(ReferenceType type, int direction) {
			return ((direction == 1) ? (type.getPassiveName() + "-incoming") : (type.getActiveName() + "-outgoing"));
		}
	}

	/**
	 * Removes the map from both scopes so a later query evaluated in either scope does not pick up
	 * this map again.
	 */
	private static final ReferencesByTypeMap getDataFromScopeAndClear(Scope scope, Scope localScope) {
		ReferencesByTypeMap fromScope = scope.getCurrent(ReferencesByTypeMap.class);
		if (fromScope != null) {
			scope.removeCurrent(ReferencesByTypeMap.class);
			localScope.removeCurrent(ReferencesByTypeMap.class);
		}
		return fromScope;
	}

	@Override
	protected String getType(Scope scope) {
		return "multi";
	}

	@Override
	protected TractionId[] getTractionIds(Scope scope) {
		Entry currentEntry = scope.getCurrentEntry();
		// With no current entry, no map is stored, so grouping later falls back to the superclass.
		if (currentEntry == null) {
			Debug.sdl.println("RefererencesByTypeEntries: no entry in scope here.");
			return new TractionId[0];
		}

		TractionId currentEntryId = currentEntry.getTractionId();
		int direction = References.getDirectionFromAttribute(this, scope);
		ReferenceGrid grid = currentEntry.getReferences().getReferenceGrid();
		ReferenceType[] types = ReferencesByType.getReferenceTypes(this, scope, currentEntryId, grid);
		boolean significantOnly = NativeTypeConversion.stringToBoolean(getAttributeValue(ReferencesByType.ATTR_SIGNIFICANT, scope), false);

		ArrayList<TractionId> refIds = new ArrayList<TractionId>();
		ReferencesByTypeMap data = new ReferencesByTypeMap(currentEntry);

		// An entry referenced under two types is added to refIds twice, while the map keeps only
		// the later reference for it.
		for (ReferenceType type : types) {
			if (significantOnly && !ReferencesByType.isSignificant(type))
				continue;

			ReferenceIterator typedRefs = grid.getReferences(type, direction);
			while (typedRefs.hasNext()) {
				Reference reference = typedRefs.nextReference();
				data.addReference(reference);
				refIds.add(getReferenceId(reference));
			}
		}

		// For the render to find it later
		scope.setCurrent(ReferencesByTypeMap.class, data);

		Debug.sdltag.println("ReferencesByTypeEntries got ref'd entries: ", refIds);

		return refIds.toArray(new TractionId[refIds.size()]);
	}

	private static final TractionId getReferenceId(Reference reference) {
		// The query works on entry ids, so the item part of the reference's id is dropped.
		return reference.getTractionId().removeItem();
	}

	@Override
	protected GroupedEntryIterator getGroupedEntryIterator(EntryIterator entries, final Scope scope, final Scope localScope, final CJournalRequest localjreq, final int max) {
		ReferencesByTypeMap data = getDataFromScopeAndClear(scope, localScope);

		// Grouping by reference type is used only when the sort value is negative and a map was
		// found; otherwise the standard grouping applies.
		if ((this.getSort(scope) < 0) && (data != null)) {
			return GroupedEntryIterator.getInitializedIterator(this, localjreq, entries, getStandardGroupOptions(scope, max), new ByReferenceTypeGrouping(data));
		} else {
			return super.getGroupedEntryIterator(entries, scope, localScope, localjreq, max);
		}
	}
}

package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.ReferenceGrid;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * For each reference type from the current entry, iterate over all the references of that type
 * (filtered by outgoing or incoming).  Within each iteration:<ul>
 * <li> The reference type becomes the current {@link ReferenceType}
 * <li> The iterator is put in the references variable of the current entry
 * (see {@link References#getReferencesVariableName}), so that the {@link References} tag can find it
 * </ul>
 */
public class ReferencesByType extends LoopTag {

	/** Types of reference types to iterate:
	 * <ul>
	 * <li>url: use the types from the current URL</li>
	 * <li>anything else: use the types recorded in the current entry reference grid</li>
	 * </ul>
	 */
	public static final String ATTR_TYPES = "types";
	
	/** Show only significant reference types */
	public static final String ATTR_SIGNIFICANT = "significant"; 
	
	/** List of reference types to include.  If blank or missing the base types are used
	 * (filtered by the exclude list).
	 */
	public static final String ATTR_INCLUDE = "include";
	
	/** List of reference types to exclude.  If blank or missing will display all reference types.
	 */
	public static final String ATTR_EXCLUDE = "exclude";
	
	/** Value for ATTR_TYPES
	 */
	public static final String TYPES_ALL = "all";
	public static final String TYPES_URL = "url";
	
	/** Variables set for the current (outer iteration) reference type: its references URL,
	 * its display name and the number of its references
	 */
	public static final String VAR_REFERENCES_URL = "references.url";
	public static final String VAR_REFERENCES_TYPE = "references.type";
	public static final String VAR_REFERENCES_COUNT = "references.count";

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// Counts only the types that reach the body; skipped types are not counted, so evalNones
		// sees zero when every type was skipped or empty.
		int loopcounter = 0;
		// The child scope is created even without a current entry, because evalNones still needs
		// it.
		Scope s = scope.create(this);

		Entry currentEntry = scope.getCurrentEntry();
		if (currentEntry != null) {
			TractionId currentEntryId = currentEntry.getTractionId();
			ReferenceGrid grid = currentEntry.getReferences().getReferenceGrid();
			ReferenceType[] types = getReferenceTypes(this, scope, currentEntryId, grid);

			int direction = References.getDirectionFromAttribute(this, scope);
			// max and skip count reference types that have references, not individual references.
			int max = getMaxAttribute(scope);
			int skip = getSkipAttribute(scope);
			boolean significantOnly = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SIGNIFICANT, scope), false);

			TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();

			// Just an odd loop to go through the types, skipping any with 0 refs in the given
			// direction and get the count up front
			IterData curdata = fillNextIterData(types, grid, direction, null, significantOnly);
			// We look ahead to see if we got a next one
			while (curdata != null) {
				// Fetched before the skip test so the loop can always advance, and so
				// shouldContinueLoop knows whether another type follows.
				IterData nextdata = fillNextIterData(types, grid, direction, curdata, significantOnly);
				// The post-decrement means skip=2 passes over the first two non-empty types; skip
				// then goes negative and is never tested true again.
				if (skip-- > 0) {
					curdata = nextdata;
					continue;
				}

				// loopcounter is incremented even when this returns false, so it counts the
				// attempted iteration too.
				if (!shouldContinueLoop(loopcounter++, nextdata != null, s, max))
					break;

				// Modify the scope based on this reference type
				ReferenceType curtype = types[curdata.i];
				ReferenceIterator references = curdata.iter;
				int curcount = curdata.getCount();

				// Must run before evalChildren; the children read the current type and the url,
				// type and count variables.
				modifyScopeForReferenceType(s, curtype, direction, currentEntryId, urlgen, curcount);

				// Keyed by the entry id so a nested References tag for the same entry picks up
				// this type's iterator.
				s.setVariable(References.getReferencesVariableName(currentEntryId), references);

				// ...now evaluate the children in this new scope
				this.evalChildren(s, out);

				// Reuses the look-ahead result, so each type's references are fetched only once.
				curdata = nextdata;
			}

		}
		// Runs with the final loop count so the "none" content shows only when no type was
		// evaluated.
		this.evalNones(loopcounter, s, out);
	}

	/**
	 * Direction 1 takes the passive name and any other value the active name, matching the
	 * incoming/outgoing keys used for counts.
	 */
	public static final void modifyScopeForReferenceType(Scope scope, ReferenceType type, int direction, TractionId currentEntryId, TractionUrlGenerator urlgen, int refCount) {
		scope.setCurrent(ReferenceType.class, type);
		scope.setVariable(VAR_REFERENCES_URL, urlgen.showReferences(currentEntryId, type));
		scope.setVariable(VAR_REFERENCES_TYPE, (direction == 1)? type.getPassiveName() : type.getActiveName()); 
		scope.setVariable(VAR_REFERENCES_COUNT, String.valueOf(refCount));
	}

	/**
	 * Keeps list order, so the rendered types follow the include list or the filtered base order.
	 */
	public static final ReferenceType[] typeList2TypeArray(List<ReferenceType> typeList) {
		return typeList.toArray(new ReferenceType[typeList.size()]);
	}

	/**
	 * A non-blank include list wins outright; types and exclude are then ignored.
	 */
	public static final ReferenceType[] getReferenceTypes(Tag tag, Scope scope, TractionId currentEntryId, ReferenceGrid grid) {
		String include = tag.getAttributeValueTrimmedOrNull(ReferencesByType.ATTR_INCLUDE, scope);
		
		if (include != null) {
			return getReferenceTypesFromInclude(scope, currentEntryId, include);
		}
		
		ReferenceType[] baseTypes;

		// Get the base types: either all the URL's or all in the grid
		if (TYPES_URL.equals(tag.getAttributeValue(ReferencesByType.ATTR_TYPES, scope))) {
			baseTypes = scope.getContext().getUrl().getReferenceTypes();
		} else {
			baseTypes = grid.getTypes();
		}
		
		// Filter out any unwanted by exclude
		String exclude = tag.getAttributeValueTrimmedOrNull(ReferencesByType.ATTR_EXCLUDE, scope);
		// Without an exclude list the base array itself is returned, so callers must not modify
		// it.
		if (exclude != null) {
			return getFilteredReferenceTypes(scope, currentEntryId, baseTypes, exclude);
		}
		
		return baseTypes;
	}

	/**
	 * Unknown names are dropped, so the result can be shorter than the list or empty.
	 */
	public static final ReferenceType[] getReferenceTypesFromInclude(Scope scope, TractionId currentEntryId, String include) {
		ArrayList<ReferenceType> includeList = new ArrayList<ReferenceType>();
		ReferencesByType.parseReferenceTypes(scope.getContext().getRapidSelector(), currentEntryId.getProject(), include, includeList);
	
		Debug.sdltag.println("ReferencesByType reference types after include list: ", includeList);
		return ReferencesByType.typeList2TypeArray(includeList);
		
	}
	
	public static final ReferenceType[] getFilteredReferenceTypes(Scope scope, TractionId currentEntryId, ReferenceType[] baseTypes, String exclude) {
		// A null base array yields an empty result rather than an exception.
		if (baseTypes == null) {
			return new ReferenceType[0]; // no suitable input
		}
		ArrayList<ReferenceType> filteredTypeList = new ArrayList<ReferenceType>();
		Collections.addAll(filteredTypeList, baseTypes);
		
		ArrayList<ReferenceType> excludeList = new ArrayList<ReferenceType>();			
		ReferencesByType.parseReferenceTypes(scope.getContext().getRapidSelector(), currentEntryId.getProject(), exclude, excludeList);
		// Now we can filter the available types against the exclusions
		filteredTypeList.removeAll(excludeList); 
	
		Debug.sdltag.println("ReferencesByType reference types after exclude list: ", filteredTypeList);
		return ReferencesByType.typeList2TypeArray(filteredTypeList);
	}

	/**
	 * Adds in name order and keeps duplicates; unknown, invalid or unrecognized names are logged
	 * and skipped, never thrown.
	 */
	public static final void parseReferenceTypes(RapidSelector rs, Project currentProject, String names, Collection<ReferenceType> list) {
		ArrayList<String> nameList = new ArrayList<String>(); // type names or aliases
		
		NativeTypeConversion.string2list(names, nameList);
		for (String cur : nameList) {
			// We may get a ref type or alias that is NOT found and this is OK!
			try {
				ReferenceType type = rs.parseReferenceType(cur, currentProject);
				if ((type == null) || !type.isValid()) {
					// Unknown or invalid type: just log it
					Debug.logWarning("ReferencesByType: No such type " + cur);
				} else {
					// Now we should always have a type
					list.add(type);
				}
			} catch (UnrecognizedLabelException e) {
				Debug.sdl.println("ReferencesByType: type " + cur + " could not be found (" + e + ")");
				// Otherwise skip the item
			}
		}
	}

	// Significant if the type has any of the item-linking reference bits set
	public static final boolean isSignificant(ReferenceType type) {
		// Any one matching bit in the mask makes the type significant.
		return (type.getType() & 0x21e9) != 0;
	}

	/**
	 * Scans from the type after prev and returns the first that passes the significance filter and
	 * has references, or null when none remain.
	 */
	private static final IterData fillNextIterData(ReferenceType[] types, ReferenceGrid grid, int direction, IterData prev, boolean significantOnly) {
		IterData ret = null;
		int start = (prev == null? 0 : prev.i + 1);
		for (int i = start; (types != null) && (i < types.length) && (ret == null); i++) {
			if (significantOnly && !isSignificant(types[i]))
				continue;
			// Asking isEmpty computes the size once; the cached count is reused later by getCount.
			ret = new IterData(i, grid.getReferences(types[i], direction));
			if (ret.isEmpty()) {
				ret = null;
			}
		}
		return ret;
	}

	/** Holds the current reference type index and its reference iterator, caching the
	 * number of references as well.
	 */
	private static final class IterData {
		public int i;
		public ReferenceIterator iter;
		/**
		 * -1 marks "not computed"; a real size is never negative.
		 */
		private int curcount = -1;  // not yet computed
		public IterData(int i, ReferenceIterator iter) {
			this.iter = iter;
			this.i = i;
		}
		/** Caches the size on first use */
		public final boolean isEmpty() { return getCount() == 0; }
		public final int getCount() {
			if (curcount == -1)
				curcount = iter.size();
			return curcount;
		}
	}
}

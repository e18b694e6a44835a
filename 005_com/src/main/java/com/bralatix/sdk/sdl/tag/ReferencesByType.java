/*
 * Loops over the current entry's reference types and, for each type that has references in the
 * requested direction, exposes that type, its URL, its name and its count in a child scope before
 * evaluating the children. The candidate types come from the include attribute if one is given;
 * otherwise they come from the URL or the reference grid, minus any excluded types. The types can
 * also be limited to significant ones. fillNextIterData walks the type array one step ahead of the
 * loop, so that shouldContinueLoop knows whether another element follows. Entries dropped by skip
 * do not count toward max.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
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
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings({"CheckedExceptionClass", "ProhibitedExceptionDeclared"})
public class ReferencesByType
	extends LoopTag
{
	public ReferencesByType(Configuration config)
	{
		super(config);
	}

	public static final String ATTR_TYPES = "types";
	public static final String ATTR_SIGNIFICANT = "significant";
	public static final String ATTR_INCLUDE = "include";
	public static final String ATTR_EXCLUDE = "exclude";

	public static final String TYPES_ALL = "all";
	public static final String TYPES_URL = "url";
	
	public static final String VAR_REFERENCES_URL = "references.url";
	public static final String VAR_REFERENCES_TYPE = "references.type";
	public static final String VAR_REFERENCES_COUNT = "references.count";
	public static final String VAR_CURRENT_REFERENCE_TYPE = "current.ReferenceType";

    @Override
    @SuppressWarnings({"UnnecessaryLocalVariable", "IfStatementWithTooManyBranches", "ImplicitNumericConversion"})
    public void eval(Scope scope, PrintWriter out) throws IOException
	{
		int loopcounter = 0;
		// The child scope is created even when there is no current entry, because evalNones needs
		// it after the loop.
		Scope       s       = scope.create(this);
		Entry msg     = scope.getCurrentEntry();

		if (msg != null) {
			TractionId          currentEntryId = msg.getTractionId();
			ReferenceGrid      grid           = msg.getReferences().getReferenceGrid();
			ReferenceType[]      types          = getReferenceTypes(this, scope, currentEntryId, grid);
			int                     direction      = References.getDirectionFromAttribute(this, scope);

			int max = getMaxAttribute(scope);
			int skip = getSkipAttribute(scope);
			boolean significantOnly = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SIGNIFICANT, scope), false);

			TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
			// Holds the first type with a non-empty reference list, or null when there is none, in
			// which case the loop body never runs.
			IterData            curdata   = fillNextIterData(types, grid, direction, null, significantOnly);
			while (curdata != null) {
				// The lookahead is computed before skip and max are checked, because
				// shouldContinueLoop is told whether another element exists after this one.
				IterData nextdata = fillNextIterData(types, grid, direction, curdata, significantOnly);

				// skip counts only non-empty types and does not touch loopcounter. For example,
				// with skip=2 and non-empty types A, B and C, A and B are passed over and C is
				// evaluated with loopcounter 0.
				if (skip-- > 0) {
					curdata = nextdata;
					continue;
				}

				if (!shouldContinueLoop(loopcounter++, nextdata != null, s, max)) {
					break;
				}
				ReferenceType       curtype   = types[curdata.i];
				ReferenceIterator   r         = curdata.iter;
				int                  curcount  = curdata.getCount();

				//
				//  Modify the scope so children see the data
				//
				modifyScopeForReferenceType(s, curtype, direction, currentEntryId, urlgen, curcount);

				//
				//  Allow children to see a handy references-by-type iterator
				//
				s.setVariable(References.getReferencesVariableName(currentEntryId), r);

				//
				//  Evaluate the children
				//
				evalChildren(s, out);

				curdata = nextdata;
			}
		}
		evalNones(loopcounter, s, out);
	}

	/**
	*	Modify the given scope for the given arguments.
	*/
	public static final void modifyScopeForReferenceType(Scope s, ReferenceType type, int direction, TractionId currentEntryId, TractionUrlGenerator urlgen, int refCount)
	{
		s.setVariable(VAR_CURRENT_REFERENCE_TYPE, type);
		s.setVariable(VAR_REFERENCES_URL, urlgen.showReferences(currentEntryId, type));
		// A direction of 1 shows the passive name; any other direction shows the active name.
		s.setVariable(VAR_REFERENCES_TYPE, direction == 1 ? type.getPassiveName() : type.getActiveName());
		s.setVariable(VAR_REFERENCES_COUNT, String.valueOf(refCount));
	}
	
	public static final ReferenceType[] typeList2TypeArray(List<ReferenceType> list)
	{
		return list.toArray(new ReferenceType[list.size()]);
	}

	// A non-blank include list takes precedence, and the types and exclude attributes are then
	// ignored. An include value that is only whitespace counts as absent.
	public static final ReferenceType[] getReferenceTypes(Tag tag, Scope scope, TractionId currentEntryId, ReferenceGrid grid)
    {
		String include = tag.getAttributeValue(ATTR_INCLUDE, scope, null);
		if (include != null && !include.trim().equals("")) {
			return getReferenceTypesFromInclude(scope, currentEntryId, include);
		}
		
        ReferenceType[] baseTypes;
		// Only the value "url" selects the URL's reference types; any other value, or none, uses
		// the types found in the entry's grid.
		if (TYPES_URL.equals(tag.getAttributeValue(ATTR_TYPES, scope, null))) {
			baseTypes = scope.getContext().getUrl().getReferenceTypes();
		}
		else {
			baseTypes = grid.getTypes();
		}

		String exclude = tag.getAttributeValue(ATTR_EXCLUDE, scope, null);
		if (exclude != null && !exclude.trim().equals("")) {
			return getFilteredReferenceTypes(scope, currentEntryId, baseTypes, exclude);
		}

		return baseTypes;
	}
	
	public static final ReferenceType[] getReferenceTypesFromInclude(Scope scope, TractionId currentEntryId, String include)
	{	
		ArrayList<ReferenceType> includeList = new ArrayList<>();
		parseReferenceTypes(scope.getContext().getRapidSelector(), currentEntryId.getProject(), include, includeList);
		Debug.sdltag.println("ReferencesByType reference types after include list: ", includeList);
		return typeList2TypeArray(includeList);
	}
	
	public static final ReferenceType[] getFilteredReferenceTypes(Scope scope, TractionId currentEntryId, ReferenceType[] baseTypes, String exclude)
	{	
		// A null base array becomes an empty array, so callers can always index the result safely.
		if (baseTypes == null) {
			return new ReferenceType[0];
		}

		ArrayList<ReferenceType> filteredTypeList = new ArrayList<>();
		//noinspection ForLoopReplaceableByForEach
		for (int i = 0; i < baseTypes.length; i++) {
			filteredTypeList.add(baseTypes[i]);
		}
		ArrayList<ReferenceType> excludeList = new ArrayList<>();
		parseReferenceTypes(scope.getContext().getRapidSelector(), currentEntryId.getProject(), exclude, excludeList);
		// removeAll drops every base type that equals any parsed excluded type, including
		// duplicates.
		filteredTypeList.removeAll(excludeList);
		Debug.sdltag.println("ReferencesByType reference types after exclude list: ", filteredTypeList);
		return typeList2TypeArray(filteredTypeList);
	}

    @SuppressWarnings({"CascadeIf", "NonPrivateFieldAccessedInSynchronizedContext"})
    protected static final void parseReferenceTypes(RapidSelector rs, Project currentProject, String str, Collection<ReferenceType> list)
	{
		ArrayList<String> strlist = new ArrayList<>();
		NativeTypeConversion.string2list(str, strlist);
		for (String cur : strlist) {
			try {
				ReferenceType type = rs.parseReferenceType(cur, currentProject);
				// Null or invalid types are logged as warnings, and unrecognized labels are logged
				// at info level. In both cases the name is skipped and parsing continues with the
				// next one.
				if (type != null && type.isValid()) {
					list.add(type);
				}
				else {
					Debug.logWarning("ReferencesByType: No such type " + cur);
				}
			}
			catch (UnrecognizedLabelException exc) {
				Debug.logInfo(Debug.sdltag, exc, "ReferencesByType: type " + cur + " could not be found");
			}
		}
	}

	// A type is significant when its type value shares any bit with the mask. For example, 0x0001
	// & 0x21e9 is 0x0001, which is significant, while 0x0002 & 0x21e9 is 0, which is not.
	public static final boolean isSignificant(ReferenceType type)
	{
		//  Reference types with any of these bits set are considered significant
		int sigmask = 0x21e9;
		if ((type.getType() & sigmask) != 0) {
			return true;
		}
		return false;
	}
	
	private static final IterData fillNextIterData(ReferenceType[] types, ReferenceGrid grid, int direction, IterData prev, boolean significantOnly)
	{
		IterData ret = null;
		// Scanning resumes just after the previous type's index, so each type is visited at most
		// once per eval.
		final int start = (prev == null ? 0 : prev.i+1);
		for (int i = start; types != null && i < types.length && ret == null; i++) {
			if (!significantOnly || isSignificant(types[i])) {
				// References are fetched for each candidate type. Empty results are discarded and
				// the scan continues; the loop stops at the first non-empty type, because ret is
				// then no longer null.
				ret = new IterData(i, types[i], grid.getReferences(types[i], direction));
				if (ret.isEmpty()) {
					ret = null;
				}
			}
		}
		return ret;
	}
	
	// Pairs a type's index in the types array with its reference iterator. The type argument is
	// not stored, so callers look it up again through i.
	private static final class IterData
	{
		public IterData(int i, ReferenceType type, ReferenceIterator iter)
		{
			this.iter = iter;
			this.i = i;
		}
		
		public ReferenceIterator iter;
		public int i;
		
		/**
		 * -1 marks the size as not yet computed, so iter.size() runs once even though both isEmpty
		 * and getCount read it.
		 */
		private int curcount = -1;
		public final boolean isEmpty() {
			return getCount() == 0;
		}
		public final int getCount() {
			if (curcount == -1) {
				curcount = iter.size();
			}
			return curcount;
		}
	}

}

// vim:ts=4:sw=4:tw=100:noet

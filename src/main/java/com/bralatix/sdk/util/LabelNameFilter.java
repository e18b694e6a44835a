package com.bralatix.sdk.util;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.LabelName;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Mechanism to filter/categorize LabelName "invisibles" based on simple regular expression patterns.
 * There are several builtin expressions for some common cases.
 * 
 */
public class LabelNameFilter {
	
	/**
	 * Spaces and double quotes are stripped before matching, so a quoted or spaced name is tested
	 * in its compact form.
	 */
	private static final String REMOVE_FOR_PATTERN_FILTER_MATCHING = " \"";
	
	//built-in filters:
	
	public static enum Builtin {
		/** status labels = todo/done */
		STATUS("status", ".*:(todo|done)$"),
		/** goal labels */
		GOALS("goals", ".*:-e:goal:.*"),
		/** milestone labels */
		MILESTONES("milestones", ".*:-e:milestone:.*"),
		/** priority labels */
		PRIORITY("priority", ".*:p[1-9]$"),
		/** all labels not in and of the above categories */
		OTHER("other", null);
		
		public final String name, regex;
		public final Pattern pattern;
		
		private Builtin(String name, String regex) {
			this.name = name;
			this.regex = regex;
			// OTHER has no regex, so its pattern stays null; it is handled by exclusion in
			// filter().
			this.pattern = regex != null ? Pattern.compile(regex) : null;
		}
		
		/**
		 * Returns null for an unknown name, including null.
		 */
		public static final Builtin getBuiltinByName(String name) {
			for (Builtin filter : values()) {
				if (filter.name.equals(name)) {
					return filter;
				}
			}
			return null;
		}

		public static Set<Builtin> notOthers() {
			return EnumSet.of(STATUS, GOALS, MILESTONES, PRIORITY);
		}
		
	}
	
	public static final LabelNameFilter getFilterByName(String name) {
		//is there a built-in filter by the given name?
		LabelNameFilter.Builtin builtin = Builtin.getBuiltinByName(name);
	
		// Only builtin names resolve; an unknown name gives null rather than a regex filter.
		return builtin != null ? getFilter(builtin) : null;
	}
	
	public static final LabelNameFilter getFilterWithRegex(String regex) {
		return new LabelNameFilter(regex, null, null);
	}
	
	public static final LabelNameFilter getFilter(Builtin builtin) {
		return new LabelNameFilter(builtin.regex, builtin.pattern, builtin);
	}
	
	
	private final Pattern pattern;
	private final Builtin builtin;
	
	private LabelNameFilter(String regex, Pattern pattern, Builtin builtin) {
		// A given pattern wins over the regex; when both are null the filter has no pattern.
		this.pattern = pattern != null ? pattern : regex != null ? Pattern.compile(regex) : null;
		this.builtin = builtin;
	}

	
	/**
	 * Filters the matching LabelNames out of the specified Collection and returns
	 * them in e.g. an AbstractCollection.  This method does NOT modify the specified
	 * Collection.
	 * 
	 * @param labels The collection of labels to filter, which will not be modified
	 * @return A new Collection of containing those labels that matched according to this filter.
	 */
	public final Collection<LabelName> filter(Collection<? extends LabelName> labels) {
		// A null or empty input returns an immutable empty list, while other results are mutable.
		if (CollectionsUtil.isNullOrEmpty(labels)) {
			return ImmutableList.of();
		}
		
		// The copy lets matches be removed from it without touching the caller's collection.
		List<LabelName> source = new LinkedList<>(labels);
		List<LabelName> results = new ArrayList<>();
	
		if (Builtin.OTHER == builtin) {
			//remove everything matched by the other builtins; whatever remains is the result:
			for (Builtin b : Builtin.notOthers()) {
				// Each builtin pass removes its matches from source, so whatever is left over
				// matches none of them.
				filter(b.pattern, source, results);
			}
			// The collected matches are discarded; the leftover labels become the result.
			results = source;
			
		} else {
			// A filter built from a null regex would fail here on the null pattern.
			filter(pattern, source, results);
		}
		
		return results;
		
	}
	
	private final void filter(Pattern pattern, List<LabelName> source, List<LabelName> destination) {
		for (Iterator<LabelName> sourceIter = source.iterator(); sourceIter.hasNext();) {
			LabelName cur = sourceIter.next();
			String compare = cur.getRapidSelectorFormat();
			compare = StringUtil.removeAll(compare, REMOVE_FOR_PATTERN_FILTER_MATCHING);
			if (pattern.matcher(compare).matches()) {
				destination.add(cur);
				// Removing a match means a label lands in at most one destination per run of this
				// method.
				sourceIter.remove();
			}
		}
	}
	
}

package com.bralatix.sdk;

import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.FilteringEntryIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.SDL;

import java.util.function.Predicate;

@SDL
public interface EntrySet extends Iterable<Entry> {
	/**
	 * @return The request that was used to get this set.
	 */
	@SDL(ignore = true)
	CJournalRequest getJournalRequest();
	
	/**
	 * @return All LabelNames in this set.
	 */
	@SDL(ignore = true)
	LabelNameIterator getLabelNames();
	
	/**
	 * @return All LabelNames in the given project in this set.
	 */
	@SDL(ignore = true)
	LabelNameIterator getLabelNames(final Project project);
	
	/**
	 * @return All Projects in this set.  Note that a test for an empty set would be {@linkplain #getProjects()}{@linkplain ProjectIterator#hasNext() .hasNext()}.
	 */
	@SDL(ignore = true)
	ProjectIterator getProjects();
	
	/**
	 * @return The only Project from {@link #getProjects()} if there is only one, else null.
	 */
	@SDL(ignore = true)
	default Project getOnlyProject() {
		// Takes a fresh iterator and reads at most two projects, so large sets aren't walked in
		// full.
		final ProjectIterator projects = getProjects();
		if (!projects.hasNext()) {
			return null;
		} else {
			final Project firstProject = projects.next();
			// A second project means there is no single project, so null is returned.
			if (projects.hasNext()) {
				return null;
			} else {
				return firstProject;
			}
		}
	}
	
	/**
	 * @param labelNames
	 * @return The entries from this set with {@linkplain Entry#hasLabel(LabelName) any} of the given labels.
	 */
	@SDL(ignore = true)
	EntryIterator getEntries(LabelName[] labelNames);
	
	/**
	 * @param labelName
	 * @return The entries from this set with the given label.
	 */
	@SDL(ignore = true)
	EntryIterator getEntries(LabelName labelName);
	
	/**
	 * @param project
	 * @return The entries from this set in the given project.
	 */
	@SDL(ignore = true)
	EntryIterator getEntries(Project project);
	
	/**
	 * @param filter
	 * @return The entries from this set that pass the given test, or all entries if the test is null.
	 */
	@SDL(ignore = true)
	default EntryIterator getEntries(Predicate<? super Entry> filter) {
		// A null filter returns the unfiltered iterator, with no wrapping.
		if (filter == null) {
			return getAllEntries();
		} else {
			// Filtering is lazy, applied while iterating over a fresh getAllEntries iterator.
			return new FilteringEntryIterator(getAllEntries(), filter);
		}
	}

	/**
	 * @return All Entries in this set.
	 */
	@SDL(ignore = true)
	EntryIterator getAllEntries();
	
	/**
	 * The same as {@linkplain #getAllEntries()}.
	 */
	@SDL(ignore = true)
	@Override
	default EntryIterator iterator() {
		// Each for-each loop gets a new iterator from getAllEntries.
		return getAllEntries();
	}
	
	/**
	 * @return True if the set would contain the given Entry, whether it is inline or in a subordinate set.
	 */
	@SDL(ignore = true)
	public boolean contains(TractionId id);
	
	/**
	 * @return True if the Entry is directly in this set.
	 */
	@SDL(ignore = true)
	public boolean containsInline(TractionId id);
	
	/**
	 * @return True if, at this point, this set has no Entries in it.
	 */
	@SDL(ignore = true)
	public boolean isEmpty();
	
	/**
	 * @return True if this set is a singleton; false by default.
	 */
	@SDL(ignore = true)
	default boolean isSingleton() {
		return false;
	}
	
	/**
	 * @param urlgen Url generator used to build the url.
	 * @return The url for this set.
	 */
	@SDL(ignore = true)
	public String getUrl(TractionUrlGenerator urlgen);
	
	/**
	 * @return The entries type for this set; null by default.
	 */
	@SDL(ignore = true)
	default String getEntriesType() {
		return null;
	}
}

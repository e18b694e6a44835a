/*
 * Collects journal entries and answers queries over them, keeping three views in step: the list of
 * entries, the projects they belong to and every label name they carry. Every add overload ends in
 * add(Entry), the only place that updates this shared state. Queries return iterators over the
 * stored list, filtered by label names or by a project's filter. contains looks only at top-level
 * entry ids, while containsInline searches their comment threads recursively.
 */
package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.CollectionProjectIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.FilteringEntryIterator;
import com.bralatix.sdk.iter.FilteringLabelNameIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.iter.ProjectIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import tsi.sdk.JournalRequest_;

/** Concrete implementation of an {@link EntrySet}. */
public final class EntrySet_ extends EntrySet {
	
	/**
	 * Keeps only non-null labels whose isValid holds, with duplicates collapsed, so {a, null, a}
	 * yields {a} when a is valid; a null array yields an empty immutable set.
	 */
	private static final Set<LabelName> getValidLabelNames(final LabelName[] labels) {

		if (labels == null) {

			return Collections.emptySet();
		}
		else {

			final Set<LabelName> set = new HashSet<LabelName>();

			for (LabelName ln: labels) {

				if (ln != null && ln.isValid()) {

					set.add(ln);
				}
			}

			return set;
		}
	}

	/**
	 * Retrieves a {@link Predicate} over entries that tests whether an entry carries any of the specified
	 * {@link LabelName}s.
	 */
	private static final Predicate<Entry> entryFilterForLabelNames(final Set<LabelName> labels) {

		// The predicate returns true at the first label found in the set, so an entry without
		// labels never matches.
		return new Predicate<Entry>() {

			@Override
			public final boolean test(final Entry entry) {

				final LabelIterator iter = entry.getAllLabels();
				while (iter.hasNext()) {
					if (labels.contains(iter.next().getLabelName())) {
						return true;
					}
				}
				return false;
			}
		};
	}

	private final ArrayList<Entry> entries = new ArrayList<Entry>();
	/**
	 * Insertion order is kept, so projects come back in the order their first entry was added.
	 */
	private final Set<Project> projects = new LinkedHashSet<Project>();
	/**
	 * Label names are only ever added, never removed.
	 */
	private final HashSet<LabelName> labelNames = new HashSet<LabelName>();
	private final JournalRequest_ jreq;

	public EntrySet_(final JournalRequest_ jreq) {

		this.jreq = jreq;
	}

	@Override
	public final CJournalRequest getJournalRequest() {

		return jreq;
	}

	@Override
	public final void add(final TractionId id) throws AuthenticationException, JournalException {

		// The entry is fetched through the request's context journal, and its exceptions propagate
		// to the caller.
		add(jreq.ctx.getJournal().getEntry(id, jreq));
	}

	@Override
	public final void add(final TractionId[] entries) {

		// The ids are resolved in one journal call and the result goes to the matching add
		// overload.
		add(jreq.ctx.getJournal().getEntries(entries, jreq));
	}

	@Override
	public final void add(final EntryIterator iter) {

		while (iter.hasNext()) {
			add(iter.nextEntry());
		}
	}

	@Override
	public final void add(final Entry entry) {
		
		// The list keeps duplicate entries, while the two sets below ignore repeats.
		entries.add(entry);
		projects.add(entry.getTractionId().getProject());

		final LabelIterator curlabels = entry.getAllLabels();
		while (curlabels.hasNext()) {

			final LabelName curlabel = curlabels.nextLabel().getLabelName();
			labelNames.add(curlabel);
		}
	}

	@Override
	public final LabelNameIterator getLabelNames() {

		// A fresh sorted copy is built on each call, using the natural order of LabelName.
		final ArrayList<LabelName> sorted = new ArrayList<LabelName>(labelNames);
		Collections.sort(sorted);
		return new CollectionLabelNameIterator(sorted);
	}

	@Override
	public final LabelNameIterator getLabelNames(final Project project) {

		return new FilteringLabelNameIterator(getLabelNames(), project.getLabelNameProjectFilter());
	}

	@Override
	public final ProjectIterator getProjects() {

		return new CollectionProjectIterator(projects);
	}

	@Override
	public final EntryIterator getEntries(final LabelName label) {

		// A null label becomes an array with no valid names, so the result is the empty iterator.
		return getEntries(new LabelName[] { label });
	}

	@Override
	public final EntryIterator getEntries(final LabelName[] labels) {

		final Set<LabelName> set = getValidLabelNames(labels);
		// When no valid label remains, nothing matches, unlike getEntries(Project), which then
		// returns every entry.
		if (set.isEmpty()) {
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}
		else {
			return new FilteringEntryIterator(getAllEntries(), entryFilterForLabelNames(set));
		}
	}

	@Override
	public final EntryIterator getEntries(final Project project) {

		// A null or invalid project means no filtering.
		if (project == null || !project.isValid()) {

			return getAllEntries();
		}
		else {

			return new FilteringEntryIterator(getAllEntries(), project.getEntryProjectFilter());
		}
	}

	@Override
	public final EntryIterator getAllEntries() {

		// Each call starts a new iterator over the live list.
		return new CollectionEntryIterator(entries, 15);
	}

	@Override
	public final boolean contains(final TractionId id) {

		// The id is compared with the id of each entry in the list.
		return entries.stream().anyMatch(e -> e.getTractionId().equals(id));
	}

	@Override
	public final boolean containsInline(TractionId id) {

		// The id is replaced by the result of removeItem before the search, and top-level entries
		// are checked only through their comment threads.
		id = id.removeItem();

		for (Entry e: entries) {

			final boolean found = containsComment(id, e.getCommentThread().getComments());

			if (found)
				return true;
		}

		return false;
	}

	/**
	 * Depth-first search, so recursion depth grows with how deeply comments are nested.
	 */
	private final boolean containsComment(final TractionId id, final EntryIterator comments) {

		while (comments.hasNext()) {

			final Entry comment = comments.next();

			if (comment.getTractionId().equals(id))
				return true;

			if (containsComment(id, comment.getCommentThread().getComments()))
				return true;
		}

		return false;
	}

	@Override
	public final boolean isEmpty() {

		// No other state needs checking, because projects and label names are filled only when
		// entries are added.
		return entries.isEmpty();
	}
}

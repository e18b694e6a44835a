/*
 * Compares two versions of one entry, either of which may be absent, and reports differences in
 * properties, attachments, outgoing references grouped by target entry, standard dates and user
 * roles. createInstance checks the pair before the private constructor stores it. Each category is
 * built on its first request. Both versions are turned into keyed maps, the union of their keys is
 * walked, and each old/new pair is wrapped in a DifferenceImpl whose type comes from
 * Difference.Type.get. The result is cached in a field for later calls. Which dates and roles are
 * compared depends on whether the version is a task, milestone, goal or event.
 */
package core.traction.sdk;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.Difference;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;

public final class EntryMetadataDifferences implements Entry.MetadataDifferences {

	/**
	 * Either version may be null but not both, since the constructor is private and createInstance
	 * rejects two nulls; a null side stands for "no such version", and every accessor below maps
	 * it to an empty map or a null value.
	 */
	private final AbstractEntry<?,?,?,?,?,?,?,?> oldVersion;
	private final AbstractEntry<?,?,?,?,?,?,?,?> newVersion;
	/**
	 * These five caches stay null until their accessor is first called; each is then filled once
	 * and reused, so omitUnchanged only filters a stored set and never recomputes it.
	 */
	private Set<DifferenceImpl<String,String>> entryProperties;
	private Set<DifferenceImpl<Integer,Attachment>> attachments;
	private Set<DifferenceImpl<Entry.UserRole,User>> userRoles;
	private Set<DifferenceImpl<TractionId,Set<Reference>>> outgoingReferencesByEntry;
	private Set<DifferenceImpl<DateType,UTCDisplayDate>> standardDates;

	public static final EntryMetadataDifferences createInstance(
			AbstractEntry<?,?,?,?,?,?,?,?> oldVersion,
			AbstractEntry<?,?,?,?,?,?,?,?> newVersion) {

	    // With one side null no version checks run at all, which allows diffing an entry against
	    // nothing, so that every value shows up on one side only.
	    if (oldVersion==null && newVersion==null) {
	        throw new IllegalArgumentException("No versions to compare.");
	    }

	    if (oldVersion!=null && newVersion!=null) {

	    	// Both sides must be exact versions of the same entry and must differ, otherwise the
	    	// comparison has no meaning and a MessageException is thrown.
	    	if (!newVersion.isExact()) {
	    		throw new MessageException("This entry is not an exact version of " + newVersion.getOriginalId() + ".");
	    	}

	        final TractionId oldVersionId = oldVersion.getTractionId();
	        if (!oldVersion.isExact()) {
	            throw new MessageException(oldVersionId + " is not an exact version.");
	        }
	        if (!newVersion.isVersionOfSameEntry(oldVersion)) {
	            throw new MessageException(oldVersionId + " is not a version of " + newVersion.originalId() + ".");
	        }
	        final TractionId newVersionId = newVersion.tractionId();
	        if (oldVersionId.equals(newVersionId)) {
	            throw new MessageException(oldVersionId + " is the same version as " + newVersionId + ".");
	        }
	    }
		return new EntryMetadataDifferences(oldVersion, newVersion);
	}

	/**
	 * Keys attachments by the integer id of their TractionId; the LinkedHashMap keeps the
	 * version's own order, and a repeated id keeps only the last attachment seen.
	 */
	private static final Map<Integer,Attachment> getAttachmentMap(Entry ent) {
		if (ent==null) {
			return ImmutableMap.of();
		}
		Map<Integer,Attachment> id2attachment = new LinkedHashMap<>();
		ent.getAttachments().forEachRemaining(a->id2attachment.put(a.getTractionId().getId(), a));
		return id2attachment;
	}

	/**
	 * Groups each outgoing reference under the id returned by removeItem, so several references to
	 * items of one entry end up in a single set; the LinkedHashSet drops duplicate references and
	 * keeps first-seen order.
	 */
	private static final Consumer<Reference> referenceCollector(Map<TractionId,Set<Reference>> id2refs) {
		return ref -> {
			TractionId id = ref.getTractionId().removeItem();
			Set<Reference> refs = id2refs.computeIfAbsent(id, k->new LinkedHashSet<>());
			refs.add(ref);
		};
	}

	private static final Map<TractionId,Set<Reference>> getReferencesByEntry(Entry ent) {
		if (ent==null) {
			return ImmutableMap.of();
		}
		Map<TractionId,Set<Reference>> id2refs = new LinkedHashMap<>();
		ent.getReferences().getAllSignificantReferences(Reference.DIRECTION_OUTGOING).forEachRemaining(referenceCollector(id2refs));
		return id2refs;
	}

	/**
	 * Each user is mapped to itself so that the generic keyed diff puts the user on the side where
	 * it is present and null on the other; a HashMap is used, so the order of users is not kept.
	 */
	private static final Map<User,User> getUserMap(Entry ent, Entry.UserRole role) {
		if (ent==null) {
			return ImmutableMap.of();
		}
		Map<User,User> map = new HashMap<>();
		role.getUsersForEntry(ent).getAll().forEachRemaining(u->map.put(u, u));
		return map;
	}

	/**
	 * Inner, not static, so getOldVersion and getNewVersion answer from the enclosing comparison
	 * rather than from stored copies.
	 */
	private final class DifferenceImpl<I,T> implements Entry.MetadataDifference<I,T> {

		private final I id;
		private final T oldValue;
		private final T newValue;
		private final Difference.Type diffType;

		private DifferenceImpl(I id, T oldValue, T newValue, Difference.Type diffType) {
			this.id = id;
			this.oldValue = oldValue;
			this.newValue = newValue;
			this.diffType = diffType;
		}

		@Override
		public final String toString() {
			// Example: id "title" with CHANGED, old "a" and new "b" prints Difference:{title:a ->
			// b}; ADDED prints only "+" and the new value.
			String s = String.valueOf(id);
			String s2;
			switch (diffType) {
			case CHANGED:
				s2 = String.valueOf(oldValue) + " -> " + String.valueOf(newValue);
				break;
			case ADDED:
				s2 = "+" + String.valueOf(newValue);
				break;
			case REMOVED:
				s2 = "-" + String.valueOf(oldValue);
				break;
			case SAME:
				s2 = "(none)";
				break;
			default:
				throw new MatchException(null, null);
			}
			return "Difference:{" + s +":" + s2 + "}";
		}
		@Override
		@SuppressWarnings("unchecked")
		public final boolean equals(Object o) {
			// Equality needs all four fields to match, while hashCode uses only id; this stays
			// consistent because equal diffs always share an id. Role diffs all carry the same
			// role as id, so equals alone tells them apart.
			if (o instanceof DifferenceImpl) {
				DifferenceImpl<I,T> other = (DifferenceImpl<I,T>)o;
				if (Objects.equals(id,other.id) &&
				    Objects.equals(oldValue,other.oldValue) &&
				    Objects.equals(newValue,other.newValue) &&
				    diffType==other.diffType) {
					return true;
				}
			}
			return false;
		}
		@Override
		public final int hashCode() {
			return Objects.hash(id);
		}
		@Override
		public final I getId() {
			return id;
		}
		@Override
		public final Entry getOldVersion() {
			return oldVersion;
		}
		@Override
		public final Entry getNewVersion() {
			return newVersion;
		}
		@Override
		public final T getOld() {
			return oldValue;
		}
		@Override
		public final T getNew() {
			return newValue;
		}
		@Override
		public final Difference.Type getDiffType() {
			return diffType;
		}
		/**
		 * True for every type except SAME; the omitUnchanged filters depend on this test.
		 */
		public final boolean changed() {
			return diffType!=Difference.Type.SAME;
		}
	}

	private EntryMetadataDifferences(
			AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> oldVersion,
			AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> newVersion) {
		this.oldVersion = oldVersion;
		this.newVersion = newVersion;
	}

	@Override
	public final Entry getOldVersion() {
		return oldVersion;
	}

	@Override
	public final Entry getNewVersion() {
		return newVersion;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final Set<? extends Entry.MetadataDifference<String, String>> entryProperties(boolean omitUnchanged) {
		if (entryProperties==null) {
			entryProperties = computeEntryPropertiesDiff();
		}
		// The filtered branch builds a fresh immutable set on each call; the unfiltered branch
		// returns the cached set itself, cast only to widen its element type.
		return omitUnchanged ? ImmutableSet.copyOf(entryProperties.stream().filter(DifferenceImpl::changed).iterator()) : (Set<? extends Entry.MetadataDifference<String,String>>)entryProperties;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final Set<? extends Entry.MetadataDifference<Integer,Attachment>> attachments(boolean omitUnchanged) {
		if (attachments==null) {
			attachments = computeAttachmentsDiff();
		}
		return omitUnchanged ? ImmutableSet.copyOf(attachments.stream().filter(DifferenceImpl::changed).iterator()) : (Set<? extends Entry.MetadataDifference<Integer,Attachment>>)attachments;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final Set<? extends Entry.MetadataDifference<TractionId,Set<Reference>>> outgoingReferencesByEntry(boolean omitUnchanged) {
		if (outgoingReferencesByEntry==null) {
			outgoingReferencesByEntry = computeOutgoingReferencesDiff();
		}
		return omitUnchanged ? ImmutableSet.copyOf(outgoingReferencesByEntry.stream().filter(DifferenceImpl::changed).iterator()) : (Set<? extends Entry.MetadataDifference<TractionId,Set<Reference>>>)outgoingReferencesByEntry;
	}

	@Override
	public final Set<? extends Entry.MetadataDifference<DateType,UTCDisplayDate>> standardDates(boolean omitUnchanged) {
		if (standardDates==null) {
			standardDates = computeStandardDatesDiff();
		}
		return omitUnchanged ? ImmutableSet.copyOf(standardDates.stream().filter(DifferenceImpl::changed).iterator()) : standardDates;
	}

	@Override
	public final Set<? extends Entry.MetadataDifference<Entry.UserRole, User>> userRoles(boolean omitUnchanged) {
		if (userRoles==null) {
			userRoles = computeUserRolesDiff();
		}
		return omitUnchanged ? ImmutableSet.copyOf(userRoles.stream().filter(DifferenceImpl::changed).iterator()) : userRoles;
	}

	private final Set<DifferenceImpl<String,String>> computeEntryPropertiesDiff() {
		return createKeyedValueDifferences(e->e==null ? ImmutableMap.<String,String>of() : e.getProperties().getAllProperties());
	}

	private final Set<DifferenceImpl<Integer,Attachment>> computeAttachmentsDiff() {
		// Attachments alone are sorted, by integer id; the other keyed categories keep the order
		// of the key union.
		return createKeyedValueDifferences(EntryMetadataDifferences::getAttachmentMap, Comparator.comparing(DifferenceImpl::getId));
	}

	private final Set<DifferenceImpl<TractionId,Set<Reference>>> computeOutgoingReferencesDiff() {
		return createKeyedValueDifferences(EntryMetadataDifferences::getReferencesByEntry);
	}

	private final Set<DifferenceImpl<DateType,UTCDisplayDate>> computeStandardDatesDiff() {
		ImmutableSet.Builder<DifferenceImpl<DateType,UTCDisplayDate>> results = ImmutableSet.builder();
		// The dates compared depend on the kind of the new version, or of the old one when the
		// new version is absent. A kind not listed here yields an empty set.
		final AbstractEntry<?,?,?,?,?,?,?,?> kind = newVersion!=null ? newVersion : oldVersion;
		if (kind.isTask()) {
			results.add(createDateDiff(Entry.STANDARD_DATE_START));
			results.add(createDateDiff(Entry.STANDARD_DATE_DUE));
		} else if (kind.isMilestone() || kind.isGoal()) {
			results.add(createDateDiff(Entry.STANDARD_DATE_DUE));
		} else if (kind.isEvent()) {
			results.add(createDateDiff(Entry.STANDARD_DATE_START));
			results.add(createDateDiff(Entry.STANDARD_DATE_END));
		}
		// ImmutableSet keeps insertion order, so dates come out start, due, end as added above.
		return results.build();
	}

	private final Set<DifferenceImpl<Entry.UserRole,User>> computeUserRolesDiff() {
		ImmutableSet.Builder<DifferenceImpl<Entry.UserRole,User>> results = ImmutableSet.builder();
		// Roles are chosen from the kind of the new version, or of the old one when the new version
		// is absent, as with dates. Other kinds get an empty set.
		final AbstractEntry<?,?,?,?,?,?,?,?> kind = newVersion!=null ? newVersion : oldVersion;
		if (kind.isTask()) {
			results.addAll(createUserRoleDiffs(Entry.StandardAuthoredUserRole.ASSIGNEE));
			results.addAll(createUserRoleDiffs(Entry.StandardAuthoredUserRole.SUBSCRIBER));
		} else if (kind.isGoal()) {
			results.addAll(createUserRoleDiffs(Entry.StandardAuthoredUserRole.MEMBER));
			results.addAll(createUserRoleDiffs(Entry.StandardAuthoredUserRole.OWNER));
		} else if (kind.isEvent()) {
			results.addAll(createUserRoleDiffs(Entry.StandardAuthoredUserRole.INVITEE));
		}
		return results.build();
	}

	private final <I,T> DifferenceImpl<I,T> createDiff(I id, Function<? super Entry,? extends T> get) {
		// get is applied to a null version as well, so any accessor passed in must not be called
		// on null. The date accessor checks for an absent side first.
		return createDiff(id, get.apply(oldVersion), get.apply(newVersion));
	}
    /**
     * The difference type is derived from the pair alone, so the same pair of values always gets
     * the same type whatever the id.
     */
    private final <I,T> DifferenceImpl<I,T> createDiff(I id, T oldValue, T newValue) {
    	return new DifferenceImpl<>(id, oldValue, newValue, Difference.Type.get(oldValue,newValue));
    }

    private final DifferenceImpl<DateType,UTCDisplayDate> createDateDiff(DateType type) {
		return createDiff(type, e->e==null ? null : e.getStandardDate(type));
	}

    private final Set<DifferenceImpl<Entry.UserRole,User>> createUserRoleDiffs(Entry.UserRole role) {
		return createKeyedMultiValueDifferences(role, e->EntryMetadataDifferences.getUserMap(e, role));
	}

    @SuppressWarnings("unchecked")
	private final <I,T> Set<DifferenceImpl<I,T>> createKeyedMultiValueDifferences(
    		final I id,
    		Function<? super Entry,? extends Map<T,T>> get) {

    	final Map<T,T> newValues = get.apply(newVersion);
    	final Map<T,T> oldValues = get.apply(oldVersion);
    	DiffResultsBuilder<I,T> results = new UnorderedDiffResultsBuilder<>();
		// Every diff here shares the role as its id; a user present in both versions produces a
		// diff whose old and new values are that same user.
		for (T value : Sets.union(newValues.keySet(), oldValues.keySet())) {
			results.add(createDiff(id, oldValues.get(value), newValues.get(value)));
		}
		return results.build();
	}

    private final <I,T> Set<DifferenceImpl<I,T>> createKeyedValueDifferences(
    		Function<? super Entry,? extends Map<I,T>> get) {
    	return createKeyedValueDifferences(get, null);
    }

    private final <I,T> Set<DifferenceImpl<I,T>> createKeyedValueDifferences(
    		Function<? super Entry,? extends Map<I,T>> get,
    		Comparator<DifferenceImpl<I,T>> order) {

    	final Map<I,T> newValues = get.apply(newVersion);
    	final Map<I,T> oldValues = get.apply(oldVersion);

    	DiffResultsBuilder<I,T> results;
    	if (order==null) {
    		results = new UnorderedDiffResultsBuilder<>();
    	} else {
    		results = new OrderedDiffResultsBuilder<>(order);
    	}
		// Sets.union iterates the new version's keys first, then keys found only in the old one.
		// Example: old {1:a, 2:b} and new {2:c, 3:d} give diffs for 2 (b to c), 3 (null to d) and
		// 1 (a to null), in that order unless a comparator re-sorts them.
		for (I id : Sets.union(newValues.keySet(), oldValues.keySet())) {
			results.add(createDiff(id, oldValues.get(id), newValues.get(id)));
		}
		return results.build();
	}

    /**
     * Builds a difference with any type the caller gives, bypassing Difference.Type.get, so the
     * type need not match the values.
     */
    @VisibleForTesting
	final <I,T> Entry.MetadataDifference<I,T> createDifferenceForTesting(I id, T oldValue, T newValue, Difference.Type diffType) {
		return new DifferenceImpl<>(id, oldValue, newValue, diffType);
	}

	/**
	 * Lets createKeyedValueDifferences swap between insertion order and comparator order without
	 * changing its loop.
	 */
	private interface DiffResultsBuilder<I,T> {
		void add(DifferenceImpl<I,T> diff);
		Set<DifferenceImpl<I,T>> build();
	}

	/**
	 * The TreeSet treats diffs that the comparator ranks equal as duplicates and keeps the first;
	 * since map keys are unique and the comparator is by id, nothing is lost here.
	 */
	private static final class OrderedDiffResultsBuilder<I,T> implements DiffResultsBuilder<I,T> {
		private final SortedSet<DifferenceImpl<I,T>> results;
		private OrderedDiffResultsBuilder(Comparator<DifferenceImpl<I,T>> order) {
			this.results = new TreeSet<>(order);
		}
		@Override
		public final void add(DifferenceImpl<I, T> diff) {
			results.add(diff);
		}
		@Override
		public final Set<DifferenceImpl<I, T>> build() {
			// copyOfSorted keeps the comparator, so the returned set stays ordered by it.
			return ImmutableSortedSet.copyOfSorted(results);
		}
	}

	/**
	 * Keeps insertion order and drops diffs that are equal under DifferenceImpl.equals.
	 */
	private static final class UnorderedDiffResultsBuilder<I,T> implements DiffResultsBuilder<I,T> {
		private final ImmutableSet.Builder<DifferenceImpl<I,T>> results;
		private UnorderedDiffResultsBuilder() {
			results = ImmutableSet.builder();
		}
		@Override
		public final void add(DifferenceImpl<I, T> diff) {
			results.add(diff);
		}
		@Override
		public final Set<DifferenceImpl<I, T>> build() {
			return results.build();
		}
	}
}

package core.traction.sdk;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelsQuery;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.LabelName_;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;

/**
 * Contains the implementation and internal API for a <code>Label</code> query.
 * <p>
 * There are several kinds of queries:
 * <ul>
 * <li>The empty query: a query with no <code>LabelName</code> instances.
 * <li>The one-label query: a query for a single <code>LabelName</code>.
 * <li>The normal query: a query for one or more <code>LabelName</code>
 * instances.
 * </ul>
 */
public abstract class LabelsQueryImpl<L extends LabelName_> implements LabelsQuery {
	/**
	 * A filter that selects <code>LabelName</code> instances of the requested
	 * type that are valid, exist, and may be seen by the current user.
	 */
	private static final class LabelNameQueryFilter<L extends LabelName_> implements Predicate<LabelName> {
		private final TractionSecurityManager_ security;
		private final Class<L> labelNameType;

		static final <L extends LabelName_> LabelNameQueryFilter<L> createInstance(Context_ ctx, Class<L> labelNameType) {
			return new LabelNameQueryFilter<L>(ctx.security(), labelNameType);
		}

		private LabelNameQueryFilter(TractionSecurityManager_ security, Class<L> labelNameType) {
			this.security = security;
			this.labelNameType = labelNameType;
		}

		@Override
		public final String toString() {
			return "LabelNameQueryFilter:" +
							security +
							':' +
							labelNameType.getSimpleName();
		}

		@Override
		public final boolean test(LabelName labelName) {
			// All four checks must pass. The cheap type and validity checks run before exists()
			// and the permission check, and a label of another type is rejected before any lookup.
			if (labelNameType.isInstance(labelName) &&
							labelName.isValid() &&
							labelName.exists() &&
							security.checkSeeLabelQ(labelName)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * The output of mapping an instance of <code>LabelName</code> by checking
	 * permissions, in order to allow it as a member of a search query.
	 */
	private enum AllowedStatus {
		ALLOWED(true),
		ALLOWED_WITH_READ_PERMISSION_CHECKS_FOR_ENTRIES(true, true),
		DENIED(false)
		;

		private final boolean allowed;
		private final boolean requiresReadPermissionTestForEntries;

		AllowedStatus(boolean allowed) {
			this(allowed, false);
		}

		AllowedStatus(boolean allowed, boolean requiresReadPermissionTestForEntries) {
			this.allowed = allowed;
			this.requiresReadPermissionTestForEntries = requiresReadPermissionTestForEntries;
		}

		public final boolean isAllowed() {
			return allowed;
		}

		public final boolean requiresReadPermissionTestForEntries() {
			return requiresReadPermissionTestForEntries;
		}
	}

	/**
	 * A function that maps a <code>LabelName</code> instance to an <code>AllowedStatus</code> instance.
	 *
	 * @see LabelNameQueryFilter
	 */
	private static final class LabelNameAllowedStatusMapper<L extends LabelName_> implements Function<LabelName, AllowedStatus> {
		private final TractionSecurityManager_ security;
		private final Predicate<LabelName> filter;

		static final <L extends LabelName_> LabelNameAllowedStatusMapper<L> createInstance(Context_ ctx, Class<L> labelNameType) {
			return new LabelNameAllowedStatusMapper<L>(ctx.security(), LabelNameQueryFilter.<L>createInstance(ctx, labelNameType));
		}

		private LabelNameAllowedStatusMapper(TractionSecurityManager_ security, Predicate<LabelName> filter) {
			this.security = security;
			this.filter = filter;
		}

		@Override
		public final String toString() {
			return "LabelNameAllowedStatusMapper:"+filter;
		}

		@Override
		public final AllowedStatus apply(LabelName labelName) {
			if (this.filter.test(labelName)) {
				// Passing the filter only means the label may be seen. Entries carrying it may
				// still be unreadable, so the label is kept but flagged for per-entry READ checks.
				if (userWithAccessMightNotReadCrossLabeledEntry(labelName, security)) {
					return AllowedStatus.ALLOWED_WITH_READ_PERMISSION_CHECKS_FOR_ENTRIES;
				} else {
					return AllowedStatus.ALLOWED;
				}
			} else {
				// DENIED labels are dropped silently by the builder rather than failing the query.
				return AllowedStatus.DENIED;
			}
		}
	}

	/**
	 * An abstract version of <code>LabelsQueryImpl</code> in which there is a
	 * requested <code>Label</code> <code>Status</code>.
	 */
	private static abstract class AbstractLabelsQueryImpl<L extends LabelName_> extends LabelsQueryImpl<L> {
		/**
		 * The <code>Status</code> used to filter labels on each <code>Entry</code>.
		 */
		private final Label.Status status;

		AbstractLabelsQueryImpl(Label.Status status) {
			this.status = status;
		}

		@Override
		public final Label.Status getLabelStatus() {
			return status;
		}
	}

	/**
	 * Contains the implementation of a <code>LabelsQueryImpl</code> that is
	 * empty, i.e. contains no <code>LabelName</code> instances.
	 */
	private static final class EmptyLabelsQueryImpl<L extends LabelName_> extends AbstractLabelsQueryImpl<L> {
		/**
		 * Only CURRENT has a shared instance, so callers must not compare empty queries by
		 * identity for other statuses.
		 */
		private static final EmptyLabelsQueryImpl<?> CURRENT = new EmptyLabelsQueryImpl<>(Label.Status.CURRENT);

		static final <L extends LabelName_> EmptyLabelsQueryImpl<L> getInstance(Label.Status status) {
			if (status == Label.Status.CURRENT) {
				// This unchecked cast is harmless because the empty query holds no L values and
				// returns only empty collections.
				return (EmptyLabelsQueryImpl<L>) CURRENT;
			} else {
				// For any status other than CURRENT, each call builds a new empty query.
				return new EmptyLabelsQueryImpl<L>(status);
			}
		}

		private EmptyLabelsQueryImpl(Label.Status status) {
			super(status);
		}

		@Override
		public final Iterable<LabelsQueryImpl<L>> getQueriesForEachLabelName() {
			return Collections.<LabelsQueryImpl<L>>emptyList();
		}

		@Override
		public final boolean checkReadPermissionOfLabeledEntryIteratorResults() {
			return false;
		}

		@Override
		public final SequencedSet<L> getRequestedLabelNames() {
			return SequencedSetUtil.<L>emptySequencedSet();
		}

		@Override
		public final boolean isEmpty() {
			return true;
		}
	}

	/**
	 * Contains the implementation of a "normal" <code>LabelsQueryImpl</code>,
	 * i.e. one that contains one or more instances of <code>LabelName</code>.
	 */
	private static final class NormalLabelsQueryImpl<L extends LabelName_> extends AbstractLabelsQueryImpl<L> {
		/**
		 * A "sequenced set" of all of the <code>Label</code> names requested.
		 */
		private final SequencedSet<L> requestedLabels;

		/**
		 * The requested <code>LabelName</code> instances for which a READ
		 * permission check must also be performed on each labeled
		 * <code>Entry</code>.
		 */
		private final Set<L> requirePermissionFilter;

		private NormalLabelsQueryImpl(Label.Status status, SequencedSet<L> requestedLabels, Set<L> requirePermissionFilter) {
			super(status);

			this.requestedLabels = requestedLabels;
			this.requirePermissionFilter = requirePermissionFilter;
		}

		@Override
		public final String toString() {
			StringBuilder buff = new StringBuilder("Normal LabelsQueryImpl");
			// The marker shows whether any requested label needs per-entry READ checks.
			if (checkReadPermissionOfLabeledEntryIteratorResults()) {
				buff.append(" (permission filter required)");
			}
			buff.append(':');
			buff.append(requestedLabels);
			return buff.toString();
		}

		@Override
		public final SequencedSet<L> getRequestedLabelNames() {
			return requestedLabels;
		}

		@Override
		public final boolean isEmpty() {
			return false;
		}

		@Override
		public final Iterable<? extends LabelsQueryImpl<L>> getQueriesForEachLabelName() {
			// The iterable is lazy. Each iteration makes fresh single-label queries from the live
			// requestedLabels set, which the builder shares.
			return ()->requestedLabels.stream()
					.map(this::createSingleLabelNameQueryImpl)
					.iterator();
		}

		@Override
		public final boolean checkReadPermissionOfLabeledEntryIteratorResults() {
			// One flagged label is enough to make the whole query check entries, even if other
			// labels do not need it.
			if (requirePermissionFilter.isEmpty()) {
				return false;
			} else {
				return true;
			}
		}

		private final LabelsQueryImpl<L> createSingleLabelNameQueryImpl(L labelName) {
			// This is an inner-class instance so the single-label query can reach the parent's
			// requirePermissionFilter and status.
			return new SingleLabelQueryImpl(labelName);
		}

		/**
		 * Contains a single-<code>LabelName</code> implementation of
		 * <code>LabelsQueryImpl</code>.
		 */
		private final class SingleLabelQueryImpl extends LabelsQueryImpl<L> {
			private final L labelName;

			private SingleLabelQueryImpl(L labelName) {
				this.labelName = labelName;
			}

			@Override
			public final Iterable<LabelsQueryImpl<L>> getQueriesForEachLabelName() {
				// A single-label query splits into a one-element list holding itself.
				return ImmutableList.<LabelsQueryImpl<L>>of(this);
			}

			@Override
			public final boolean checkReadPermissionOfLabeledEntryIteratorResults() {
				// This asks only whether its own label needs entry checks. For labels {A, B} with
				// only B flagged, the query for A returns false.
				return requirePermissionFilter.contains(labelName);
			}

			@Override
			public final SequencedSet<L> getRequestedLabelNames() {
				return SequencedSetUtil.singletonSequencedSet(labelName);
			}

			@Override
			public final boolean isEmpty() {
				return false;
			}

			@Override
			public final Label.Status getLabelStatus() {
				// The status comes from the enclosing query instead of being copied, so both
				// always agree.
				return NormalLabelsQueryImpl.this.getLabelStatus();
			}
		}
	}

	/**
	 * Implements a builder pattern to create instances of
	 * <code>LabelsQueryImpl</code>, using sets as collectors to accumulate
	 * the final query contents.
	 */
	private static final class BuilderImpl<L extends LabelName_> implements LabelsQuery.Builder {
		/**
		 * The status that is set on the resulting query.
		 */
		private final Label.Status status;

		/**
		 * A function that performs any other required checks on a candidate
		 * <code>LabelName</code> instance.
		 */
		private final Function<? super LabelName, AllowedStatus> allowedTest;

		/**
		 * An insertion-ordered set used to dedupe the labels added to this
		 * builder.
		 */
		private final SequencedSet<L> labelNames = new LinkedHashSet<L>();

		/**
		 * This holds the subset of labelNames whose entries need a READ check. It is a subset
		 * because a label is added here only after it was added to labelNames.
		 */
		private final Set<L> requirePermissionFilter = new HashSet<L>();

		private final Class<L> labelNameType;

		private BuilderImpl(Label.Status status, Function<? super LabelName, AllowedStatus> allowedTest, Class<L> labelNameType) {
			this.status = status;
			this.allowedTest = allowedTest;
			this.labelNameType = labelNameType;
		}

		@Override
		public final BuilderImpl<L> add(LabelName labelName) {
			AllowedStatus allowedStatus = allowedTest.apply(labelName);
			if (allowedStatus.isAllowed()) {
				@SuppressWarnings("unchecked")
				L labelNameImpl = labelNameType.cast(labelName);
				// A label added twice keeps its first position and is stored once. Its permission
				// flag is computed again, with the same result.
				labelNames.add(labelNameImpl);
				if (allowedStatus.requiresReadPermissionTestForEntries()) {
					requirePermissionFilter.add(labelNameImpl);
				}
			}
			return this;
		}

		@Override
		public final BuilderImpl<L> addAll(Collection<? extends LabelName> labelNames) {
			// A null or empty collection leaves the builder unchanged instead of throwing.
			if (!CollectionsUtil.isNullOrEmpty(labelNames)) {
				labelNames.forEach(this::add);
			}
			return this;
		}

		@Override
		public final BuilderImpl<L> addAll(Stream<? extends LabelName> labelNames) {
			if (labelNames != null) {
				// forEachOrdered keeps the stream's encounter order even for parallel streams,
				// because labelNames records insertion order.
				labelNames.forEachOrdered(this::add);
			}
			return this;
		}

		@Override
		public final LabelsQueryImpl<L> build() {
			// If every label was denied, this returns the empty query, not a normal query with no
			// labels.
			if (labelNames.isEmpty()) {
				return EmptyLabelsQueryImpl.getInstance(status);
			} else {
				// These sets are passed without copying, so calling add after build changes a
				// query that was already built.
				return new NormalLabelsQueryImpl<L>(status, labelNames, requirePermissionFilter);
			}
		}
	}

	/**
	 * Creates a new instance of <code>LabelsQueryImpl</code> from parameters.
	 */
	public static final <L extends LabelName_> LabelsQueryImpl<L> createInstance(Context_ ctx, Label.Status status, LabelNameIterator labelNames, Class<L> type) {
		// Inactive labels are always dropped on this path.
		return createInstance(ctx, status, labelNames.stream(), type, false);
	}

	/**
	 * Creates a new instance of <code>LabelsQueryImpl</code> from parameters.
	 */
	public static final <L extends LabelName_> LabelsQueryImpl<L> createInstance(Context_ ctx, Label.Status status, Collection<? extends LabelName> labelNames, Class<L> type, boolean includeInactive) {
		// This returns early for null as well as empty, because calling stream() on null would
		// throw.
		if (CollectionsUtil.isNullOrEmpty(labelNames)) {
			return EmptyLabelsQueryImpl.getInstance(status);
		}

		return createInstance(ctx, status, labelNames.stream(), type, includeInactive);
	}

	/**
	 * Creates a new instance of <code>LabelsQueryImpl</code> from parameters.
	 */
	public static final <L extends LabelName_> LabelsQueryImpl<L> createInstance(Context_ ctx, Label.Status status, Stream<? extends LabelName> labelNames, Class<L> labelNameType, boolean includeInactive) {
		// The active filter runs before the permission mapping, so inactive labels are never
		// checked.
		if (!includeInactive) {
			labelNames = labelNames.filter(ActiveStatusFilter.ACTIVE::matchesLabelName);
		}
		return builderInternal(ctx, status, labelNameType)
				.addAll(labelNames)
				.build();
	}

	/**
	 * Creates a builder that can be used to define query parameters and
	 * return a new instance of <code>LabelsQueryImpl</code>.
	 */
	public static final <L extends LabelName_> Builder builder(Context_ ctx, Label.Status status, Class<L> labelNameType) {
		return builderInternal(ctx, status, labelNameType);
	}

	private static final <L extends LabelName_> BuilderImpl<L> builderInternal(Context_ ctx, Label.Status status, Class<L> labelNameType) {
		// The context is checked here because the mapper calls ctx.security() at construction.
		Objects.requireNonNull(ctx, "Context");
		Objects.requireNonNull(status, "status");
		Objects.requireNonNull(labelNameType, "label name type");

		return new BuilderImpl<L>(
				status,
				LabelNameAllowedStatusMapper.<L>createInstance(ctx, labelNameType),
				labelNameType);
	}

	/**
	 * Determines if a user (determined by the provided security manager) with
	 * sufficient permission to see a given <code>LabelName</code> might *NOT*
	 * be allowed to see all of the <code>Entry</code> instances on which that
	 * <code>LabelName</code> instance might be "labeled".
	 * <p>
	 * The basic logic is as follows:
	 * <ul>
	 * <li>If the user does not have READ permission on the label's project,
	 * return <code>true</code>.
	 * <li>If the labelName is not a system label, return <code>false</code>.
	 * <li>Otherwise, this system <code>LabelName</code> instance might be set
	 * on an <code>Entry</code> the user cannot read, so return
	 * <code>true</code>.
	 * </ul>
	 *
	 * @param labelName the <code>LabelName</code> instance to test.
	 * @param security the <code>SecurityManager</code> instance for the
	 * execution context.
	 * @return <code>true</code> when the user *might* not be permitted to see
	 * all of the <code>Entry</code> instances on which the <code>LabelName</code>
	 * instance might be "labeled"; otherwise, <code>false</code>.
	 */
	public static final boolean userWithAccessMightNotReadCrossLabeledEntry(LabelName labelName, TractionSecurityManager security) {
		// Seeing the label without READ on its project means some entries labeled with it may be
		// unreadable.
		if (!security.checkPermissionQ(labelName.getProject(), Permission.READ)) {
			return true;
		}

		// A non-system label in a readable project needs no per-entry check.
		if (!labelName.isSystem()) {
			return false;
		}

		// A system label can be set on entries in other projects, so READ on its own project does
		// not cover them.
		return true;
	}

	LabelsQueryImpl() {
	}

	/**
	 * Returns an insertion-ordered, duplicate-free <code>SequencedSet</code>
	 * of all the requested <code>Label</code> names.
	 */
	public abstract SequencedSet<L> getRequestedLabelNames();

	/**
	 * Returns an iterable on each requested <code>Label</code> name, in which
	 * each iterated instance is a query for that single <code>Label</code>
	 * name with this query's <code>Label</code> <code>Status</code>.
	 *
	 * @return an <code>Iterable</code> on each requested <code>Label</code> name.
	 */
	public abstract Iterable<? extends LabelsQueryImpl<L>> getQueriesForEachLabelName();

	/**
	 * Determines whether an invoker of a <code>Label</code> <code>Iterator</code>
	 * method on a query should check READ permission on each instance of
	 * <code>Label</code>'s <code>Entry</code>.
	 *
	 * @return <code>true</code> when the invoking method needs to perform a
	 * READ permission check for every <code>Entry</code> instance on which a
	 * requested <code>Label</code> instance is set; otherwise, <code>false</code>.
	 */
	public abstract boolean checkReadPermissionOfLabeledEntryIteratorResults();
}

/*
 * Builds label name iterators from raw label data that subclasses supply as a list for each
 * active-status filter. Each raw item is turned into a label name by the subclass's provider
 * function, then kept only if the context's security manager lets the user see it. Looking up a
 * single name goes through getLabelNameData and the same provider, but skips the visibility
 * filter.
 */
package core.traction.sdk;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.sdk.iter.LabelNameSeeFilter;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import tsi.sdk.Context_;

/** Base class for {@link AbstractLabelNameSet}
 * implementations that return complete sets of
 * raw label name data and filter them by
 * visibility.
 */
public abstract class AbstractSimpleLabelNameSet<D extends Object>
		extends AbstractLabelNameSet  {


	public AbstractSimpleLabelNameSet(
			Context_ 	ctx,
			Project_ 	 	project,
			String 		typePrefix) {

		super(ctx, project, typePrefix);
	}

	@Override
	public final LabelNameIterator getAll() {
		return filteredIterator(getRawLabelNames(ActiveStatusFilter.EITHER));
	}
	
	@Override
	public final LabelNameIterator getActive() {
		return filteredIterator(getRawLabelNames(ActiveStatusFilter.ACTIVE));
	}
	
	@Override
	public final LabelNameIterator getInactive() {
		return filteredIterator(getRawLabelNames(ActiveStatusFilter.INACTIVE));
	}

	@Override
	public final LabelName getLabelName(String name) {
		D raw = getLabelNameData(name);
		if (raw == null) {
			return null;
		}
		// No see-filter is applied here, unlike in the iterators, so a name left out of getAll can
		// still be returned by this lookup.
		return (LabelName)getLabelNameProvider().apply(raw);
	}

	private final LabelNameIterator filteredIterator(Collection<D> raw) {
		Predicate<LabelName> filter = new LabelNameSeeFilter(ctx.security());

		// The lambda builds a fresh stream over the raw collection each time iterator() is called.
		// Mapping and filtering therefore run lazily, and they run again on every iteration.
		Iterable<LabelName> labelNames = () -> raw
			.stream()
			.map(getLabelNameProvider())
			.filter(filter)
			.map(LabelName.class::cast)
			.iterator();

		return new CollectionLabelNameIterator(labelNames);
	}

	protected final Stream<D> rawLabelNames() {
		return rawLabelNames(ActiveStatusFilter.EITHER);
	}

	protected abstract Stream<D> rawLabelNames(ActiveStatusFilter activeState);

	protected final List<D> getRawLabelNames() {
		return getRawLabelNames(ActiveStatusFilter.EITHER);
	}
	
	protected abstract List<D> getRawLabelNames(ActiveStatusFilter activeState);

	protected abstract D getLabelNameData(String name);

	protected abstract Function<D, ? extends LabelName_> getLabelNameProvider();
}

package core.traction.sdk;

import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.FilteringLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.sdk.iter.LabelNameSeeFilter;

import java.util.function.Function;

import tsi.sdk.Context_;

/**
 * A LabelNameSet implementation based on storing some iterable structure of
 * raw label name data. (E.g., string text or integer ids)
 *
 * @param <D>  Underlying data type (e.g., Integer, String, etc.)
 */
public abstract class AbstractSimpleLabelNameSet<D>
       extends AbstractLabelNameSet {

    /**
     * Constructor
     *
     * @param ctx          the Context_
     * @param project      the Project
     * @param typePrefix   the ltype_prefix column
     */
    public AbstractSimpleLabelNameSet(Context_  ctx,
                                      Project_  project,
                                      String    typePrefix) {
        // The type prefix is handed to the base class unchanged; this class never reads it.
        super(ctx, project, typePrefix);
    }


    /**
     * Returns an iterator over all label names.
     *
     * @see com.bralatix.sdk.LabelNameSet#getAll()
     */
    @Override
    public final LabelNameIterator getAll() {
        // Each call builds a fresh iterator over a fresh raw iterable, so callers can iterate more
        // than once without sharing state.
        return filteredIterator(getAllLabelNamesRaw());
    }


    /**
     * @see com.bralatix.sdk.LabelNameSet#getActive()
     */
    @Override
    public final LabelNameIterator getActive() {
        return filteredIterator(getActiveLabelNamesRaw());
    }

    /**
     * @see com.bralatix.sdk.LabelNameSet#getInactive()
     */
    @Override
    public final LabelNameIterator getInactive() {
        return filteredIterator(getInactiveLabelNamesRaw());
    }


    /** Converts the raw data and keeps only the label names the current user may see. */
    private final LabelNameIterator filteredIterator(Iterable<D> raw) {
        // Raw values are converted lazily by the provider, then wrapped so that only names passing
        // the current user's see check are returned; a name the user cannot see is dropped, not
        // reported.
        return new FilteringLabelNameIterator(
                    new CollectionLabelNameIterator(
                          CollectionsUtil.convertingIterable(raw,
                                                             getLabelNameProvider())),
                    new LabelNameSeeFilter(ctx.security()));
    }

    /** Get the iterable raw data for all label names. */
    protected abstract Iterable<D> getAllLabelNamesRaw();

    /** Get the iterable raw data for all active label names. */
    protected abstract Iterable<D> getActiveLabelNamesRaw();

    /** Get the iterable raw data for all inactive label names. */
    protected abstract Iterable<D> getInactiveLabelNamesRaw();

    /** Return a converter function between the raw and live data. */
    protected abstract Function<D, ? extends LabelName_>
                            getLabelNameProvider();

}

package core.traction.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.CollectionLabelIterator;
import com.bralatix.sdk.iter.FilteringLabelIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.function.FunctionsUtil;

import core.traction.journal.atom.LabelName_;
import core.traction.sdk.LabelInstance;
import core.traction.sdk.Label_;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionSecurityManager_;

/**
 * All predicates here return true for items to exclude, not include.
 */
public final class LabelIteratorUtil
{
    private final static class LabelNameSubTypeFilter implements Predicate<Label>
    {
        private final Collection<String> subTypes;

        private LabelNameSubTypeFilter(Collection<String> subTypes)
        {
            this.subTypes = subTypes;
        }

        @Override
        public final boolean test(Label l)
        {
            LabelName labelName = l.getLabelName();
            // The cast assumes every LabelName is a LabelName_ and throws ClassCastException
            // otherwise.
            return !subTypes.contains(((LabelName_)labelName).getSubType());
        }
    }

    /**
     * Each instance is converted lazily as the iterable is walked, bound to the given request.
     */
    private final static Function<LabelInstance,Label_> getLabelProvider(CJournalRequest jrequest)
    {
        return new Function<LabelInstance,Label_>() {
            @Override
            public final Label_ apply(LabelInstance data)
            {
                return Label_.createInstance(data, jrequest);
            }
        };
    }

    /** returns a filter that flags labels whose sub type is not in the given collection */
    public final static Predicate<Label> getIncludeSystemSubTypeLabelNameFilter(Collection<String> subTypes)
    {
        return new LabelNameSubTypeFilter(subTypes);
    }

    /**
     * Filters the given iterator with a filter that require read permission
     * on the label name and with the given filter.
     */
    public final static LabelIterator filterLabelIterator(Context_ ctx, TractionIterator<Label> iterator, Predicate<Label> filter)
    {
        // The read permission filter is added first so it is checked before the caller's filter.
        List<Predicate<Label>> filters = new ArrayList<>(2);
        filters.add(labelNameReadPermissionFilter(ctx));
        filters.add(filter);

        return new FilteringLabelIterator(iterator, FunctionsUtil.<Label>getFirstOrMultiFilter(filters));
    }

    /**
     * @param include selects normal or system labels, NOTE: this is because we have to filter label instances as we
     *        cannot tell if a label name is a system name etc from the label instance not the label name (which
     *        might be unreadable).  Therefore the information retrieved from the Journal server may likely need to be
     *        filtered.
     *
     */
    public final  static LabelIterator getLabelIterator(Iterable<? extends LabelInstance> dataList, JournalRequest_ jreq, LabelIterator.Include include)
    {
        // Instances the user cannot read, or of the wrong system/normal type, are removed before
        // conversion.
        dataList = CollectionsUtil.filteringIterable(dataList,
                getLabelInstanceFilter(jreq.ctx.security(), include)
        );

        // convert the LabelInstance into Labels
        Iterable<Label_> i = CollectionsUtil.convertingIterable(dataList, getLabelProvider(jreq));
        return new CollectionLabelIterator(i);
    }

    /**
     * Returns a filter that flags labels whose label name the user cannot read.
     *
     */
    private final static Predicate<Label> labelNameReadPermissionFilter(Context_ ctx)
    {
        return new Predicate<Label>()
        {
            @Override
            public final boolean test(Label l)
            {
                // True means drop, for labels whose name is not readable.
                if(ctx.security().checkReadLabelQ(l.getLabelName()))
                {
                    return false;
                }
                return true;
            }

        };
    }

    private final static Predicate<LabelInstance> getLabelInstanceFilter(TractionSecurityManager_ security, LabelIterator.Include include)
    {
	// The see filter comes before the type filter, so unreadable names are dropped before their
	// type is checked.
	List<Predicate<LabelInstance>> filters = new ArrayList<Predicate<LabelInstance>>(2);
	filters.add(new LabelInstanceLabelNameSeeFilter(security));
	filters.add(new LabelInstanceLabelNameTypeFilter(include));
	
	return FunctionsUtil.<LabelInstance>getFirstOrMultiFilter(filters);
    }
}

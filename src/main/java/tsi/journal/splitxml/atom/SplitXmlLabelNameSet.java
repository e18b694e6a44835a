/*
 * Label-name set for one project and type prefix, built on AbstractSimpleLabelNameSet with plain
 * strings as the raw label data. The context, project and prefix go to the base class. The
 * overrides here supply the raw names, in stream and list form and filtered by active status, the
 * data for a single name, and the function that turns raw data into a LabelName_.
 */
package tsi.journal.splitxml.atom;

import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.sdk.AbstractSimpleLabelNameSet;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import tsi.sdk.Context_;

public final class SplitXmlLabelNameSet extends AbstractSimpleLabelNameSet<String> {

    public SplitXmlLabelNameSet(Context_ ctx, Project_ project, String typePrefix) {
        super(ctx, project, typePrefix);
    }


    protected final Stream<String> rawLabelNames(ActiveStatusFilter statusFilter) {
        throw new NotQuiteImplementedException();
    }

    protected final List<String> getRawLabelNames(ActiveStatusFilter statusFilter) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final String getLabelNameData(String name) {
        throw new NotQuiteImplementedException();
    }

    protected final Function<String, ? extends LabelName_> getLabelNameProvider() {
        throw new NotQuiteImplementedException();
    }
}

/*
 * Supplies the label names of one label type within a project to the shared label-name set logic.
 * It fetches JpaLabel rows from the repository label manager and wraps each as a DbLabelName
 * through provider. The base class receives the type's name, while the type itself is kept here
 * for the query.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.db.DbEngine;
import core.traction.db.atom.DbLabelName;
import core.traction.db.jpa.JpaLabel;
import core.traction.journal.atom.Project_;
import core.traction.sdk.AbstractSimpleLabelNameSet;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import tsi.sdk.Context_;

public final class DbLabelNameSet extends AbstractSimpleLabelNameSet<JpaLabel> {
    
    private final Function<JpaLabel, DbLabelName> provider = new Function<JpaLabel, DbLabelName>() {
        @Override
        public final DbLabelName apply(JpaLabel jpaLabelName) {
            return new DbLabelName(jpaLabelName);
        }
    };
    private final LabelType type;
    
    public DbLabelNameSet(Context_ ctx, Project_ proj, LabelType type) {
        super(ctx, proj, type.getName());
        this.type = type;
    }

    /**
     * Each call runs the label query again through getRawLabelNames; nothing is cached.
     */
    protected final Stream<JpaLabel> rawLabelNames(ActiveStatusFilter statusFilter) {
        return getRawLabelNames(statusFilter).stream();
    }

    protected final List<JpaLabel> getRawLabelNames(ActiveStatusFilter statusFilter) {
        // Filters by this set's label type, the project id held by the base class and the given
        // active-status filter.
        return DbEngine.getRepositoryQueryManager().getLabelManager().getLabelNames(
                type, project.getId(), statusFilter);
    }

    @Override
    protected final JpaLabel getLabelNameData(String name) {
        throw new NotQuiteImplementedException();
    }

    protected final Function<JpaLabel, DbLabelName> getLabelNameProvider() {
        return provider;
    }
}

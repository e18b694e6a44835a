/*
 * Supplies a form field with the milestones available to the current user at AUTHOR permission,
 * optionally narrowed by a goal and a project taken from the form values. getFieldData copies the
 * result of getMilestones into the list type the base class expects. getMilestones runs the query
 * that createMilestoneQueryParameters builds and turns a lookup failure into an empty result. Both
 * protected methods can be overridden to change the query or the source of milestones.
 */
package tsi.sdk.data.field.type;

import com.google.common.collect.ImmutableList;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.Milestone;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.rpc.query.MilestoneQueryParameters;
import com.bralatix.gwt.traction.server.GwtSdkServiceUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A data provider that can find the milestones available to the current user.
 */
public class MilestoneDataProvider extends AbstractDataProvider {
    public MilestoneDataProvider(final Context context,
                                 final FormDefinition form,
                                 final Field field) {
        super(context, form, field);
    }

    @Override
    public ArrayList<ViewContent> getFieldData(final GetProperty formProperties) {
        // Copying into a new ArrayList matches the ArrayList return type; each Milestone is stored
        // as a ViewContent.
        return new ArrayList<>(getMilestones(formProperties));
    }

    protected Collection<Milestone> getMilestones(final GetProperty formProperties) {
        try {
            return GwtSdkServiceUtil.findMilestones(context,
                                                    createMilestoneQueryParameters(formProperties));
        } catch (final GwtTractionException e) {
            // A failed lookup is logged under the forms category and returns an empty immutable
            // list, so the field offers no milestones instead of failing.
            Debug.logWarning(Debug.forms,
                             e,
                             "Milestone lookup failed");
            return ImmutableList.of();
        }
    }

    protected MilestoneQueryParameters createMilestoneQueryParameters(final GetProperty formProperties) {
        // The goal comes from the form value named goal, read as an FQID; when that yields null,
        // the query has no goal restriction.
        final TractionId goalId = getTractionIdFromFqid(context,
                                                        formProperties,
                                                        "goal");
        final Goal goal;
        if (goalId == null) {
            goal = null;
        } else {
            goal = new Goal(RpcFactory.createTractionId(context,
                                                        goalId));
        }

        // A null project from the form properties likewise leaves the query without a project
        // restriction.
        final Project project = getProject(context,
                                           formProperties);

        // At most 250 milestones are requested, limited to AUTHOR permission, with the client-side
        // project and goal built above or null.
        return MilestoneQueryParameters.createDefaultInstance(
                null,
                "proteus",
                null,
                250, // limit
                Permission.AUTHOR,
                project == null ? null
                                : RpcFactory.createProject(context,
                                                           project),
                goal,
                true
        );
    }
}

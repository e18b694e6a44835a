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
 * Fetches {@link Milestone} objects for use in the Milestone and MilestoneSelector fields.
 */
public class MilestoneDataProvider extends AbstractDataProvider
    {

    public MilestoneDataProvider(final Context context, final FormDefinition definition, final Field field)
        {
        super(context, definition, field);
        }

    @Override
    public ArrayList<ViewContent> getFieldData(final GetProperty formValues)
        {
        return new ArrayList<>(getMilestones(formValues));
        }

    /**
     * Lookup failures are logged and turned into an empty list, so the form still renders without
     * milestones.
     */
    protected Collection<Milestone> getMilestones(final GetProperty formValues)
        {
        try
            {
            return GwtSdkServiceUtil.findMilestones(context,
                                                    createMilestoneQueryParameters(formValues));
            }
        catch (GwtTractionException e)
            {
            Debug.logWarning(Debug.forms, e, "Milestone lookup failed");
            // The list is immutable; callers copy it before changing it, as getFieldData does.
            return ImmutableList.of();
            }
        }

    /**
     * Build the criteria used to filter the results we want.
     * <p>
     * Default implementation restricts the query to the "goal" and the project found in the form values, if any.
     *
     * @param formValues The values associated with the form this field is a part of.
     * @return The MilestoneQueryParameters to use for the query.
     */
    protected MilestoneQueryParameters createMilestoneQueryParameters(final GetProperty formValues)
        {
        // Both filters are optional: a missing goal or project passes null, which leaves that
        // criterion out.
        final TractionId goalId  = getTractionIdFromFqid(context, formValues, "goal");

        com.bralatix.gwt.traction.client.Goal goal = goalId == null ? null : new Goal(RpcFactory.createTractionId(goalId));

        final Project project = getProject(context, formValues);

        // Results are limited to 250 milestones on which the user has at least AUTHOR permission.
        return MilestoneQueryParameters.createDefaultInstance(null,
                                                              "proteus",
                                                              null,
                                                              250,
                                                              Permission.AUTHOR,
                                                              project == null ? null : RpcFactory.createProject(project),
                                                              goal,
                                                              true);
        }
    }

/*
 * Supplies goal options for a form field by running a goal query built from the form values and
 * scoped to the project that getProject finds. A failed lookup is logged and yields an empty list,
 * so the field shows no options instead of an error.
 */
package tsi.sdk.data.field.type;

import com.google.common.collect.ImmutableList;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.rpc.query.GoalQueryParameters;
import com.bralatix.gwt.traction.server.GwtSdkServiceUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collection;

/**
 * @see GoalQueryParameters
 * @see GwtSdkServiceUtil#findGoals(Context, GoalQueryParameters)
 */
public class GoalDataProvider extends AbstractDataProvider {

    public GoalDataProvider(Context context, FormDefinition definition, Field field) {
        super(context, definition, field);
    }

    @Override
    public final ArrayList<ViewContent> getFieldData(GetProperty formValues) {
        // Copied into a new list because getGoals may return an immutable empty list.
        return new ArrayList<ViewContent>(getGoals(formValues));
    }
    
    protected Collection<Goal> getGoals(final GetProperty formValues){
        try {
            return GwtSdkServiceUtil.findGoals(context, createGoalQueryParameters(formValues));
        } catch (final GwtTractionException e) {
            // The exception is logged rather than rethrown, and execution falls through to the
            // empty result.
            Debug.logWarning(Debug.forms, e, "Goals lookup failed");
        }
        
        return ImmutableList.of();
    }

    /**
     * Creates all the search/filter parameters for looking up available goals.
     */
    protected GoalQueryParameters createGoalQueryParameters(final GetProperty formValues) {
        // The project may be null; it is then passed to the query as null instead of being
        // converted.
        final Project project = getProject(context, formValues);
        
        // All other query arguments are fixed literals; only the project varies with the form
        // values.
        return GoalQueryParameters.createDefaultInstance(null, 
                                                         "proteus",
                                                         null, 250, Permission.AUTHOR, 
                                                         (project == null ? null : RpcFactory.createProject(context, project)));
    }

}

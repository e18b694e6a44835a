/*
 * Supplies a form field with the goals found by GwtSdkServiceUtil.findGoals. getFieldData calls
 * getGoals, which builds query parameters from the form's project and runs the lookup; subclasses
 * can override either step.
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

public class GoalDataProvider extends AbstractDataProvider {


	public GoalDataProvider(Context context, FormDefinition definition, Field field) {
		super(context, definition, field);
	}

    @Override
	public final ArrayList<ViewContent> getFieldData(final GetProperty formValues) {
		// Copies into a new ArrayList because getGoals may return an immutable list.
		return new ArrayList<ViewContent>(getGoals(formValues));
	}

	/**
	 * @param formValues the current form values
	 * @return the goals rpc
	 */
	protected Collection<Goal> getGoals(final GetProperty formValues) {
		final GoalQueryParameters params = createGoalQueryParameters(formValues);
		try {
			return GwtSdkServiceUtil.findGoals(context, params);
		} catch (final GwtTractionException e) {
			// A failed lookup is logged and yields an empty list, so the field shows no goals
			// instead of failing.
			Debug.logWarning(Debug.forms, e, "Goals lookup failed");
			return ImmutableList.of();
		}
	}

	protected GoalQueryParameters createGoalQueryParameters(GetProperty formValues) {
		// When getProject finds no project in the form values, the query is given a null project.
		final Project project = getProject(context, formValues);
		final GoalQueryParameters params = GoalQueryParameters.createDefaultInstance(
				null, "proteus", null, 250, Permission.AUTHOR,
				project==null? null : RpcFactory.createProject(project)
			);
		return params;
	}

}

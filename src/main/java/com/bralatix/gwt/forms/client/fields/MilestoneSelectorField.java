/*
 * Offers a list of milestones that depends on which goal is currently selected. The factory builds
 * the list box from the definition's properties and registers the field with the form bindings as
 * a milestone field. setGoalField subscribes the field to a goal source. Each goal selection that
 * differs from the stored one replaces currentGoal and, once the inherited didRender flag is set,
 * reloads the items. refresh asks the SDK service for milestones using query parameters that carry
 * the current project and goal, and hands the result list to the caller's callback.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ListBox;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.Milestone;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.rpc.query.MilestoneQueryParameters;

import java.util.ArrayList;

public class MilestoneSelectorField extends AbstractEntryLabelSelectorField<Milestone> implements MilestoneField
{

	public static final class Factory implements FieldFactory<ListBox>
	{
		@Override
		public Field<ListBox> createField(FormContext formctx, FieldDefinition definition)
		{
			MilestoneSelectorField field = new MilestoneSelectorField(definition.getName(), GoalSelectorField.getListBoxForFieldProperties(definition.getProperties()));
			formctx.getBindings().addMilestoneField(field);
			return field;
		}
	}

	/**
	 * Kept as one instance so the same handler object is added to every goal source passed to
	 * setGoalField.
	 */
	private final SelectionHandler<Goal> goalSelectionHandler = new SelectionHandler<Goal>()
	{
		@Override
		public void onSelection(SelectionEvent<Goal> event)
		{
			onGoalSelection(event.getSelectedItem());
		}
	};
	/**
	 * Starts null, so queries run without a goal until the first selection arrives.
	 */
	private Goal currentGoal;

	public MilestoneSelectorField(String name, ListBox box)
	{
		super(name, box);
	}

	@Override
	public void setGoalField(HasSelectionHandlers<Goal> goal)
	{
		goal.addSelectionHandler(goalSelectionHandler);
	}

	@Override
	public Milestone getBlank()
	{
		// An entry with empty text and no id, used as the field's empty choice.
		return new Milestone(null, "", null, null, 0, null);
	}

	@Override
	public Milestone getLoading()
	{
		return new Milestone(null, i18n.core.Loading() + i18n.core.ellipses(), null, null, 0, null);
	}

	@Override
	public void refresh(AsyncCallback<ArrayList<Milestone>> callback)
	{
		ServiceFactory.getSdkService().findMilestones(getQueryParameters(), callback);
	}

	private final MilestoneQueryParameters getQueryParameters()
	{
		// Rebuilt on every refresh so that the latest currentGoal and project are used; a null
		// goal is passed through unchanged.
		return MilestoneQueryParameters.createDefaultInstance(null, "proteus", null, 250,
				Permission.AUTHOR, getCurrentProject(), currentGoal, false);
	}

	private void onGoalSelection(Goal newGoal)
	{
		// Selecting the same goal again causes no reload, but while currentGoal is null every
		// event is applied, including repeated null selections.
		if (currentGoal == null || ! currentGoal.equals(newGoal))
		{
			currentGoal = newGoal;
			// Before rendering only the goal is stored, so a later refresh picks it up.
			if (didRender)
			{
				refreshItems();
			}
		}
	}

}

/*
 * Milestone combo box field whose suggestion oracle is narrowed by a linked project field and a
 * linked goal field. The factory builds it with the milestone combo box and registers it with the
 * form bindings as a milestone field. Each project or goal selection is copied into the oracle,
 * and then the combo box is refreshed. Linking a new field replaces the earlier handler
 * registration, and both registrations are removed on unload.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.Milestone;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.ComboBox;
import com.bralatix.gwt.traction.client.controls.ComboBoxFactory;
import com.bralatix.gwt.traction.client.controls.MilestoneOracle;
import com.bralatix.gwt.traction.client.controls.MilestoneSearch;

public class MilestoneComboBoxField extends ComboBoxField<Milestone, MilestoneOracle, MilestoneSearch>
        implements MilestoneField {

    public final static class Factory implements FieldFactory<ComboBox<Milestone, MilestoneOracle, MilestoneSearch>> {

        @Override
        public final MilestoneComboBoxField createField( FormContext formctx, FieldDefinition def ) {
            MilestoneComboBoxField field = new MilestoneComboBoxField( def.getName() );
            formctx.getBindings().addMilestoneField( field );
            return field;
        }
    }

    private final SelectionHandler<Project> projectSelectionHandler = new SelectionHandler<Project>() {

        @Override
        public void onSelection( SelectionEvent<Project> event ) {
            onProjectSelection( event.getSelectedItem() );
        }
    };

    private final SelectionHandler<Goal> goalSelectionHandler = new SelectionHandler<Goal>() {

        @Override
        public void onSelection( SelectionEvent<Goal> event ) {
            onGoalSelection( event.getSelectedItem() );
        }
    };

    private HandlerRegistration projectSelectionHandlerRegistration;
    private HandlerRegistration goalSelectionHandlerRegistration;

    public MilestoneComboBoxField( String name ) {
        super( name, ComboBoxFactory.createForMilestone() );
    }

    @Override
    public void setProjectField( ProjectField field ) {

        // The current project is applied before subscribing, so the oracle matches the linked
        // field even if no selection event follows.
        onProjectSelection( field.getProject() );

        // Removing the old registration first means relinking leaves one project handler attached,
        // not one per call.
        removeHandler( this.projectSelectionHandlerRegistration );
        this.projectSelectionHandlerRegistration = field.addSelectionHandler( projectSelectionHandler );

    }

    @Override
    public void setGoalField( HasSelectionHandlers<Goal> field ) {

        // Unlike the project link, no current goal is read here; the oracle's goal changes only on
        // the next selection event.
        removeHandler( this.goalSelectionHandlerRegistration );
        this.goalSelectionHandlerRegistration = field.addSelectionHandler( goalSelectionHandler );

    }

    @Override
    public void onUnload() {
        super.onUnload();
        removeHandler( this.projectSelectionHandlerRegistration );
        removeHandler( this.goalSelectionHandlerRegistration );
    }

    protected void onProjectSelection( Project project ) {
        // The oracle is updated before the refresh, so the refreshed suggestions use the new
        // project.
        widget.oracle().setProject( project );
        widget.refresh();
    }

    protected void onGoalSelection( Goal goal ) {
        widget.oracle().setGoal( goal );
        widget.refresh();
    }

}

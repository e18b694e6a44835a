/*
 * Member picker field built on a member pill box. The factory creates the pill box with its
 * no-email-required instance and registers the field with the form bindings as a members field.
 * render and update fill the pill box from the user list stored under the field name in the form's
 * view data. Linked project and goal fields feed their selections into the pill box through the
 * two handlers, and both handler registrations are removed when the field unloads.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.pillbox.client.MemberPillBox;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.controls.MemberOracle;
import com.bralatix.gwt.traction.client.controls.MemberSearch;

import java.util.ArrayList;
import java.util.HashMap;

public class MembersField extends PillBoxField<User, MemberOracle, MemberSearch, MemberPillBox> {

    public final static class Factory implements FieldFactory<MemberPillBox> {

        @Override
        public final Field<MemberPillBox> createField( FormContext formctx, FieldDefinition def ) {

            MembersField field = new MembersField( def.getName(),
                     MemberPillBox.createDefaultInstanceNoEmailRequired() );
            formctx.getBindings().addMembersField( field );
            return field;
        }
    }

    /**
     * Forwards each goal selected in a linked goal field to the pill box.
     */
    private final SelectionHandler<Goal> goalSelectionHandler = new SelectionHandler<Goal>() {

        @Override
        public void onSelection( SelectionEvent<Goal> event ) {
            widget.setGoal( event.getSelectedItem() );
        }
    };

    private final SelectionHandler<Project> projectSelectionHandler = new SelectionHandler<Project>() {

        @Override
        public void onSelection( SelectionEvent<Project> event ) {
            widget.setProject( event.getSelectedItem() );
        }
    };

    private HandlerRegistration projectSelectionHandlerRegistration;
    private HandlerRegistration goalSelectionHandlerRegistration;

    public MembersField( String name, MemberPillBox memberPillBox ) {
        super( name, memberPillBox );
    }

    @Override
    public void render( FormData data ) {
        set( data.data );
    }

    @Override
    public void update( UpdatedFormData updatedValues ) {
        set( updatedValues.data );
    }

    private final void set( HashMap<String, ArrayList<ViewContent>> data ) {

        // A missing entry leaves the current members untouched; a present list is cast to a User
        // list and replaces the pill box contents.
        ArrayList<? extends ViewContent> users = data.get( name );
        if ( users != null ) {
            widget.set( (ArrayList<User>)users );
        }

    }

    public void setProjectField( ProjectField project ) {
        // The project field's current project is applied at once, so the pill box matches it
        // before any selection event arrives; any earlier project registration is removed before
        // the new one is added, so relinking leaves one handler.
        this.widget.setProject( project.getProject() );
        if ( this.projectSelectionHandlerRegistration != null ) {
            this.projectSelectionHandlerRegistration.removeHandler();
        }
        this.projectSelectionHandlerRegistration = project.addSelectionHandler( projectSelectionHandler );
    }

    public void setGoalField( GoalField goal ) {
        // A null goal field is ignored, and any existing registration stays in place.
        if ( goal != null ) {
            this.goalSelectionHandlerRegistration = goal.addSelectionHandler( goalSelectionHandler );
        }
    }

    @Override
    public void onUnload() {
        super.onUnload();
        removeHandler( this.projectSelectionHandlerRegistration );
        removeHandler( this.goalSelectionHandlerRegistration );
    }

}

/*
 * Supplies a list-box field whose options are goals fetched from the SDK service; the base class
 * receives a blank entry and a loading placeholder as Goal values. The factory picks a grouped or
 * plain list box from the field's properties, builds the field and registers it with the form
 * bindings as a goal field, so other fields can be linked to it. refresh sends the goal query
 * built from the current project and hands the resulting list to the caller's callback when it
 * arrives.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ListBox;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.rpc.query.GoalQueryParameters;
import com.tractionsoftware.gwt.user.client.ui.GroupedListBox;

import java.util.ArrayList;

public class GoalSelectorField extends AbstractEntryLabelSelectorField<Goal>
         implements GoalField {

    /**
     * The "grouped" property defaults to true, so a definition without it gets a GroupedListBox;
     * only an explicit false yields a plain ListBox.
     */
    public final static ListBox getListBoxForFieldProperties( GetProperty props ) {
        if ( ParseProperty.asBoolean( props, "grouped", true ) ) {
            return new GroupedListBox();

        } else {
            return new ListBox();
        }

    }

    public final static class Factory implements FieldFactory<ListBox> {

        @Override
        public Field<ListBox> createField( FormContext formctx, FieldDefinition def ) {

            GoalSelectorField field = new GoalSelectorField( def.getName(),
                     getListBoxForFieldProperties( def.getProperties() ) );
            formctx.getBindings().addGoalField( field );
            return field;
        }
    }

    public GoalSelectorField( String name, ListBox listbox ) {
        super( name, listbox );
    }

    @Override
    public Goal getBlank() {
        return new Goal( null, "", null, null, 0 );
    }

    @Override
    public Goal getLoading() {
        return new Goal( null, i18n.core.Loading() + i18n.core.ellipses(), null, null, 0 );
    }

    @Override
    public void refresh( AsyncCallback<ArrayList<Goal>> callback ) {
        ServiceFactory.getSdkService().findGoals( getQueryParameters(), callback );
    }

    // goals the user may author in the current project
    private final GoalQueryParameters getQueryParameters() {
        return GoalQueryParameters.createDefaultInstance( null, "proteus", null, 250, Permission.AUTHOR,
                 getCurrentProject() );
    }

}

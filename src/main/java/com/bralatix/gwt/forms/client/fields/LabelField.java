/*
 * Label picker field built on a pill box with label-name suggestions. The factory creates the
 * suggestion search from the definition's "suggestions" property namespace, wraps it in the pill
 * box and registers the field with the form bindings as a label field. applyAttributes reads the
 * prefix, pattern, showadd, permission and project settings and pushes them into the widget.
 * render and update then load the submitted value, and render first accepts a lone Project from
 * the field data. A project can also come from a linked project field through setProjectField,
 * which adds the widget's project selection handler to that field.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.core.client.GWT;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.pillbox.client.LabelNamePillBox;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.controls.LabelNameOracle;
import com.bralatix.gwt.traction.client.controls.LabelNameSearch;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.ArrayList;
import java.util.HashMap;

public final class LabelField extends
         PillBoxField<LabelName, LabelNameOracle, LabelNameSearch, LabelNamePillBox> {

    public final static class Factory implements FieldFactory<LabelNamePillBox> {

        @Override
        public final Field<LabelNamePillBox> createField( FormContext formctx, FieldDefinition def ) {

            LabelNameSearch search = SimpleSuggestBoxFactory.createForLabelName( ( def.getProperties()
                     .getNamespace( "suggestions" ) ) );

            LabelField field = new LabelField( def.getName(), LabelNamePillBox
                     .createInstanceWithDefaultPairProvider( search ) );

            formctx.getBindings().addLabelField( field );

            return field;
        }
    }

    private Project project;
    private String prefix;
    private String pattern;
    private String permission;

    public LabelField( String name, LabelNamePillBox labelNamePillBox ) {
        super( name, labelNamePillBox );
    }

    @Override
    public final void applyAttributes( Form form, GetProperty get, String defaultClass ) {
        super.applyAttributes( form, get, defaultClass );

        // Each of these falls back to the current field value, so a property left out of the
        // definition keeps what was there before (null for prefix and pattern, true for showadd).
        this.prefix = ParseProperty.asString( get, "prefix", this.prefix );
        this.pattern = ParseProperty.asString( get, "pattern", this.pattern );
        this.showadd = ParseProperty.asBoolean( get, "showadd", this.showadd );
        this.permission = ParseProperty.asString( get, "permission", this.permission );

        String projectName = ParseProperty.asString( get, "project", null );
        // With no configured project, setProject(null) runs only while no project is held, which
        // still pushes the prefix and pattern into the widget; a project already set, for example
        // by render, is left alone.
        if ( projectName == null ) {
            if ( isMissingProject() ) {
                setProject( null );
            }
        } else {
            setProject( new Project( projectName ) );
        }

        this.widget.setShowAddNewLabelOption( showadd );

        // Permission starts as RECLASSIFY; when a permission property is given, only its first
        // character is passed to fromChar, along with that starting value.
        Permission perm = Permission.RECLASSIFY;
        if ( this.permission != null && !this.permission.isEmpty() ) {
            perm = Permission.fromChar( this.permission.charAt( 0 ), perm );
        }
        this.widget.setPermission( perm );
    }

    private boolean showadd = true;

    public final boolean isMissingProject() {
        return this.project == null;
    }

    /**
     * Stores the project and pushes it, together with the current prefix and pattern, into the
     * widget; a call made before applyAttributes passes null for both.
     */
    private final void setProject( Project project ) {
        this.project = project;
        widget.setup( project );
        widget.setPrefix( project, prefix );
        widget.setPattern( pattern );
    }

    public final void setProjectField( ProjectField field ) {

        // either use the static configured project, if available
        // or use the form field's value
        if ( this.project == null ) {
            // A project already held, whether from configuration or from render, takes precedence
            // over the linked field's current project.
            widget.setup( field.getProject() );
        }

        // add handler for selection to know when we have the project
        field.addSelectionHandler( widget.getProjectSelectionHandler() );

    }

    @Override
    public final void render( FormData data ) {
        // The field data is used only when it holds exactly one entry; an empty list or several
        // entries skip the project step and go straight to setting the value.
        ArrayList<ViewContent> fieldData = data.data.get( name );

        if ( fieldData != null && fieldData.size() == 1 ) {
            ViewContent only = fieldData.get( 0 );
            
            if ( only instanceof Project ) {
                setProject( (Project) only );
                
            } else {
                GWT.log( "WARNING: only ViewContent for LabelField field data was not a Project (" + only + ")" );
            }
        }

        set( data.values );
    }

    @Override
    public final void update( UpdatedFormData updatedValues ) {
        set( updatedValues.values );
    }

    private final void set( HashMap<String, String> values ) {
        // Passes the held project, which may be null, along with the value stored under this
        // field's name; a missing value arrives as null.
        widget.setValueData( project, values.get( name ) );
    }

}

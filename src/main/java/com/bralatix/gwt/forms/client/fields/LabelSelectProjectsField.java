/*
 * Project-selection field backed by a project pill box wrapped in a ProjectsControl. The factory
 * builds the project suggestion search from the definition's "suggestions" property namespace,
 * creates the pill box with Project.getIdAsValue() and then wraps it. applyAttributes adds an
 * optional permission and a placeholder message on top of the base class's attribute handling.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.pillbox.client.ProjectPillBox;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.ProjectSearch;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;
import com.bralatix.gwt.traction.client.props.GetProperty;

public final class LabelSelectProjectsField extends AbstractProjectsComboBoxField {

    public static class Factory implements FieldFactory<ProjectsControl> {

        @Override
        public final Field<ProjectsControl> createField( FormContext formctx, FieldDefinition def ) {

            ProjectSearch search = SimpleSuggestBoxFactory.createForProject( ( def.getProperties()
                     .getNamespace( "suggestions" ) ) );

            ProjectPillBox projectPillBox = ProjectPillBox.createInstance( search,
                     Project.getIdAsValue() );

            return new LabelSelectProjectsField( def.getName(), new ProjectsControl( projectPillBox ) );

        }
    }

    public LabelSelectProjectsField( String name, ProjectsControl control ) {
        super( name, control );
    }

    @Override
    public final void applyAttributes( Form form, GetProperty get, String defaultClass ) {
        super.applyAttributes( form, get, defaultClass );

        String permStr = get.getProperty( "perm" );
        // Only the first character of "perm" is used; an empty string, or a character that
        // fromChar maps to null, leaves the widget's permission unchanged.
        if ( permStr != null && permStr.length() > 0 ) {
            Permission perm = Permission.fromChar( permStr.charAt( 0 ) );
            if ( perm != null ) {
                widget.setPermission( perm );
            }
        }

        String placeHolder = get.getProperty( "placeholder_text" );
        // An empty placeholder_text is still applied, since only null is skipped.
        if ( placeHolder != null ) {
            widget.setEmptyMessage( placeHolder );
        }
    }
}

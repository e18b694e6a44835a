/*
 * Builds a form inside author-written HTML by placing each field into the layout slot named by its
 * entry in a map of per-field properties. Schema fields are placed by name through addField or
 * addGroup. Reserved keys such as "-save-", "-error-" and "-controls-" create the special message
 * and button fields in doAfterBuild. doAfterBuild then empties that map, so schema fields must be
 * added before it runs, or they find no slot. Rendering, submitting, resetting and validation loop
 * over the schema fields only. Button clicks pass through the on* methods, which honor the
 * controls-enabled flag and forward to an optional Handler. Persistence and shared form state are
 * delegated to a CommonForm.
 */
package com.bralatix.gwt.forms.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.fields.AutoSaveField;
import com.bralatix.gwt.forms.client.fields.CancelField;
import com.bralatix.gwt.forms.client.fields.ErrorField;
import com.bralatix.gwt.forms.client.fields.Field;
import com.bralatix.gwt.forms.client.fields.FormControls;
import com.bralatix.gwt.forms.client.fields.FormControlsField;
import com.bralatix.gwt.forms.client.fields.NewField;
import com.bralatix.gwt.forms.client.fields.PreviewField;
import com.bralatix.gwt.forms.client.fields.SaveDraftField;
import com.bralatix.gwt.forms.client.fields.SaveField;
import com.bralatix.gwt.forms.client.fields.SuggestField;
import com.bralatix.gwt.forms.client.fields.WarningField;
import com.bralatix.gwt.forms.client.layout.Group;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.SaveDraftResult;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own FormControls handler, so the save, cancel and preview actions from the combined
 * controls widget reach the same on* methods as the separate buttons.
 */
public class AuthoredLayoutForm extends HTMLPanel implements Form, FormControls.Handler
{
    /**
     * Schema fields in the order they were added; special fields created in doAfterBuild are never
     * put here.
     */
    protected ArrayList<Field<?>> fields = new ArrayList<Field<?>>();
    /**
     * Every field that Form.tryToAddField reported as placed, including special fields; validation
     * skips schema fields missing from this list.
     */
    protected ArrayList<Field<?>> fieldsInLayout = new ArrayList<Field<?>>();	
    private final HashMap<String, String> properties;
    /**
     * Caller-supplied map keyed by field name or reserved key; it is cleared in place by
     * doAfterBuild, so the caller's map is emptied too.
     */
    private final HashMap<String, ? extends GetProperty> htmlFieldPropertiesSet;
    /**
     * Stays null until setHandler is called, and while null every button action is ignored.
     */
    private Handler handler = null;

    private NewField newField;
    private ErrorField errorField;
    private WarningField warningField;
    private SaveField saveField;		
    private CancelField cancelField;
    private PreviewField previewField;
    private SaveDraftField saveDraftField;
    /**
     * Uses the same ErrorField type as the error area but is filled only through getStatusWidget.
     */
    private ErrorField statusField;

    private FormControlsField controlsField;
    private final CommonForm common;	
    /**
     * Checked at the start of every on* action, so disabling also blocks buttons that
     * setControlsEnabled does not grey out, such as preview.
     */
    private boolean controlsEnabled = true;

    public AuthoredLayoutForm( Schema schema, HashMap<String, String> pProperties, HashMap<String, ? extends GetProperty> extendedFieldProperties,
            String pHtmlLayout, TractionId editTargetId, boolean hasErasePermissionForTarget, TractionId singleReclassificationTargetId  )
    {
        super( pHtmlLayout );		
        this.properties = pProperties;

        this.htmlFieldPropertiesSet = extendedFieldProperties;
        GwtUtil.consoleDebug( "Extended field propertes:" );
        GwtUtil.consoleDebug( extendedFieldProperties );
        this.common = new CommonForm( pProperties, schema.getProperties(),
                editTargetId, hasErasePermissionForTarget, singleReclassificationTargetId );

        // The file-drop widget goes in at position 0 of the panel's root element, ahead of the
        // authored layout content.
        if( FormManager.isFileDropSupported )
        {
            insert( this.common.getFileDrop(), getElement(), 0, true );
        }

        addStyleName( "fm" );
        addStyleName( "fm-html" );
    }

    @Override
    public Widget getFormWidget()
    {
        return this;
    }

    /**
     * Returns null when the layout had no "-status-" entry, or before doAfterBuild has run.
     */
    public HasText getStatusWidget()
    {
        return this.statusField;
    }

    @Override
    public boolean isHtmlForm()
    {
        return true;
    }

    public HashMap<String, String> getProperties()
    {
        return this.properties;
    }

    /**
     * Works on a copy, so removing "output" for the draft leaves the properties used by a normal
     * save untouched.
     */
    public HashMap<String, String> getDraftProperties()
    {
        HashMap<String, String> ret = new HashMap<String, String>( this.properties );
        ret.remove( "output" );
        return ret;
    }

    public CommonForm getCommon()
    {
        return this.common;
    }

    public void setHandler( Handler pHandler )
    {
        this.handler = pHandler;
    }	

    /**
     * The flag is stored first, so the on* guards take effect even when none of the buttons exist.
     */
    public void setControlsEnabled( boolean enable )
    {
        this.controlsEnabled = enable;
        if( this.saveField != null )
        {
            GwtUtil.setEnabled( this.saveField.getWidget(), enable );
        }
        if( this.saveDraftField != null )
        {
            GwtUtil.setEnabled( this.saveDraftField.getWidget(), enable );
        }
        if( this.cancelField != null )
        {
            GwtUtil.setEnabled( this.cancelField.getWidget(), enable );
        }
        if( this.controlsField != null )
        {
            this.controlsField.widget.setControlsEnabled( enable );
        }
    }

    /**
     * With an error field, line breaks in the message become HTML breaks. Without one, only a
     * non-null message becomes a browser alert, so clearing with null is silent.
     */
    public void setErrorMessage( String msg )
    {
        if( this.errorField != null )
        {
            this.errorField.setErrorMessage( GwtUtil.lineBreaksToBrs( msg ) );
        }
        else if( msg != null )
        {
            Window.alert( msg );
        }			
    }
    public void clearErrorMessage()
    {
        setErrorMessage( null );
    }

    /**
     * Runs before validation so that messages and invalid styles from an earlier attempt do not
     * remain beside the new result.
     */
    private void clearErrors()
    {
        clearErrorMessage();
        clearFieldErrors();			
    }		

    public void setWarningMessage( String msg )
    {
        if( this.warningField != null )
        {
            this.warningField.setWarningMessage( GwtUtil.lineBreaksToBrs( msg ) );
        }
        else if( msg != null )
        {
            Window.alert( msg );
        }			
    }
    public void clearWarningMessage()
    {
        setWarningMessage( null );
    }

    /**
     * Each reserved key that is present creates its special field, wires it to this form and
     * inserts it into the layout. The properties map is then cleared, so any schema field added
     * afterwards only logs a missing-mapping warning. This method must run once, after all schema
     * fields are added.
     */
    public void doAfterBuild()
    {
        System.err.println( "extendedFieldProperties: " + this.htmlFieldPropertiesSet );

        GetProperty newFieldProps = this.htmlFieldPropertiesSet.get( "-new-" );
        if( newFieldProps != null )
        {
            this.newField = new NewField();
            insertField( newFieldProps, this.newField );
        }

        GetProperty errorFieldProps = this.htmlFieldPropertiesSet.get( "-error-" );
        if( errorFieldProps != null )
        {
            this.errorField = new ErrorField();
            insertField( errorFieldProps, this.errorField );
        }

        GetProperty warningData = this.htmlFieldPropertiesSet.get( "-warning-" );
        if( warningData != null )
        {
            this.warningField = new WarningField();
            insertField( warningData, this.warningField );
        }

        GetProperty saveData = this.htmlFieldPropertiesSet.get( "-save-" );
        if( saveData != null )
        {				
            this.saveField = new SaveField();
            // Save clicks go through onSave, so they are subject to the enabled flag and to
            // validation before the handler sees them.
            this.saveField.addClickHandler( new ClickHandler() {
                public void onClick( ClickEvent event )
                {
                    AuthoredLayoutForm.this.onSave();
                }
            } );			

            // The tab index is applied before insertion so the button already carries it when it
            // is placed.
            this.common.applyTabIndex( saveData, this.saveField );								
            insertField( saveData, this.saveField );		
        }

        GetProperty previewData = this.htmlFieldPropertiesSet.get( "-preview-" );
        if( previewData != null )
        {				
            this.previewField = new PreviewField();			
            this.previewField.addClickHandler( new ClickHandler() {
                public void onClick( ClickEvent event )
                {
                    AuthoredLayoutForm.this.onPreview();
                }
            } );			

            this.common.applyTabIndex( previewData, this.previewField );								
            insertField( previewData, this.previewField );		
        }

        GetProperty saveDraftData = this.htmlFieldPropertiesSet.get( "-savedraft-" );
        if( saveDraftData != null )
        {					
            this.saveDraftField = new SaveDraftField();	
            this.saveDraftField.addClickHandler( new ClickHandler() {
                public void onClick( ClickEvent event )
                {
                    AuthoredLayoutForm.this.onSaveDraft();
                }
            } );	

            this.common.applyTabIndex( saveDraftData, this.saveDraftField );
            insertField( saveDraftData, this.saveDraftField );		
        }		

        GetProperty cancelData = this.htmlFieldPropertiesSet.get( "-cancel-" );
        if( cancelData != null )
        {			
            this.cancelField = new CancelField();
            this.cancelField.addClickHandler( new ClickHandler() {
                public void onClick( ClickEvent event )
                {
                    AuthoredLayoutForm.this.onCancel();
                }
            } ); 						

            insertField( cancelData, this.cancelField );		
        }			

        GetProperty statusData = this.htmlFieldPropertiesSet.get( "-status-" );
        if( statusData != null )
        {
            // A second ErrorField instance is used for the status slot, separate from the
            // "-error-" field, so status text and error text can be shown in different places.
            this.statusField = new ErrorField();
            insertField( statusData, this.statusField );
        }					

        GetProperty autoSaveData = this.htmlFieldPropertiesSet.get( "-autosave-" );
        if( autoSaveData != null )
        {
            AutoSaveField autoSaveField = new AutoSaveField();
            insertField( autoSaveData, autoSaveField );
            // The auto-save widget is placed first and then registered with CommonForm so
            // auto-save progress is shown in it.
            this.common.setAutoSaveStatus( autoSaveField.widget );	
        }				

        GetProperty controlsData = this.htmlFieldPropertiesSet.get( "-controls-" );
        if( controlsData != null )
        {			
            this.controlsField = new FormControlsField( this );
            insertField( controlsData, this.controlsField );

            // This registration happens after the "-autosave-" one, so when both keys exist the
            // controls' status widget is the one passed last.
            this.common.setAutoSaveStatus( this.controlsField.widget.autoSaveStatus );	
            this.controlsField.widget.setSaveText( this.common.getSaveButtonText() );
            this.controlsField.widget.setCancelText( this.common.getCancelButtonText() );
            this.controlsField.widget.setPreviewText( this.common.getPreviewButtonText() );				
        }		

        // Registered even when no controls field exists, so CommonForm always has this form as its
        // controls handler after the build.
        this.common.setFormControlsHandler( this );

        // clear the map
        this.htmlFieldPropertiesSet.clear();
    }

    public void save( boolean resetting, AsyncCallback<SetFormDataResult> callback )
    {
        this.common.save( this, resetting, callback );
    }

    public void saveTemplate( boolean resetting, AsyncCallback<SetFormDataResult> callback )
    {
        this.common.saveTemplate( this, resetting, callback );
    }

    public void saveDraft( boolean resetting, boolean isAutoSave, AsyncCallback<SaveDraftResult> callback )
    {
        this.common.saveDraft( this, resetting, isAutoSave, callback );
    }

    /**
     * The field is recorded before placement, so it is rendered, submitted and reset even when the
     * layout has no slot for it; validation still skips it.
     */
    public void addField( Field<?> field, SchemaElement definition )
    {
        this.fields.add( field );

        insertAddedField( field );
    }

    public void addGroup( Group<?,?> group, FieldGroupDefinition definition )
    {
        this.addField( group, definition );
    }

    /**
     * The widget is appended to the end of the panel rather than into a named layout slot.
     */
    public void addWidget( Widget widget, SchemaElement definition )
    {
        this.add( widget );
    }	

    public void onAfterAllFieldsAdded()
    {
    }		

    /**
     * Logs a warning and leaves the field out of the layout when no properties exist under its
     * name, which is always the case after doAfterBuild has cleared the map.
     */
    private final void insertAddedField( Field<?> field )
    {
        String name = field.getName();
        GetProperty fieldProps = this.htmlFieldPropertiesSet.get( name );
        if( fieldProps == null )
        {
            GWT.log( "Warning: unable to find the mapping to insert the field " + name + " in the HTML layout." );
        }
        else
        {
            insertField( fieldProps, field );
        }
    }	

    /**
     * Attributes are applied before placement, and the field counts as in the layout only when
     * tryToAddField returns true.
     */
    private final void insertField( GetProperty fieldProperties, Field<?> field )
    {
        field.applyAttributes( this, fieldProperties, null );
        if( Form.tryToAddField( this, fieldProperties, field ) )
        {
            this.fieldsInLayout.add( field );
        }
    }	

    /**
     * Of the special fields, only the error and warning fields receive the data; the others are
     * not rendered here.
     */
    public void render( FormData data )
    {
        for( Field<?> field : this.fields )
        {
            field.render( data );
        }
        if( this.errorField != null )
        {
            this.errorField.render( data );
        }
        if( this.warningField != null )
        {
            this.warningField.render( data );
        }		
        this.getCommon().finishRendering();
    }

    /**
     * Each schema field writes its own entries into the shared map, so a later field writing the
     * same key replaces an earlier value.
     */
    public void submit( HashMap<String,String> values )
    {
        for( Field<?> field : this.fields )
        {
            field.submit( values );
        }
    }

    /**
     * The resetting bracket is closed in the finally block, so CommonForm leaves resetting mode
     * even if a field reset throws.
     */
    public void reset( FormData data, boolean clear )
    {
        this.common.startResetting();
        try
        {
            for( Field<?> field : this.fields )
            {
                field.reset( data, clear );
            }
            if( this.controlsField != null )
            {
                this.controlsField.widget.reset();
            }			
            // The working draft is reset after all fields so the draft state matches the freshly
            // reset values.
            this.common.resetDraft( data.workingDraft );
        }
        finally
        {
            this.common.finishResetting();
        }
    }

    public void update( UpdatedFormData updatedValues )
    {
        for( Field<?> field : this.fields )
        {
            field.update( updatedValues );
        }
    }	

    /**
     * Only schema fields are restyled; the special fields keep their look.
     */
    public void clearFieldErrors()
    {
        for( Field<?> field : this.fields )
        {
            field.setInvalidStyle( false );
        }
    }

    /**
     * The loop keeps going after the first failure, so every placed field adds its messages to the
     * list before they are shown together.
     */
    public boolean isValid( Form.Mode mode )
    {
        clearErrors();

        ArrayList<String> errors = new ArrayList<String>();

        boolean valid = true;
        for( Field<?> field : this.fields )
        {
            // don't bother validating fields that are not specified in the
            // form layout
            if( this.fieldsInLayout.contains( field ) )
            {
                if( !field.isValid( mode, errors ) )
                {
                    valid = false;
                }				
            }
        }	

        // A failed validation that reported no message falls back to the generic required-fields
        // text; otherwise the messages are joined with a line break, for example "A\nB" for two
        // errors.
        if( !valid )
        {
            if( errors.isEmpty() )
            {
                setErrorMessage( i18n.core.form_error_message_complete_required_fields() );
            }
            else
            {
                StringBuilder errorMsg = new StringBuilder();
                for( String e : errors )
                {
                    if( errorMsg.length() > 0 )
                    {
                        errorMsg.append( "\n" );
                    }
                    errorMsg.append( e );
                }
                setErrorMessage( errorMsg.toString() );
            }
        }

        return valid;
    }

    public void onGotNewSuggestions( SuggestField field )
    {

    }

    /**
     * Cancel runs no validation and only needs the controls to be enabled and a handler to be set.
     */
    public void onCancel()
    {
        if( !this.controlsEnabled )	return;			

        if( this.handler != null )
        {
            this.handler.onCancel( this );
        }
    }

    /**
     * The handler is called only when validation passes; a failure shows the messages and stops
     * there.
     */
    public void onSave()
    {
        if( !this.controlsEnabled ) return;			

        if( isValid( Mode.NORMAL ) )
        {
            if( this.handler != null )
            {
                this.handler.onSave( this );
            }
        }
    }

    public void onPreview()
    {
        if( !this.controlsEnabled )	return;	

        if( this.handler != null )
        {
            this.handler.onPreview( this );
        }
    }	

    /**
     * Drafts are handed to the handler without validation, so incomplete input can still be saved
     * as a draft.
     */
    public void onSaveDraft()
    {
        if( !this.controlsEnabled ) return;			

        if( this.handler != null )
        {
            this.handler.onSaveDraft( this );
        }		
    }	

    public void onDelete()
    {
        if( !this.controlsEnabled ) return;			

        if( this.handler != null )
        {
            this.handler.onDelete( this );
        }		
    }	

    public boolean isSaveDraftSupported()
    {
        return this.getCommon().isSaveDraftSupported();
    }

    public boolean isDeleteSupported()
    {
        return this.getCommon().isDeleteSupported();
    }

    /**
     * Does nothing unless the layout had a "-controls-" entry; the separate status field is not
     * updated here.
     */
    public void setStatus( String status )
    {	
        if( this.controlsField != null )
        {
            this.controlsField.widget.setStatus( status );
        }
    }		

    /**
     * Returns this form's "new" special field.
     */
    public NewField getNewField()
    {
        return this.newField;
    }

    public final java.lang.String getDefaultFieldClassName()
    {
        return null;
    }

    /**
     * Receives the user actions forwarded by the on* methods, each given this form as its
     * argument.
     */
    public static interface Handler
    {
        public void onSave( AuthoredLayoutForm form );

        public void onCancel( AuthoredLayoutForm form );

        public void onPreview( AuthoredLayoutForm form );

        public void onSaveDraft( AuthoredLayoutForm form );	

        public void onDelete( AuthoredLayoutForm form );				
    }
}

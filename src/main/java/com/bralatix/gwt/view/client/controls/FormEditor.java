package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.bralatix.gwt.forms.client.AuthoredLayoutForm;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.fields.FormControls;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.LoadDraftResult;
import com.bralatix.gwt.forms.client.rpc.SaveDraftResult;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.HashMap;

/**
 * Base for editors of authored forms.
 * 
 * Form data is read from the "formdata" content of a view.
 */
public abstract class FormEditor extends Composite 
                 implements AuthoredLayoutForm.Handler, FormController.View, FormControls.Handler {
    
    public static final String KEY_FORMDATA = "formdata";

    /**
     * Returns the single "formdata" content of the view cast to FormData; the cast fails if that
     * content holds another type.
     */
    public static final FormData getFormData(ViewData view) {
        return (FormData) view.getSingleContent(KEY_FORMDATA);
    }

    
    /**
     * Provides event callbacks for various form events.
     * Note that the methods take the sender (FormEditor) as an argument.
     */
    public static interface Handler {
        
        /**
         * Called with the form data the editor rendered from.
         */
        public void onRender(FormEditor fe,  FormData data);
        
        public void onSave(FormEditor fe, SetFormDataResult result);
        
        public void onSaveTemplate(FormEditor fe, SetFormDataResult result);

        public void onPreview(FormEditor fe, SaveDraftResult result);

        public void onSaveDraft(FormEditor fe, SaveDraftResult result);
        
        /**
         * Called with no result, since a cancel sends nothing to the server.
         */
        public void onCancel(FormEditor fe);

        public void onFailure(FormEditor fe, Throwable t);
        
        /**
         * Receives the view data returned once a delete has finished.
         */
        public void onDelete(FormEditor fe, ViewData view);
    }
    
    /**
     * Adds the entries of the page to the form properties as "default_entries", depending on
     * the "pageaction" property. "f"/"feed" uses the feed regions, "e"/"entry" the entry regions,
     * "c"/"cal"/"calendar" the calendar regions. "smart" uses the entry regions unless they hold
     * at most one entry and the feed regions hold some, in which case the feed entries are used.
     * "false" adds nothing; any other value uses the entries for the page action.
     * 
     * @param properties form properties; "default_entries" is added to them
     */
    public static final void addEntriesForPageAction(HashMap<String, String> properties) {
        // With no "pageaction" property the properties are left unchanged.
        String pageaction = properties.get("pageaction");
        if (pageaction != null) {
            String entries = null;
            if (pageaction.equals("f") || pageaction.equals("feed")) {
                entries = ViewEngine.findEntryIdsInRegions('f');
            } else if (pageaction.equals("e") || pageaction.equals("entry")) {
                entries = ViewEngine.findEntryIdsInRegions('e');
            } else if (pageaction.equals("c") || pageaction.equals("cal") ||
                    pageaction.equals("calendar")) {
                // Calendar actions look in the 'v' regions, not a 'c' region.
                entries = ViewEngine.findEntryIdsInRegions('v');
            } else if (pageaction.equals("smart")) {
                String entryEntries = ViewEngine.findEntryIdsInRegions('e');
                // Entry ids are comma separated, so a non-empty string with no comma holds exactly
                // one entry.
                if (isZeroOrOneEntry(entryEntries)) {
                    String feedEntries = ViewEngine.findEntryIdsInRegions('f');
                    // Feed entries replace the entry entries only when the feed holds at least
                    // one, so a lone entry is not traded for an empty list.
                    if (isZeroEntries(feedEntries)) {
                        entries = entryEntries;
                    } else {
                        entries = feedEntries;
                    }
                } else {
                    entries = entryEntries;
                }
            } else if (!pageaction.equals("false")) { 
                /* Any other pageaction value uses the entries of the page action. */
                entries = ViewEngine.findEntryIdsForPageAction();
            }
            // "false" leaves entries null, so any existing "default_entries" value is kept rather
            // than cleared.
            if (entries != null) {
                properties.put("default_entries", entries);
            }
        }
    }
    
    private static final boolean isZeroEntries(String entries) {
        // Expects a non-null string; a null result from the region lookup would throw here.
        return entries.isEmpty();
    }

    private static final boolean isZeroOrOneEntry(String entries) {
        // Counts by commas only, so "a," counts as more than one entry.
        return (isZeroEntries(entries) || (entries.indexOf(',') == -1));
    }

    
    /**
     * Returns the form managed by this editor.
     * @return form
     */
    public abstract Form getForm();
    
    /**
     * Sets the TabIndex for the controls at the bottom.
     * @param start TabIndex at which to start placing the controls
     */
    public abstract void setBoostTabIndex(int start);
    
    /**
     * Renders the form into this composite from the form properties.
     * @param formProps Properties for the form as a whole.
     * @param altformProps Additional properties for the form.
     */
    public abstract void render(HashMap<String,String> formProps, HashMap<String, String>altformProps);
        
    /**
     * Renders the loaded draft into this composite.
     */
    public abstract void render(LoadDraftResult result);
    
    /**
     * Opens the template for this form.
     */
    public abstract void openTemplate(HashMap<String, String>formProps, HashMap<String, String> altformProps);
    
    /**
     * Saves the form as a template.
     */
    public abstract void saveTemplate();

    /**
     * Cancels editing the form.
     */
    public abstract void cancel();
    
    /**
     * Returns the controls at the bottom of the form.
     */
    public abstract FormControls getControls();
    
    /**
     * Call back when deletion is complete.
     */
    public abstract void afterDeleteTemplate();    
}

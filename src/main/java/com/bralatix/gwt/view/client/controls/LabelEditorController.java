package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.event.KeyActionEvent;
import com.bralatix.gwt.traction.client.event.KeyActionHandler;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.AsyncThrobberCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.EditServiceAsync;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

import java.util.ArrayList;

/**
 * Coordinates the display of an item's labels and an editor that allows for interactive editing of them.
 * 
 * Passed in is a LabelEditorView that specifies the elements accessed by the controller.
 */
public class LabelEditorController {
    
    private Project contextProject;
    private ArrayList<LabelName> startLabels;
    private String id; // iid, ex .00
    private LabelEditorView view;

    /**
     * @param id item id (should include the ".00" for items in root directory)
     * @param contextProject suggest using the viewstate project
     * @param v the view elements containing displays, edit and submit/cancel buttons
     */
    public LabelEditorController(String id, final Project contextProject, LabelEditorView v) {
        // A setup failure is printed and rethrown, so no partly wired controller is returned.
        try {
            modifyTarget(id, contextProject, v);

            // The edit button is optional; done, cancel and the pillbox are required.
            Anchor edit = view.getEditButton();
            if (edit != null) {
                edit.addClickHandler(new ClickHandler() {
                    public void onClick(ClickEvent e) { edit(); }
                });
            }

            view.getDoneButton().addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent e) { submit(); }
            });
            view.getCancelButton().addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent e) { cancel(); }
            });
            // ENTER and ESC on entire pillbox
            view.getPillbox().addKeyActionHandler(new KeyActionHandler() {
                @Override public void onKeyAction(KeyActionEvent e) {
                    // ESC cancels and ENTER submits; other keys are ignored.
                    if (e.getNativeKeyCode() == KeyCodes.KEY_ESCAPE) { cancel(); return; }
                    if (e.getNativeKeyCode() == KeyCodes.KEY_ENTER) { submit(); return; }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Modifies target for the given id and view element set.
     * @param id item id (should include the ".00" for items in root directory)
     * @param contextProject suggest using the viewstate project
     * @param v the view elements containing displays, edit and submit/cancel buttons
     */
    public void modifyTarget(String id, final Project contextProject, LabelEditorView v) {
        // Ids without a dot are root directory items and get ".00", so "12" becomes "12.00"; a
        // null id throws.
        if (!id.contains(".")) id += ".00"; // root directory items
        this.id = id;
        this.contextProject = contextProject;
        this.view = v;
    }
    
    public String getId() {
        return this.id;
    }
    
    /**
     * While a status is shown, edit, done and cancel are all hidden so the user cannot act during
     * a load or save.
     */
    public void setStatus(String status) {
        view.getStatusDisplay().setText(status);
        view.getStatusDisplay().setVisible(true);
        Anchor edit = view.getEditButton();
        if (edit!=null) {
            edit.setVisible(false);
        }
        view.getDoneButton().setVisible(false);
        view.getCancelButton().setVisible(false);
    }

    public void setVisible(boolean isVisible) {
        
        view.getEditorDisplay().setVisible(isVisible);
        view.getDoneButton().setVisible(isVisible);
        view.getCancelButton().setVisible(isVisible);

        Anchor edit = view.getEditButton();
        if (edit!=null) {
            edit.setVisible(!isVisible);
        }
        
        // visibility of labels if present
        Element labels = view.getLabelDisplay();
        if (labels!=null) {
            // Labels are shown only while the editor is hidden, and the reverse.
            UIObject.setVisible(labels, !isVisible);
        }
        
        // status is off, unless status set -- in which case edit/done/cancel are all 
        // off, and the save callback resets isVisible to false
        view.getStatusDisplay().setVisible(false);
        
        // Tells the view engine that the page layout changed.
        ViewEngine.fireDOMChange();
        
    }

    
    /**
     * Sets up to edit the current target.
     */
    public void edit() {
    	// The pillbox is set up before the labels load so it is ready when they arrive.
    	this.view.getPillbox().setup(this.contextProject);
        setStatus(i18n.core.Loading() + i18n.core.ellipses());
        EditServiceAsync edit = ViewServiceFactory.getEditService();
        edit.getItemLabels(this.id, new AsyncThrobberCallback<ArrayList<LabelName>>(this.view.getThrobber()) {
            @Override
            public void onSuccess(ArrayList<LabelName> result) {
                // The starting labels are kept as the baseline that submit compares against.
                LabelEditorController.this.startLabels = result;
                // refresh pillbox and set it
                LabelEditorController.this.view.getPillbox().set(result);
                LabelEditorController.this.setVisible(true);
                LabelEditorController.this.view.getPillbox().moveInputToEndAndFocus();
                super.onSuccess();
            }
            @Override
            public void onFailure(Throwable pError) {
                super.onFailure(pError);
                // On failure the editor stays closed and the edit button is shown again.
                LabelEditorController.this.setVisible(false);
            }
        });
    }
    
    /**
     * Cancels editing of the target.
     */
    public void cancel() {
        setVisible(false);
        view.onCancel();
    }
    
    /**
     * Submits editing of this target.
     * Sends "reclassify" command. Only reclassifies if some label changed. If no labels changed then does not 
     * send any commands.
     * 
     * Failures past this point result in setVisible(true).
     */
    public void submit() {
        ArrayList<LabelName> result = view.getPillbox().getList();
        // Both lists are compared both ways; submit before edit succeeds leaves startLabels null
        // and throws.
        String addLabels = getLabelsUniqueToFirstList(result, startLabels);
        String remLabels = getLabelsUniqueToFirstList(startLabels, result);
        // Each change adds a trailing space, so an empty string means nothing was added or
        // removed.
        if (addLabels.equals("") && remLabels.equals("")) {
            // no change, don't call server
            setVisible(false);
        } else {
            setStatus(i18n.core.Saving() + i18n.core.ellipses());
            EditServiceAsync edit  = ViewServiceFactory.getEditService();
            edit.reclassify(this.id, remLabels, addLabels, ViewEngine.state, ViewEngine.skinName, new AsyncThrobberCallback<ViewData>(this.view.getThrobber(), true) {
                @Override
                public void onSuccess(ViewData data) {
                    // The throbber callback runs first, then the editor is hidden before the
                    // labels are updated.
                    super.onSuccess();
                    LabelEditorController.this.setVisible(false);
                    LabelEditorController.this.view.onSubmit();
                    LabelEditorController.this.updateLabels(data.getOutput());
                }
                @Override
                public void onFailure(Throwable pError) {
                    super.onFailure(pError);
                    // On failure the editor is reopened with the user's changes still in the
                    // pillbox.
                    LabelEditorController.this.setVisible(true);
                }
            });
        }
    }
    
    
    /**
     * Updates the displayed labels of this item using LabelManager. 
     * 
     * @param encodedLabels the updated labels returned by the server
     */
    protected void updateLabels(String encodedLabels) {
        LabelManager.updateLabels(encodedLabels, this.id);
    }
    
    /**
     * Drops the references; calls made after this would throw on the null view.
     */
    protected void destroy() {
        startLabels = null;
        view = null;
    }
    
    /**
     * Checks that each label is in one list and not in a second list and combines all such labels.
     * @param list
     * @param list2
     * @return combined string of labels in the first list
     */
    private String getLabelsUniqueToFirstList(ArrayList<LabelName> list, ArrayList<LabelName> list2) {
        String ret = "";
        // contains uses LabelName equality, and each label is written in rapid selector format
        // followed by a space.
        for (LabelName label:list) {
            if (!list2.contains(label)) {
                ret += label.getRapidSelectorFormat() + " ";
            }
        }
        return ret;
    }
}

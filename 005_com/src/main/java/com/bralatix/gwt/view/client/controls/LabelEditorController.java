/*
 * Drives an inline label editor for one item. edit() loads the item's current labels from the edit
 * service into the pillbox, keeps them in startLabels and shows the editor. submit() compares the
 * pillbox contents with startLabels and sends only the added and removed labels to reclassify,
 * then hides the editor and passes the returned output to LabelManager. setStatus and setVisible
 * switch the view between a status message, the open editor and the label display. submit reads
 * startLabels, so it expects a successful edit() to have run first.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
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
import java.util.Iterator;

public class LabelEditorController
{
    private String id;
    private Project contextProject;
    private LabelEditorView view;
    private ArrayList<LabelName> startLabels;

    /**
     * The constructor binds the edit, done and cancel anchors and the pillbox keys to edit, submit
     * and cancel; any exception during setup is printed and rethrown unchecked.
     */
    public LabelEditorController(String id, final Project contextProject, final LabelEditorView view)
    {
        try
        {
            modifyTarget(id, contextProject, view);

            Anchor edit = view.getEditButton();
            if (edit != null) {
                edit.addClickHandler(new ClickHandler() {
                        public void onClick(ClickEvent event) { edit(); }
                    });
            }
            view.getDoneButton().addClickHandler(new ClickHandler() {
                    public void onClick(ClickEvent event) { submit(); }
                });
            view.getCancelButton().addClickHandler(new ClickHandler() {
                    public void onClick(ClickEvent event) { cancel(); }
                });

            view.getPillbox().addKeyActionHandler(new KeyActionHandler() {
                    public void onKeyAction(KeyActionEvent event) {
                        if (event.getNativeKeyCode() == 27) // ESC
                        {
                            cancel();
                        } else if (event.getNativeKeyCode() == 13) { // RET
                            submit();
                        }
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Can retarget an existing controller without rebinding the handlers, which keep calling the
     * same controller methods.
     */
    public void modifyTarget(String id, Project contextProject, LabelEditorView view) {
        // An id with no dot gets ".00" appended, so "123" becomes "123.00" while "123.4" is kept
        // as is.
        if (id.indexOf('.') == -1) id += ".00";
        this.id = id;
        this.contextProject = contextProject;
        this.view = view;        
    }

    public String getId() {
        return id;
    }

    /**
     * Hides every action anchor while the message shows, so a pending load or save can't be
     * started again or cancelled; the editor area itself is left as it is.
     */
    public void setStatus(String message) {
        view.getStatusDisplay().setText(message);
        view.getStatusDisplay().setVisible(true);
        Anchor edit = view.getEditButton();
        // The edit anchor is optional in the view, so it is null-checked here and in setVisible.
        if (edit != null)
            edit.setVisible(false);
        view.getDoneButton().setVisible(false);
        view.getCancelButton().setVisible(false);
    }

    /**
     * The editor area and the done and cancel anchors follow the visible flag, while the edit
     * anchor and label display take the opposite state; the status text is always hidden.
     */
    public void setVisible(boolean visible)
    {
        view.getEditorDisplay().setVisible(visible);
        view.getDoneButton().setVisible(visible);
        view.getCancelButton().setVisible(visible);
        Anchor edit = view.getEditButton();
        if (edit != null)
            edit.setVisible(!visible);
        Element labels = view.getLabelDisplay();
        if (labels != null)
            UIObject.setVisible(labels, !visible);
        view.getStatusDisplay().setVisible(false);
        ViewEngine.fireDOMChange();
    }

    /**
     * The pillbox is set up for the project before loading, and the "Loading" status hides the
     * buttons until the labels arrive.
     */
    public void edit()
    {
        view.getPillbox().setup(contextProject);
        setStatus(i18n.core.Loading() + i18n.core.ellipses());
        EditServiceAsync edit = ViewServiceFactory.getEditService();
        edit.getItemLabels(id, new AsyncThrobberCallback<ArrayList<LabelName>>(view.getThrobber())
            {
                @Override
                public void onSuccess(ArrayList<LabelName> labels)
                {
                    // Stores the loaded labels as the baseline that submit compares against.
                    startLabels = labels;
                    view.getPillbox().set(labels);
                    setVisible(true);
                    view.getPillbox().moveInputToEndAndFocus();
                    super.onSuccess();
                }
            });
    }

    public void cancel()
    {
        setVisible(false);
        view.onCancel();
    }

    /**
     * Both strings are space-separated rapid-selector forms; when both are empty nothing changed,
     * so the editor just closes without a server call.
     */
    public void submit()
    {
        @SuppressWarnings("unchecked")
        ArrayList<LabelName> result = view.getPillbox().getList();
        String addLabels = getLabelsUniqueToFirstList(result, startLabels);
        String remLabels = getLabelsUniqueToFirstList(startLabels, result);
        if (addLabels.equals("") && 
            remLabels.equals(""))
        {
            setVisible(false);
        } else {
            setStatus(i18n.core.Saving() + i18n.core.ellipses());
            EditServiceAsync edit = ViewServiceFactory.getEditService();
            // The removed and added labels, the view engine state and the skin name are all sent
            // in one reclassify call.
            edit.reclassify(id, remLabels, addLabels, 
                            ViewEngine.state, ViewEngine.skinName, 
                            new AsyncThrobberCallback<ViewData>(view.getThrobber(), true)
                {
                    @Override
                    public void onSuccess(ViewData view)
                    {
                        super.onSuccess();
                        setVisible(false);
                        LabelEditorController.this.view.onSubmit();
                        updateLabels(view.getOutput());
                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        super.onFailure(t);
                        // On failure the editor is shown again with the pillbox contents
                        // unchanged, so the user can retry or cancel.
                        LabelEditorController.this.setVisible(true);
                    }
                });
        }
    }

    protected void updateLabels(String newLabels)
    {
        LabelManager.updateLabels(newLabels, id);
    }

    /**
     * Only drops this controller's references; it does not call destroy on the view.
     */
    protected void destroy()
    {
        startLabels = null;
        view = null;
    }

    /**
     * Appends each label of list that other does not contain (by LabelName equality), each
     * followed by a space. For list [a, b, c] and other [b] the result is a's and c's selector
     * forms with a trailing space; it returns "" when every label is shared, which submit tests
     * for.
     */
    private String getLabelsUniqueToFirstList(ArrayList<LabelName> list, ArrayList<LabelName> other)
    {
        String ret = "";
        Iterator<LabelName> it = list.iterator();
        while (it.hasNext())
        {
            LabelName label = it.next();
            if (!other.contains(label)) ret += label.getRapidSelectorFormat() + " ";
        }
        return ret;
    }
}

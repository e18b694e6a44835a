/*
 * Side-box widget that shows an item's labels and hosts the inline editor, serving LabelEditorView
 * from widgets inherited from AbstractLabelSelector. render fills the label display from server
 * view data and takes the item id from the "rg" property. A static current field tracks the
 * attached instance so getCurrent can find it by item id.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.pillbox.client.LabelNamePillBox;
import com.bralatix.gwt.regions.client.RegionData;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.Throbber;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class LabelSelector
    extends AbstractLabelSelector
    implements LabelEditorView
{
    private static LabelSelector current;

    /**
     * Returns the attached selector only when its controller id equals id; since that id is
     * normalized, pass "1234.00" rather than "1234".
     */
    public static final LabelSelector getCurrent(String id)
    {
        return (current == null || !id.equals(current.controller.getId()))
            ? null : current;
    }

    private LabelEditorController controller = null;

    public UIObject getEditorDisplay()
    {
        return editor;
    }

    public LabelNamePillBox getPillbox()
    {
        return pillbox;
    }

    public Anchor getDoneButton()
    {
        return done;
    }

    public Anchor getCancelButton()
    {
        return cancel;
    }

    public InlineLabel getStatusDisplay()
    {
        return status;
    }

    public Throbber getThrobber()
    {
        return throbber;
    }

    public Anchor getEditButton()
    {
        return edit;
    }

    public Element getLabelDisplay()
    {
        return labels.getElement();
    }

    /**
     * Called by the controller after it has already hidden the editor.
     */
    public void onCancel()
    {
        destroy();
    }

    public void onSubmit()
    {
        destroy();
    }

    /**
     * The rg property is copied onto the label element, and its key becomes the controller's
     * target; the edit button shows unless the view sets edit to false. The controller is created
     * on the first render and only retargeted afterwards, so its click handlers are attached once.
     */
    public void render(SideBoxWidget<LabelSelector> box, LabelSelector selector,
                       ViewRequest request, ViewData view,
                       Panel container)
    {
        Element labelsElement = labels.getElement();
        String rg = view.getProperty("rg");
        labelsElement.setAttribute("rg", rg);
        labelsElement.setInnerHTML(view.getOutput());
        edit.setVisible(ParseProperty.asBoolean(view, "edit", true));

        RegionData region = RegionData.parse(rg);
        String id = region.getKey();
        if (controller == null)
        {
            controller =
                new LabelEditorController(id, ViewEngine.getProject(), this);
        } else {
            controller.modifyTarget(id, ViewEngine.getProject(), this);
        }
    }


    /**
     * Needs a prior render, which creates the controller.
     */
    public void edit()
    {
        controller.edit();
    }

    @Override
    public void onLoad()
    {
        super.onLoad();
        current = this;
    }

    @Override
    public void onUnload()
    {
        super.onUnload();
        // Clears only if this is still current, so unloading an older selector does not drop a
        // newer one.
        if (current == this) current = null;
    }


    public void destroy()
    {
        
    }
}

/*
 * Builds one of a fixed set of trial widgets, chosen by the view's "control" property, and adds it
 * to the given container or shows it as a popup or dialog. Some branches read extra settings from
 * the view (x, y, w, h, caption, output) or from the shared ViewEngine.state (proj, customtypes).
 * render returns null in every case, so the caller gets no widget to manage, and a missing or
 * unrecognised control value adds nothing.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.dialogs.client.ui.TractionDialogBox;
import com.bralatix.gwt.forms.client.test.FormManagerTester;
import com.bralatix.gwt.pillbox.client.EmailAddressPillBox;
import com.bralatix.gwt.pillbox.client.EntryLabelNamePillBox;
import com.bralatix.gwt.pillbox.client.EntryPillBox;
import com.bralatix.gwt.pillbox.client.LabelNamePillBox;
import com.bralatix.gwt.pillbox.client.ProjectPillBox;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.CheckList;
import com.bralatix.gwt.traction.client.controls.ClassicEntryOracle;
import com.bralatix.gwt.traction.client.controls.ClassicEntrySearch;
import com.bralatix.gwt.traction.client.controls.ComboBox;
import com.bralatix.gwt.traction.client.controls.ComboBoxFactory;
import com.bralatix.gwt.traction.client.controls.EntrySearch;
import com.bralatix.gwt.traction.client.controls.ProjectOracle;
import com.bralatix.gwt.traction.client.controls.ProjectSearch;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.BubbleDialogBox;
import com.bralatix.gwt.traction.client.ui.ColorSelect;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.controls.FormEditor;
import com.bralatix.gwt.view.client.customize.CustomizeDialog;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.test.ViewStateTester;
import com.tractionsoftware.gwt.user.client.ui.AutoSizingTextArea;
import com.tractionsoftware.gwt.user.client.ui.AutoSizingTextBox;

import java.util.HashMap;
import java.util.HashSet;

/**
 * a testing area for rapid development
 *
 */
public final class TestRenderer extends ViewRenderer {

    /**
     * Branches are chosen by exact, case-sensitive string matches, and "taskeditor" is the only
     * lowercase key. Putting the constant first in each equals call means a null control matches
     * no branch instead of throwing.
     */
    @Override
    public Widget render(ViewRequest request, ViewData view, Panel container) {

        final String control = view.getProperty("control");
        
        if ("ProjectPillBox".equals(control)) {
            ProjectPillBox box = ProjectPillBox.createDefaultInstance();
            container.add(box);
            // Testing mode is switched on only after the box has been added to the container.
            box.setTesting(true);
        }
        
        else if ("ProjectComboBox".equals(control)) {

            FlowPanel div = new FlowPanel();

            div.addStyleName("test-container");

            // Only this first box is kept in a variable, so it alone is put in testing mode below;
            // the goal and milestone boxes are created inline.
            ComboBox<Project, ProjectOracle, ProjectSearch> box = ComboBoxFactory.createForProject();
            // The labels "Space", "> Project" and "> Milestone" sit between the three combo boxes
            // in the same test-container div.
            div.add(new InlineLabel("Space"));
            div.add(box);
            div.add(new InlineLabel("> Project"));
            div.add(ComboBoxFactory.createForGoal());
            div.add(new InlineLabel("> Milestone"));
            div.add(ComboBoxFactory.createForMilestone());

            container.add(div);
            box.setTesting(true);
        }

        else if ("CheckList".equals(control)) {

            CheckList checklist = new CheckList();
            checklist.setTitle("CheckList Test");
            checklist.addItem("Label 1", "value1");
            // The second item's label contains a <b> tag, unlike the plain first one.
            checklist.addItem("Label <b>2</b>", "value2");
            container.add(checklist);
        }

        else if ("EntryPillBox".equals(control)) {

            EntryPillBox box = EntryPillBox.createDefaultInstance();
            // The cast assumes the default entry search holds a ClassicEntryOracle; any other
            // oracle type throws ClassCastException here.
            ClassicEntryOracle oracle = (ClassicEntryOracle) box.getEntrySearch().oracle;
            String proj = ViewEngine.state.getParameter("proj");
            // The project is set only when the proj parameter is present; otherwise the oracle
            // keeps its own setting.
            if (proj != null) {
                oracle.setProj(proj);
            }
            
            // take a type list and show those to the user
            HashSet<String> types = new HashSet<String>(ParseProperty.asList(
                    ViewEngine.state, 
                    "customtypes"));
            
            // Copying the parsed list into a HashSet drops duplicate type names before they reach
            // the oracle.
            oracle.setIndexEntryTypes(types);

            container.add(box);
            box.setTesting(true);
        }

        else if ("EntryLabelNamePillBox".equals(control)) {

            EntryLabelNamePillBox box = EntryLabelNamePillBox.createDefaultInstance();
            // Here customtypes is read as a single raw string rather than parsed as a list as in
            // the EntryPillBox branch, and it falls back to "milestone" when unset.
            String type = ViewEngine.state.getProperty("customtypes", "milestone");
            box.getInput().setEntryType(type);
            container.add(box);
            box.setTesting(true);
        }

        else if ("EntrySearch".equals(control)) {
           
            EntrySearch search = ClassicEntrySearch.createDefaultInstance();
            container.add(search);
        }

        else if ("EmailAddressPillBox".equals(control)) {

            EmailAddressPillBox box = EmailAddressPillBox.createDefaultInstance();
            container.add(box);
            box.setTesting(true);
        }

        else if ("LabelNamePillBox".equals(control)) {

            LabelNamePillBox box = LabelNamePillBox.createDefaultInstance();
            container.add(box);
            box.setTesting(true);
        }

        else if ("InputAutoSize".equals(control)) {

            // The text box goes straight into the container, while the text area is wrapped in its
            // own FlowPanel.
            container.add(new AutoSizingTextBox());
            FlowPanel div = new FlowPanel();
            div.add(new AutoSizingTextArea());
            container.add(div);
        }
        
        else if ("BubbleDialogBox".equals(control)) {
            
            // The anchor popup's position and size come from view properties; with none set it is
            // a 50 by 50 px box at (400, 400).
            int x = view.getPropertyInt("x", 400);
            int y = view.getPropertyInt("y", 400);
            int w = view.getPropertyInt("w", 50);
            int h = view.getPropertyInt("h", 50);
            
            PopupPanel popup = new PopupPanel();
            popup.setWidget(new Label("T"));
            popup.setPopupPosition(x, y);
            popup.setWidth(w+"px");
            popup.setHeight(h+"px");
            popup.show();
            
            BubbleDialogBox bubble;
            
            // Both bubbles anchor to the same popup element and differ only in style; each caption
            // defaults to its style name and each body is the view's output as HTML.
            bubble = new BubbleDialogBox(BubbleDialogBox.BubbleStyle.TopRight);
            bubble.setText(view.getProperty("caption", "BubbleStyle.TopRight"));
            bubble.setWidget(new InlineHTML(view.getOutput()));
            bubble.showAt(popup.getElement());
            
            bubble = new BubbleDialogBox(BubbleDialogBox.BubbleStyle.TopLeft);
            bubble.setText(view.getProperty("caption", "BubbleStyle.TopLeft"));
            bubble.setWidget(new InlineHTML(view.getOutput()));
            bubble.showAt(popup.getElement());
        }
        
        else if ("Customize".equals(control)) {
            // This branch and taskeditor open dialogs and leave the container untouched.
            CustomizeDialog.showForServer();
        }
        
        else if ("FormManager".equals(control)) {
            FormManagerTester tester = new FormManagerTester();
            container.add(tester);
            // The form XML is the view's output and is set after the tester has been added.
            tester.setXML(view.getOutput());
        }
        
        else if ("taskeditor".equals(control)) {
            
            // The form editor is rendered with a fixed "task" form and a fixed fqid value, plus
            // null as its second argument. The dialog's caption is a single non-breaking space,
            // and the dialog is centred.
            TractionDialogBox dialog = new TractionDialogBox(false, false);
            HashMap<String, String> properties = new HashMap<String,String>();
            properties.put("form", "task");
            properties.put("fqid", "17179869244");
            FormEditor fm = new FormEditor();
            fm.render(properties, null);
            dialog.setHTML("&nbsp;");
            dialog.setWidget(fm);
            dialog.center();
        }

        else if ("ViewState".equals(control)) {
            
            // Unlike the other branches, which append, this one clears the container first,
            // removing anything already in it.
            container.clear();
            ViewStateTester tester = new ViewStateTester(request.getState());
            container.add(tester);
        }

        else if ("ColorSelect".equals(control)) {
            
            // The container is cleared here as well, and each colour item uses the same string for
            // its label and its value.
            container.clear();
            ColorSelect cs = new ColorSelect();
            cs.addItem("red", "red");
            cs.addItem("yellow", "yellow");
            cs.addItem("green", "green");
            container.add(cs);
        }

        
        // The result is null for every control value, including unrecognised ones.
        return null;
    }
}

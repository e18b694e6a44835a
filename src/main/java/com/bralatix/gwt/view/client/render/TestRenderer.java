/*
 * Builds one of several test harnesses for UI controls, choosing the case by the view's "control"
 * property and building the widgets inline in render. Most cases add the control to the passed
 * container. A few, such as the bubble, customize and task editor cases, open popups or dialogs
 * instead and leave the container untouched. The pillbox cases and the project combo box case put
 * the control into testing mode after it has been added to the page. An unknown or missing control
 * matches no branch, and every path returns null rather than the built widget.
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
import com.bralatix.gwt.view.client.controls.DefaultFormEditor;
import com.bralatix.gwt.view.client.controls.FormEditor;
import com.bralatix.gwt.view.client.customize.CustomizeDialog;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.test.ViewStateTester;
import com.tractionsoftware.gwt.user.client.ui.AutoSizingTextArea;
import com.tractionsoftware.gwt.user.client.ui.AutoSizingTextBox;

import java.util.HashMap;
import java.util.HashSet;

public final class TestRenderer extends ViewRenderer {

   @Override
   public Widget render(ViewRequest request, ViewData view, Panel container) {

      // A null or unrecognised value falls through every equals check, because each literal is the
      // receiver, and nothing is rendered.
      String control = view.getProperty("control");

      // TESTING FOR ProjectBox
      //
      // based on the "control" property we pick the type of test
      //
      if ("ProjectPillBox".equals(control)) {
         ProjectPillBox box = ProjectPillBox.createDefaultInstance();
         container.add(box);

         box.setTesting(true);

         // TESTING FOR ProjectComboBox
      } else if ("ProjectComboBox".equals(control)) {

         // The three combo boxes share one inline row styled as a test container, and each box is
         // preceded by a text label.
         FlowPanel div = new FlowPanel();
         div.addStyleName("test-container");

         ComboBox<Project, ProjectOracle, ProjectSearch> box = ComboBoxFactory.createForProject();
         div.add(new InlineLabel("Space"));
         div.add(box);

         div.add(new InlineLabel("> Project"));
         div.add(ComboBoxFactory.createForGoal());

         div.add(new InlineLabel("> Milestone"));
         div.add(ComboBoxFactory.createForMilestone());

         container.add(div);

         // Only the project combo box is put in testing mode; the goal and milestone boxes are
         // added as created.
         box.setTesting(true);

      } else if ("CheckList".equals(control)) {

         CheckList checklist = new CheckList();
         checklist.setTitle("CheckList Test");
         checklist.addItem("Label 1", "value1");
         // The second label carries inline markup, so the list is exercised with an HTML fragment
         // as well as plain text.
         checklist.addItem("Label <b>2</b>", "value2");

         container.add(checklist);

         // Entry PillBox
      } else if ("EntryPillBox".equals(control)) {

         EntryPillBox box = EntryPillBox.createDefaultInstance();

         // The cast relies on the default instance's entry search holding a ClassicEntryOracle in
         // its public oracle field.
         ClassicEntryOracle oracle = (ClassicEntryOracle) box.getEntrySearch().oracle;

         // get the "proj" property from our state and pass it along
         String proj = ViewEngine.state.getParameter("proj");
         // Without a "proj" parameter the oracle keeps whatever project setting it already has.
         if (proj != null)
            oracle.setProj(proj);

         // get the entry types from the state
         HashSet<String> types = new HashSet<String>(ParseProperty.asList(ViewEngine.state, "customtypes"));
         // Copying the list into a HashSet drops duplicate type names before they reach the
         // oracle.
         oracle.setIndexEntryTypes(types);

         container.add(box);

         box.setTesting(true);

      } else if ("EntryLabelNamePillBox".equals(control)) {

         EntryLabelNamePillBox box = EntryLabelNamePillBox.createDefaultInstance();

         // use the "customtypes" property, or milestone
         String type = ViewEngine.state.getProperty("customtypes", "milestone");
         box.getInput().setEntryType(type);

         container.add(box);

         box.setTesting(true);

      }

      else if ("EntrySearch".equals(control)) {

         // Unlike the pillbox cases, the search control is not switched into testing mode.
         EntrySearch search = ClassicEntrySearch.createDefaultInstance();

         container.add(search);

      } else if ("EmailAddressPillBox".equals(control)) {

         EmailAddressPillBox box = EmailAddressPillBox.createDefaultInstance();

         container.add(box);

         box.setTesting(true);

      } else if ("LabelNamePillBox".equals(control)) {

         LabelNamePillBox box = LabelNamePillBox.createDefaultInstance();

         container.add(box);

         box.setTesting(true);

      }

      else if ("InputAutoSize".equals(control)) {
         // The text box is added directly, while the text area is wrapped in a FlowPanel, which
         // renders as a div, so the area sits in its own block below the box.
         container.add(new AutoSizingTextBox());
         FlowPanel div = new FlowPanel();
         div.add(new AutoSizingTextArea());
         container.add(div);
      } else if ("BubbleDialogBox".equals(control)) {

         // Position and size come from view properties with defaults; with none set, the anchor is
         // a 50 by 50 pixel box at (400, 400).
         int x = view.getPropertyInt("x", 400);
         int y = view.getPropertyInt("y", 400);

         int w = view.getPropertyInt("w", 50);
         int h = view.getPropertyInt("h", 50);

         // show a popup box to pretend we have a widget
         final PopupPanel popup = new PopupPanel();
         popup.setWidget(new Label("T"));
         popup.setPopupPosition(x, y);
         popup.setWidth(w + "px");
         popup.setHeight(h + "px");
         // The popup is shown before either bubble, so its element is in the page at the set
         // position when the bubbles anchor to it.
         popup.show();

         // create dialog box anchored at the popup
         BubbleDialogBox bubble = new BubbleDialogBox(BubbleDialogBox.BubbleStyle.TopRight);
         bubble.setText(view.getProperty("caption", "BubbleStyle.TopRight"));
         bubble.setWidget(new InlineHTML(view.getOutput()));
         bubble.showAt(popup.getElement());

         // create dialog box anchored at the popup
         BubbleDialogBox bubble2 = new BubbleDialogBox(BubbleDialogBox.BubbleStyle.TopLeft);
         // The second bubble repeats the first with the TopLeft style on the same anchor, and a
         // "caption" property, if set, replaces both default titles.
         bubble2.setText(view.getProperty("caption", "BubbleStyle.TopLeft"));
         bubble2.setWidget(new InlineHTML(view.getOutput()));
         bubble2.showAt(popup.getElement());

      } else if ("Customize".equals(control)) {
         // Opens its dialog directly and adds nothing to the container.
         CustomizeDialog.showForServer();
      } else if ("FormManager".equals(control)) {

         FormManagerTester tester = new FormManagerTester();
         container.add(tester);
         // The tester is placed in the container before it is given the view's output as its XML.
         tester.setXML(view.getOutput());

      } else if ("taskeditor".equals(control)) {

         TractionDialogBox dialog = new TractionDialogBox(false, false);

         HashMap<String, String> properties = new HashMap<String, String>();
         properties.put("form", "task");
         // The form name and fqid are fixed literals, so this case ignores the view's own
         // properties.
         properties.put("fqid", "17179869244");

         FormEditor fm = new DefaultFormEditor();
         // The editor is rendered from the map, with a null second argument, before it is placed
         // in the dialog.
         fm.render(properties, null);

         // A non-breaking space gives the dialog a blank caption, and the dialog is centred on
         // screen instead of being added to the container.
         dialog.setHTML("&nbsp;");
         dialog.setWidget(fm);
         dialog.center();

      }

      else if ("ViewState".equals(control)) {
         // Clearing first makes the tester the container's only content; the ColorSelect case does
         // the same.
         container.clear();
         // The tester is built from the request's state, not from the view data.
         ViewStateTester tester = new ViewStateTester(request.getState());
         container.add(tester);
      } else if ("ColorSelect".equals(control)) {

         container.clear();

         ColorSelect cs = new ColorSelect();
         // Each item uses the same string as its label and its value.
         cs.addItem("red", "red");
         cs.addItem("yellow", "yellow");
         cs.addItem("green", "green");

         container.add(cs);

      }

      // Every branch falls through to here, so callers receive no widget even when one was added
      // to the container.
      return null;
   }

}

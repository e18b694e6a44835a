/*
 * GWT entry point for the discussion page. It registers the supported field types, adds a
 * DiscussionBody to the "main" panel, and, once the body has rendered, resizes the widget and
 * builds a DiscussionRegionController on a deferred command. TinyMCE renders also trigger a
 * resize. A new-comment click shows a loading message, then opens a DiscussionWidget in a panel
 * appended to "bd". The widget field allows one open form at a time and is cleared once a new
 * comment arrives.
 */
package com.bralatix.gwt.discussion.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.forms.client.FormManager;
import com.bralatix.gwt.forms.client.fields.AbstractFieldFactorySet;
import com.bralatix.gwt.forms.client.fields.AttachmentsField;
import com.bralatix.gwt.forms.client.fields.ProjectComboBoxField;
import com.bralatix.gwt.forms.client.fields.ProjectSelectorField;
import com.bralatix.gwt.forms.client.fields.ProjectsField;
import com.bralatix.gwt.forms.client.fields.RichTextField;
import com.bralatix.gwt.forms.client.fields.SingleSelectField;
import com.bralatix.gwt.forms.client.fields.TextBoxField;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.js.TinyMCEEditor;
import com.bralatix.gwt.traction.client.ui.ExtendedHTMLPanel;
import com.bralatix.gwt.view.client.rpc.ViewData;

public class Main implements EntryPoint, DiscussionRegionController.Handler {

  /**
   * Null until the deferred command after the body render has run.
   */
  private DiscussionRegionController regions;
  
  /**
   * Non-null from a new-comment click until the resulting comment arrives; later clicks are
   * ignored in that time.
   */
  private DiscussionWidget widget = null;

  /**
   * A single place for handling all field types necessary for this editor.
   */
  private static final class DiscussionFields extends AbstractFieldFactorySet {
    
    /**
     * Keys are the field type names the forms use; a type not listed here gets no factory from
     * this set.
     */
    public DiscussionFields() {
      // add in all the fields we support
      addFieldFactory("text", new TextBoxField.Factory());
      addFieldFactory("select", new SingleSelectField.Factory());
      addFieldFactory("project", new ProjectComboBoxField.Factory());
      addFieldFactory("projects", new ProjectsField.Factory());
      addFieldFactory("projectselect", new ProjectSelectorField.Factory());
      addFieldFactory("richtext", new RichTextField.Factory());
      addFieldFactory("attachments", new AttachmentsField.Factory());
    }
  }

  /**
   * This is the entry point method.
   */
  public void onModuleLoad() {
    // Runs before any form loads, so fields are built from this set.
    FormManager.init(new DiscussionFields());

    final Panel main = RootPanel.get("main");

    DiscussionBody body = new DiscussionBody();
    main.add(body);
    body.loadContent(new DiscussionBody.Handler() {

      @Override
      public void onAfterBodyRender() {
        //fix the height
        DiscussionRegionController.resize_widget();
        
        // the div now exists in the dom! (CAREFUL!)
        Scheduler.get().scheduleDeferred(new Command() {
          // Deferred so that the controller is built after the current event finishes and the
          // body's elements are in the page.
          public void execute() {
            regions = new DiscussionRegionController(main, Main.this);
          }
        });
      }      
    });

    // A TinyMCE editor changes the height once it renders, so the widget is resized again.
    TinyMCEEditor.setHandler(new TinyMCEEditor.Handler() {
      
      @Override
      public void onPostRender(String tinyMceEditorId) {
        DiscussionRegionController.resize_widget();
      }
    });
  }

  @Override
  public void onNewCommentClick(Element container, ClickEvent event) {
    if (widget != null) {
      return;
    }
    final Element commentarea = DOM.getElementById("commentarea");
    // The loading text stays until onAfterFormRender hides commentarea.
    commentarea.setInnerHTML("<span class=\"loading\">" + i18n.core.Loading() + "</span>");
    Element bdElement = DOM.getElementById("bd");
    SimplePanel bdPanel = new SimplePanel();
    // The form editor is added to this panel, which sits in the page under "bd".
    ExtendedHTMLPanel.appendChild(bdPanel,bdElement);
    widget = new DiscussionWidget(bdPanel, new DiscussionWidget.Handler() {
      
      @Override
      public void onAfterFormRender() {
        UIObject.setVisible(commentarea, false);
      }
      
      @Override
      public void onSaveComplete(SetFormDataResult result) {
        
      }
      
      @Override
      public void onNewComment(ViewData data) {
        // Puts an empty textarea back and shows commentarea; clearing widget lets the next click
        // open a fresh form.
        commentarea.setInnerHTML("<textarea></textarea>");
        UIObject.setVisible(commentarea, true);
        widget = null;
      }
    });
  }

}

/*
 * Module entry point for the discussion page. It registers the form field types, adds a
 * DiscussionBody to the main element and, once the body has rendered, installs a
 * DiscussionRegionController on it with itself as the new-comment handler. A new-comment click
 * loads a DiscussionWidget into the bd element, hiding the commentarea handle while the form is
 * shown and restoring it after a comment is added. TinyMCE renders also trigger resize_widget.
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
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.js.TinyMCEEditor;
import com.bralatix.gwt.traction.client.ui.ExtendedHTMLPanel;
import com.bralatix.gwt.view.client.rpc.ViewData;

public class Main implements EntryPoint, DiscussionRegionController.Handler
{	
	/**
	 * Maps each field type name the form may use to its factory; FormManager.init receives it
	 * before any form loads.
	 */
	private static final class DiscussionFields extends AbstractFieldFactorySet
	{
		public DiscussionFields()
		{
			addFieldFactory("text",new TextBoxField.Factory());
			addFieldFactory("select",new SingleSelectField.Factory());
			addFieldFactory("project",new ProjectComboBoxField.Factory());
			addFieldFactory("projects",new ProjectsField.Factory());
			addFieldFactory("projectselect", new ProjectSelectorField.Factory());
			addFieldFactory("richtext",new RichTextField.Factory());
			addFieldFactory("attachments",new AttachmentsField.Factory());
		}
    }
	
	private DiscussionRegionController regions;
	/**
	 * Non-null from the first new-comment click until onNewComment fires, which blocks a second
	 * form.
	 */
	private DiscussionWidget widget = null;

	public void onModuleLoad()
	{
		FormManager.init(new DiscussionFields());
		final Panel main=RootPanel.get("main");
		DiscussionBody body = new DiscussionBody();
		main.add(body);
		
		body.loadContent(new DiscussionBody.Handler() 
		{
			@Override
			public void onAfterBodyRender()
			{
				DiscussionRegionController.resize_widget();
				// After any render is complete, we want to register for the region click event.
				Scheduler.get().scheduleDeferred(new Command() 
				{
					public void execute()
					{
						// The controller listens on main, so it sees clicks in the body rendered
						// inside it.
						regions = new DiscussionRegionController(main, Main.this);
					}
				});
			}
		});
		
		TinyMCEEditor.setHandler(new TinyMCEEditor.Handler()
		{
			@Override
			public void onPostRender(String tinyMceEditorId)
			{
				// Refits the widget after each TinyMCE editor render.
				DiscussionRegionController.resize_widget();
			}
		});
	}
	

	@Override
	/*
	 * Loads the comment form and replaces the "leave a comment" handle with it.
	 */
	public void onNewCommentClick(Element region, ClickEvent event)
	{
		// Clicks while a form is loading or open are ignored.
		if (widget != null){
			return;
		}
		
		
		// The commentarea element shows a loading message, while a new SimplePanel appended to the
		// bd element will hold the form.
		final Element commentarea = DOM.getElementById("commentarea");
		commentarea.setInnerHTML("<span class=\"loading\">"+i18n.core.Loading()+"</span>");
		Element bdElement = DOM.getElementById("bd");
		SimplePanel bdPanel = new SimplePanel();
		ExtendedHTMLPanel.appendChild(bdPanel, bdElement);
		widget = new DiscussionWidget(bdPanel, new DiscussionWidget.Handler()
		{
			@Override
			public void onAfterFormRender()
			{
				// The handle is hidden only once the form is in place.
				UIObject.setVisible(commentarea, false);
			}
			
			@Override
			public void onSaveComplete(FormResult result)
			{
			}

			@Override
			public void onNewComment(ViewData data)
			{
				// Restores the handle as an empty textarea and clears widget, so the next
				// new-comment click opens a fresh form.
				commentarea.setInnerHTML("<textarea></textarea>");
				UIObject.setVisible(commentarea, true);
				widget = null;
			}
		});
	}
}

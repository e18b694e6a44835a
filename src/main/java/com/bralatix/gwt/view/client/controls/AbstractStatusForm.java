/*
 * Builds a status-posting form in one FlowPanel: a file drop area, an empty H2 prompt, an
 * auto-sizing text area, a more-options link, an attachments view, and a bottom bar with a submit
 * button, a project label, a project combo box and a throbber. The widgets are public fields, so
 * subclasses read the text and selection and drive the throbber. Submit and more clicks are
 * forwarded to the abstract submitClick and moreClick.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.bralatix.gwt.file.client.FileDrop;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.ComboBox;
import com.bralatix.gwt.traction.client.controls.ComboBoxFactory;
import com.bralatix.gwt.traction.client.controls.ProjectOracle;
import com.bralatix.gwt.traction.client.controls.ProjectSearch;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.Throbber;
import com.tractionsoftware.gwt.user.client.ui.AutoSizingTextArea;

@SuppressWarnings({ "serial", "unused", "unchecked" })
public abstract class AbstractStatusForm extends Composite {
    
    public FileDrop filedrop;
    public ElementPanel prompt;
    public AutoSizingTextArea content;
    public Anchor more;
    public AttachmentsView attachments;
    public Button submit;
    public InlineHTML in;
    public ComboBox<Project, ProjectOracle, ProjectSearch> selector;
    public Throbber throbber;
    
    public AbstractStatusForm() {
	FlowPanel main = new FlowPanel();
	
	main.add(filedrop = new FileDrop());
	
	// title
	main.add(prompt = new ElementPanel("H2"));
	// Clears the heading's markup so the prompt starts empty; its text is set later through the
	// public prompt field.
	prompt.getElement().setInnerHTML(""); 

	// text
	main.add(content = new AutoSizingTextArea());
	    	
	// more link
	main.add(more = new Anchor(
		"<i></i><span>" + i18n.core.gwtrpc_status_post_more_options_link_text() + "</span>",
		true));
	more.addStyleName("more");
	more.addClickHandler(new ClickHandler(){ public void onClick(ClickEvent event){ moreClick(event); }});
	    	
	// attachments
	main.add(attachments = new AttachmentsView());
	    	
	// bottom
	FlowPanel buttons = new FlowPanel();
	buttons.addStyleName("liveblog-buttons");
	main.add(buttons);

	// primary button
	buttons.add(submit = new Button("",new ClickHandler(){public void onClick(ClickEvent event){ submitClick(event); }}));
	submit.addStyleName("button");
	submit.setText(""+ i18n.core.gwtrpc_status_post_update_link_text());
	    	
	// project selector
	buttons.add(in = new InlineHTML(""));
	in.addStyleName("in");
	// setInnerText inserts the translated label as plain text, so markup characters in it are not
	// interpreted.
	in.getElement().setInnerText(""+ i18n.core.gwtctrl_post_in_project_selector_label());
	    	
	// The project choice is a ComboBox typed on Project, ProjectOracle and ProjectSearch, created
	// by ComboBoxFactory.createForProjectId.
	buttons.add(selector = ComboBoxFactory.createForProjectId());
	    	
	// throbber
	buttons.add(throbber = new Throbber());

	// finishing
	initWidget(main);
    }

    protected abstract void submitClick(ClickEvent event);

    protected abstract void moreClick(ClickEvent event);

}

/*
 * Builds a reply form for a status post: a file drop area, an avatar panel, a LiveActivity widget,
 * an auto-sizing text area, a more-options link and an attachments view. A bottom bar follows with
 * a submit button, a project label and combo box, an "or" separator, a cancel link and a throbber.
 * The layout matches AbstractStatusForm, except that the prompt heading is replaced by avatar and
 * live activity and a cancel hook is added. The widgets are public for subclasses to fill and
 * read, and the cancel, submit and more controls forward to the matching abstract methods.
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
import com.bralatix.gwt.traction.client.ui.Throbber;
import com.tractionsoftware.gwt.user.client.ui.AutoSizingTextArea;

@SuppressWarnings({ "serial", "unused", "unchecked" })
public abstract class AbstractStatusReplyForm extends Composite {
    
    public FileDrop filedrop;
    public FlowPanel avatar;
    public LiveActivity liveActivity;
    public AutoSizingTextArea content;
    public Anchor more;
    public AttachmentsView attachments;
    public Button submit;
    public InlineHTML in;
    public ComboBox<Project, ProjectOracle, ProjectSearch> selector;
    public Anchor cancel;
    public Throbber throbber;
    
    public AbstractStatusReplyForm() {
	FlowPanel main = new FlowPanel();
	
	main.add(filedrop = new FileDrop());
	
	// avatar
	main.add(avatar = new FlowPanel());
	// Only the style class is set; the avatar panel stays empty until code using the public field
	// adds content.
	avatar.addStyleName("avatar");
	    	
	// live activity
	main.add(liveActivity = new LiveActivity());
	liveActivity.addStyleName("live-activity");
	    	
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
	buttons.add(submit = new Button("",new ClickHandler(){ public void onClick(ClickEvent event){ submitClick(event); }}));
	submit.addStyleName("button");
	submit.setText(""+ i18n.core.gwtrpc_status_post_update_link_text());

	// project selector
	buttons.add(in = new InlineHTML(""));
	in.addStyleName("in");
	in.getElement().setInnerText(""+ i18n.core.gwtctrl_post_in_project_selector_label());
	    	
	buttons.add(selector = ComboBoxFactory.createForProjectId());

	InlineHTML or = new InlineHTML("");
	// The separator word is set as inner text, not parsed as markup; it sits between the project
	// selector and the cancel link.
	or.getElement().setInnerText(""+ i18n.core.or());
	buttons.add(or);
	    	
	// cancel
	buttons.add(cancel = new Anchor(""+ i18n.core.Cancel(),true));
	// Cancel goes to its own hook, separate from submitClick, so a subclass can dismiss the reply
	// without posting it.
	cancel.addClickHandler(new ClickHandler(){public void onClick(ClickEvent event){ cancelClick(event); }});
	    	
	// inline throbber
	buttons.add(throbber = new Throbber());

	// finishing
	initWidget(main);
    }

    protected abstract void cancelClick(ClickEvent event);

    protected abstract void submitClick(ClickEvent event);

    protected abstract void moreClick(ClickEvent event);

}

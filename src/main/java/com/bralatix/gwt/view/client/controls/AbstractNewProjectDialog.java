/*
 * Builds a fixed form for creating a project, with a hidden "more options" section, and passes
 * every click to an abstract hook that a subclass implements. The constructor creates the whole
 * widget tree once and stores the controls that subclasses need in public fields. The name block
 * comes first (display name, name with two tips, a more-options link and an active checkbox). The
 * hidden "more" section follows, with template-or-copy radio buttons, template and locale selects,
 * and two template checkboxes. The create button, a cancel link and a throbber come last. Showing
 * or hiding the sub-panels is left to the click hooks or to outside code.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextBox;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.SingleSelect;
import com.bralatix.gwt.traction.client.ui.Throbber;

public abstract class AbstractNewProjectDialog  extends Composite
{
	/**
	 * Public so that subclasses and callers can read values and toggle visibility directly. Each
	 * field is assigned exactly once in the constructor.
	 */
	public FormPanel form;
	public Throbber throbber;
	public TextBox displayname;
	public TextBox name;
	public Anchor morelink;
	public CheckBox active;
	public FlowPanel more;
	public RadioButton source_project;
	public RadioButton source_template;
	public SingleSelect template;
	public SingleSelect locale;
	public CheckBox templatesections;
	public CheckBox templateperms;
	public FlowPanel projectSourceSettings;
	public FlowPanel templateSourceSettings;
	public Button createproj;
	public Anchor cancel;

	/**
	 * Indentation follows widget nesting. Each block is built and filled before it is added to its
	 * parent, and initWidget comes last so that the Composite wraps the finished container.
	 */
	public AbstractNewProjectDialog() 
	{
		FlowPanel container = new FlowPanel();
		this.form = new FormPanel();
			FlowPanel div = new FlowPanel();
			div.addStyleName("fm");
			FlowPanel prjfset = new FlowPanel();
			prjfset.addStyleName("fieldset");
				ElementPanel legend = new ElementPanel("LEGEND");
				// The "" + concatenation turns the message result into a String. setInnerHTML
				// parses it as markup, so message text can carry HTML.
				legend.getElement().setInnerHTML("" + i18n.core.setting_project_projectname_displayname());
				prjfset.add(legend);
				ElementPanel prjfset2 = new ElementPanel("FIELDSET");
					FlowPanel row1 = new FlowPanel();
					row1.addStyleName("fieldrow inline");
						ElementPanel lbl = new ElementPanel("LABEL");
						lbl.getElement().setInnerHTML("" + i18n.core.setting_project_displayname_displayname());
						row1.add(lbl);
						this.displayname = new TextBox();
						this.displayname.addStyleName("displayname");
						row1.add(this.displayname);
					prjfset2.add(row1);
					FlowPanel row2 = new FlowPanel();
					row2.addStyleName("fieldrow inline");
						ElementPanel lbl1 = new ElementPanel("LABEL");
						lbl1.getElement().setInnerHTML("" + i18n.core.ssetup_projects_new_project_name_textbox_label());
						row2.add(lbl1);
						this.name = new TextBox();
						row2.add(this.name);
						FlowPanel div1 = new FlowPanel();
						div1.addStyleName("fielddesc");
						div1.getElement().setInnerHTML("" + i18n.core.ssetup_projects_project_name_tip1());
						row2.add(div1);
						FlowPanel div2 = new FlowPanel();
						div2.addStyleName("fielddesc renamewarning");
						div2.getElement().setInnerHTML("" + i18n.core.ssetup_projects_project_name_tip2());
						row2.add(div2);
					prjfset2.add(row2);
					FlowPanel row3 = new FlowPanel();
					row3.addStyleName("fieldrow inline");
						// The true argument makes the anchor treat the label as HTML rather than
						// plain text.
						this.morelink = new Anchor("" + i18n.core.More_Options(), true);
						this.morelink.addStyleName("more");
						this.morelink.addClickHandler(new ClickHandler()
						{
							public void onClick(ClickEvent event)
							{
								AbstractNewProjectDialog.this.morelinkClick(event);
							}
						});
						row3.add(this.morelink);
						this.active = new CheckBox("" + i18n.core.ssetup_projects_activate_project_checkbox_label());
						// New projects default to active. This and the template checkboxes below
						// start checked.
						this.active.setValue(Boolean.valueOf(true));
						row3.add(this.active);
					prjfset2.add(row3);
				prjfset.add(prjfset2);
			div.add(prjfset);
			this.more = new FlowPanel();
			this.more.addStyleName("fieldset");
			// The whole advanced section starts hidden. This class never shows it, so revealing it
			// depends on the morelinkClick hook or other code.
			this.more.setVisible(false);
				ElementPanel legend2 = new ElementPanel("LEGEND");
				legend2.getElement().setInnerHTML("" + i18n.core.ssetup_projects_new_project_settings_source_label());
				this.more.add(legend2);
				ElementPanel moreset = new ElementPanel("FIELDSET");
				this.more.add(moreset);
					FlowPanel row4 = new FlowPanel();
					row4.addStyleName("fieldrow inline");
						// Both radio buttons share the group name "source", so the browser lets
						// only one be selected. The false argument means the label is plain text,
						// and setText then sets the same text again.
						this.source_template = new RadioButton("source", "" + i18n.core.ssetup_projects_new_project_settings_source_option_template(), false);
						this.source_template.setText("" + i18n.core.ssetup_projects_new_project_settings_source_option_template());
						this.source_template.addClickHandler(new ClickHandler()
						{
							public void onClick(ClickEvent event)
							{
								AbstractNewProjectDialog.this.source_templateClick(event);
							}
						});
						// Template is the default source, which matches templateSourceSettings
						// starting visible and projectSourceSettings starting hidden.
						this.source_template.setValue(true);
						row4.add(this.source_template);
						this.source_project = new RadioButton("source", "" + i18n.core.ssetup_projects_new_project_settings_source_option_copy(), false);
						this.source_project.setText("" + i18n.core.ssetup_projects_new_project_settings_source_option_copy());
						this.source_project.addClickHandler(new ClickHandler()
						{
							public void onClick(ClickEvent event)
							{
								AbstractNewProjectDialog.this.source_projectClick(event);
							}
						});
						row4.add(this.source_project);
					moreset.add(row4);
					this.templateSourceSettings = new FlowPanel();
						FlowPanel row5 = new FlowPanel();
						row5.addStyleName("fieldrow inline");
							ElementPanel label = new ElementPanel("LABEL");
							label.getElement().setInnerHTML("" + i18n.core.ssetup_projects_new_project_template_selector_label());
							row5.add(label);
							this.template = new SingleSelect();
							row5.add(this.template);
						this.templateSourceSettings.add(row5);
						FlowPanel row6 = new FlowPanel();
						row6.addStyleName("fieldrow inline");
							ElementPanel language = new ElementPanel("LABEL");
							language.getElement().setInnerHTML("" + i18n.core.ssetup_projects_new_project_template_language_selector_label());
							row6.add(language);
							this.locale = new SingleSelect();
							row6.add(this.locale);
						this.templateSourceSettings.add(row6);
					moreset.add(this.templateSourceSettings);
					// The copy-from-project panel holds only its label here. No selector widget is
					// added in this class.
					this.projectSourceSettings = new FlowPanel();
					this.projectSourceSettings.addStyleName("fieldrow inline");
					// Hidden at first, since the selected default source is template. The two
					// source panels are meant to alternate through the radio click hooks.
					this.projectSourceSettings.setVisible(false);
						ElementPanel copyLabel = new ElementPanel("LABEL");
						copyLabel.getElement().setInnerHTML("" + i18n.core.ssetup_projects_copy_from_project_selector_label());
						this.projectSourceSettings.add(copyLabel);
					moreset.add(this.projectSourceSettings);
					FlowPanel row7 = new FlowPanel();
					row7.addStyleName("fieldrow inline");
						this.templatesections = new CheckBox("" + i18n.core.ssetup_projects_use_template_sections_checkbox_label());
						this.templatesections.setValue(Boolean.valueOf(true));
						row7.add(this.templatesections);
						this.templateperms = new CheckBox("" + i18n.core.ssetup_projects_use_template_groups_and_acls_checkbox_label());
						this.templateperms.setValue(Boolean.valueOf(true));
						row7.add(this.templateperms);
					moreset.add(row7);
			div.add(this.more);
			// The button is created with an empty caption and the handler attached, then its text
			// is set from the message.
			this.createproj = new Button("", new ClickHandler()
			{
				public void onClick(ClickEvent event)
				{
					AbstractNewProjectDialog.this.createprojClick(event);
				}
			});
			this.createproj.addStyleName("button");
			this.createproj.setText("" + i18n.core.ssetup_projects_add_project_button_title());
			div.add(this.createproj);
			// The literal markup places a non-breaking space and "or" between the button and the
			// cancel link.
			InlineHTML text = new InlineHTML("&nbsp;or ");
			div.add(text);
			this.cancel = new Anchor("" + i18n.core.Cancel(), true);
			this.cancel.addClickHandler(new ClickHandler()
			{
				public void onClick(ClickEvent event)
				{
					AbstractNewProjectDialog.this.cancelClick(event);
				}
			});
			div.add(this.cancel);
			// Added last, after the action controls. This class never starts or stops it.
			this.throbber = new Throbber();
			div.add(this.throbber);
		this.form.add(div);
		container.add(this.form);
		initWidget(container);
	}

	/**
	 * Hook for the more-options link, the natural place to toggle the more panel.
	 */
	protected abstract void morelinkClick(ClickEvent event);

	/**
	 * Hook for choosing copy-from-project as the source.
	 */
	protected abstract void source_projectClick(ClickEvent event);

	/**
	 * Hook for choosing template as the source.
	 */
	protected abstract void source_templateClick(ClickEvent event);

	protected abstract void cancelClick(ClickEvent event);

	/**
	 * Hook for the create button. The form is never submitted in this class, so all create logic
	 * lives in the subclass.
	 */
	protected abstract void createprojClick(ClickEvent event);
}

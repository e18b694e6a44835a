/*
 * Registers the field factory for each type string that the standard forms use, by calling
 * addFieldFactory once for each type in the constructor. AbstractFieldFactorySet.createField later
 * looks up these strings exactly, so the case matters and "Text" would not match "text".
 */
package com.bralatix.gwt.forms.client.fields;

public final class AllNormalFields extends AbstractFieldFactorySet {

	/**
	 * Each of the 43 keys below is distinct, so no registration overwrites another; a subclass or
	 * addFieldFactorySet call that reuses a key would replace the factory.
	 */
	public AllNormalFields(){
		super();

		addFieldFactory("text",new TextBoxField.Factory());
		addFieldFactory("number",new NumberBoxField.Factory());
		addFieldFactory("users",new UsersField.Factory());
		addFieldFactory("emails",new EmailsField.Factory());
		// "projects" and "project" are separate keys with separate factories, like "labelselect"
		// and "labelselect_projects" further down.
		addFieldFactory("projects",new ProjectsField.Factory());
		addFieldFactory("members",new MembersField.Factory());
		addFieldFactory("checkbox",new CheckboxField.Factory());
        addFieldFactory("projectselect",new ProjectSelectorField.Factory());
		addFieldFactory("goalselector",new GoalSelectorField.Factory());
		addFieldFactory("milestoneselector",new MilestoneSelectorField.Factory());
		addFieldFactory("date",new DateField.Factory());
		addFieldFactory("datetime",new DateTimeField.Factory());
		addFieldFactory("duedate",new DueDateField.Factory());
		addFieldFactory("duedatetime",new DueDateTimeField.Factory());
		addFieldFactory("readonly",new ReadOnlyField.Factory());
		addFieldFactory("label",new LabelField.Factory());
		addFieldFactory("labelcheckbox",new LabelCheckboxField.Factory());
		addFieldFactory("entrylabel",new EntryLabelField.Factory());
		addFieldFactory("references",new ReferenceField.Factory());
		addFieldFactory("richtext",new RichTextField.Factory());
		addFieldFactory("attachments",new AttachmentsField.Factory());
		addFieldFactory("toggleclass",new ToggleClassField.Factory());
		addFieldFactory("daterange",new DateRangeField.Factory());
		addFieldFactory("relationships",new RelationshipsField.Factory());
		addFieldFactory("children",new ChildrenField.Factory());
		addFieldFactory("sections",new SectionsField.Factory());
		addFieldFactory("names",new NamesField.Factory());
		addFieldFactory("publish",new PublishOnSubmitField.Factory());
		// These four keys map to combo-box field factories, while "projectselect", "goalselector"
		// and "milestoneselector" above map to selector fields.
		addFieldFactory("project",new ProjectComboBoxField.Factory());
		addFieldFactory("goal",new GoalComboBoxField.Factory());
		addFieldFactory("milestone",new MilestoneComboBoxField.Factory());
		addFieldFactory("entry",new EntryComboBoxField.Factory());
		addFieldFactory("select",new SingleSelectField.Factory());
		addFieldFactory("checklist",new CheckListField.Factory());
		addFieldFactory("labelselect",new LabelSelectField.Factory());
		addFieldFactory("referenceselect",new ReferenceSelectField.Factory());
		addFieldFactory("colorselect",new ColorComboBoxField.Factory());
		addFieldFactory("color",new ColorField.Factory());
		addFieldFactory("duration",new DurationField.Factory());
		addFieldFactory("principals",new PrincipalsField.Factory());
		addFieldFactory("password",new PasswordField.Factory());
		addFieldFactory("labelselect_projects",new LabelSelectProjectsField.Factory());
		// "html" is registered as a field factory, and AbstractFieldFactorySet.createWidget also
		// recognises "html"; which one builds the output depends on whether the caller calls
		// createField or createWidget.
		addFieldFactory("html",new HtmlField.Factory());
	}
}

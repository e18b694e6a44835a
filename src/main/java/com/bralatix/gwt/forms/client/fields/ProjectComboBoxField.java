/*
 * Picks a project through a combo box whose suggestions can be limited by a required permission.
 * The factory chooses the widget: the primary field, marked by the property name "project",
 * becomes a ProjectSelectorField when the editor does not allow project selection, and a
 * ProjectComboBoxField otherwise. Only the primary field is registered as the form's project
 * field. The permission is read from the "permission" property both when the combo box is created
 * and again in applyAttributes.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.ComboBox;
import com.bralatix.gwt.traction.client.controls.ComboBoxFactory;
import com.bralatix.gwt.traction.client.controls.ProjectOracle;
import com.bralatix.gwt.traction.client.controls.ProjectSearch;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

public class ProjectComboBoxField extends ComboBoxField<Project, ProjectOracle, ProjectSearch> implements ProjectField
{

	public static final Permission getPermission(GetProperty properties)
	{
		String permStr = ParseProperty.asString(properties, "permission", null);
		// Only the first character is used, so "author" and "a" both go to
		// Permission.fromChar('a'); a missing or empty value yields null, meaning no permission is
		// required.
		return permStr == null || permStr.isEmpty() ? null : Permission.fromChar(permStr.charAt(0));
	}

	public static final class Factory implements FieldFactory
	{

		private static final ComboBox<Project, ProjectOracle, ProjectSearch> getComboBox(FieldDefinition definition)
		{
			GetProperty properties = definition.getProperties();
			return ComboBoxFactory.createForProject(Project.getNameAsValue(), getPermission(properties),
					properties.getNamespace("suggestions"));
		}

		@Override
		public final Field<?> createField(FormContext formctx, FieldDefinition definition)
		{
			String name = definition.getName();
			// The primary field is identified by the "name" property, not by definition.getName().
			boolean isPrimaryProjectField = "project".equals(definition.getProperties().getProperty("name"));

			Field<?> field;
			if (isPrimaryProjectField && ! formctx.getEditor().allowsProjectSelection())
			{
				field = new ProjectSelectorField(name);
			}
			else
			{
				field = new ProjectComboBoxField(name, getComboBox(definition));
			}

			if (isPrimaryProjectField)
			{
				formctx.getBindings().setProjectField((ProjectField)field);
			}
			return field;
		}

	}

	public ProjectComboBoxField(String name, ComboBox<Project, ProjectOracle, ProjectSearch> comboBox)
	{
		super(name, comboBox);
	}

	@Override
	public Project getProject()
	{
		return widget.getValue();
	}

	@Override
	public void applyAttributes(Form form, GetProperty get, String defaultClass)
	{
		super.applyAttributes(form, get, defaultClass);

		Permission perm = getPermission(get);
		// With no permission property the combo box input keeps its current requirement.
		if (perm != null)
		{
			widget.getInput().setRequiredPermission(perm);
		}
	}

}

/*
 * Data source for a setup step that writes the chosen board template into the "next" namespace of
 * the form properties for the following form. setValues loads the template named by
 * FIELD_NAME_TEMPLATE and stores its fqid under "template" with editing over the template enabled
 * and its labels not loaded. It then sets "form" from the form factory's "next" configuration,
 * defaulting to "kanban_board". Administrators who tick FIELD_NAME_TEMPLATE_SET_PREFERRED also get
 * the template saved to their user settings.
 */
package com.bralatix.kanban.data;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.TractionId_;

import java.util.Map;

import tsi.sdk.data.AbstractDataSource;

/**
 * Passes the chosen board template on to the form that creates the board.
 */
public class KanbanBoardSetupSource extends AbstractDataSource {

	/**
	 * Field names shared with KanbanBoardSetupForm, which reads FIELD_NAME_TEMPLATE to decide
	 * whether to fill in a template.
	 */
	public static final String FIELD_NAME_TEMPLATE = "kanban_board_setup_template",
			FIELD_NAME_TEMPLATE_SET_PREFERRED = "kanban_board_setup_template_set_preferred";

	public KanbanBoardSetupSource(Context context, Configuration sourceFactoryConfig,
			FormDefinition definition) {
		super(context, sourceFactoryConfig, definition);
	}

	/**
	 * Supplies no default values for this step.
	 */
	@Override
	public final void getValues(Map<String, String> defaultValues, GetPutProperty formStore) {
		
	}

	@Override
	public final void setValues(GetProperty formValues, GetPutProperty errors) {
		GetPutProperty boardFormProperties = formProperties().getNamespace("next");
		// A template that fails to load stops the step before the next form is set; submitting no
		// template returns true, so the next form is still set.
		if (!setTemplateValue(formValues, errors, boardFormProperties))
			return;
		
		Configuration nextFormFactoryConfig = getFormDefinition().getFormFactory()
				.getConfiguration().getNamespace("next");
		String nextForm = SimpleProperties.loadString(nextFormFactoryConfig, "form", "kanban_board");
		SimpleProperties.saveString(boardFormProperties, "form", nextForm);
	}

	public final String getDraftDisplayTitle(GetProperty formValues) {
		return null;
	}

	public final PersonalDraftType getDraftType(GetProperty formValues) {
		return null;
	}

	@Override
	public final Map<String, String> getUpdatedDependentValues(GetProperty formValues, String modifiedFieldName) {
		return ImmutableMap.of();
	}

	private final boolean setTemplateValue(GetProperty formValues, GetPutProperty errors, GetPutProperty boardFormProperties) {
		// No template chosen is not an error; nothing is stored and setup continues.
		long templateBoardFqid = formValues.getLongProperty(FIELD_NAME_TEMPLATE, Long.MIN_VALUE);
		if (templateBoardFqid == Long.MIN_VALUE)
			return true;
		
		// The submitted fqid is reduced to its original id, and after loading, the id is replaced
		// by the loaded entry's id before it is stored.
		TractionId templateBoardId = ctx.getSdkFactory()
				.createTractionId(templateBoardFqid)
				.getOriginal();
		if (!templateBoardId.isValid()) {
			errors.putProperty("_kanban_board_setup", "Couldn't load the requested template.");

			return false;
		}
		try {
			Entry templateBoard = ctx.getJournal().getEntry(templateBoardId, ctx.createCleanJournalRequest());
			templateBoardId = templateBoard.getTractionId();
			setTemplateId(boardFormProperties, templateBoardId);
		} catch (Exception e) {
			errors.putProperty("_kanban_board_setup", "Couldn't load the requested template " + templateBoardId);
			
			return false;
		}

		// If this user is an administrator and asked for it, set the given
		// template as their preferred one
		if (ctx.getSecurityManager().checkUserAdminQ(ctx.getUser()) &&
				formValues.getBooleanProperty(FIELD_NAME_TEMPLATE_SET_PREFERRED)) {
			try {
				UserSettingsChange setting = ctx.getSdkFactory().createUserSettingsChange(
						ctx.getUser());
				((TractionId_) templateBoardId).saveInstance(setting.getPropStore().getNamespace("kanban_board_default_template"));
				setting.submit();
			} catch (AuthenticationException | SettingsChangeException e) {
				Debug.logWarning(Debug.forms, e, "Failed to set preferred Kanban Board template to " + templateBoardId);
			}
		}
		
		return true;
	}

	private final void setTemplateId(GetPutProperty boardFormProperties, TractionId templateBoardId) {
		GetPutProperty boardTemplateFormProperties = boardFormProperties.getNamespace("template");
		// The template fqid goes under "next.template.fqid", and the edit flag goes under the
		// "edit" prefix of the next form's properties.
		SimpleProperties.saveLong(boardTemplateFormProperties, "fqid", templateBoardId.getFqid());

		// Permit custom modification of the template
		SimpleProperties.saveBoolean(boardFormProperties.getPrefix("edit"),
				"edit_superimpose_on_template", true);

		// Don't load the template's labels
		SimpleProperties.saveBoolean(boardTemplateFormProperties, "loadLabels", false);
	}
}

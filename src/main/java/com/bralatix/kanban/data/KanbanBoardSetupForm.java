/*
 * Form that, before its sources are created, fills the template field with a board template fqid
 * when the submitted values lack one. The candidate comes from the form properties' "template"
 * namespace "fqid" and is used only if it loads and its entry class is kanban_board. Otherwise
 * KanbanUtil's default template is used, and when neither exists the field stays unset.
 */
package com.bralatix.kanban.data;

import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;

public final class KanbanBoardSetupForm extends Form {

	public KanbanBoardSetupForm(Context context, FormDefinition definition) {
		super(context, definition);
	}

	@Override
	public void onBeforeCreateSources(GetPutProperty values) {
		super.onBeforeCreateSources(values);
		
		// A template value already present in the submission takes precedence and is left as is.
		if (!values.hasProperty(KanbanBoardSetupSource.FIELD_NAME_TEMPLATE))
			setTemplate(values);
	}

	private final void setTemplate(GetPutProperty values) {
		TractionId boardTemplateId = getTemplate();
		if (boardTemplateId != null)
			values.putLongProperty(KanbanBoardSetupSource.FIELD_NAME_TEMPLATE, boardTemplateId.getFqid());
	}

	private final TractionId getTemplate() {
		// Long.MIN_VALUE marks an absent fqid, which goes straight to the default-template
		// fallback.
		long boardTemplateFqid = formProperties().getNamespace("template")
				.getLongProperty("fqid", Long.MIN_VALUE);
		if (boardTemplateFqid != Long.MIN_VALUE) {
			try {
				Entry boardTemplate = context.getJournal().getEntry(
						context.getSdkFactory().createTractionId(boardTemplateFqid),
						context.createCleanJournalRequest());

				if ("kanban_board".equals(boardTemplate.getEntryClass().getName()))
					return boardTemplate.getOriginalId();

				Debug.logWarning(Debug.forms, new IllegalArgumentException(boardTemplate.toString()),
						"Ignoring request to use ineligible entry as Kanban board template (entry is not a board)");
			} catch (Exception e) {
				Debug.logWarning(Debug.forms, e, "Failed to load candidate board template " + boardTemplateFqid);
			}
		}
		
		// The requested template is missing or unusable. Fall back to the
		// general default, if one is available.
		Entry defaultBoardTemplate = KanbanUtil.getDefaultTemplate(context);
		if (defaultBoardTemplate == null)
			return null;
		
		return defaultBoardTemplate.getTractionId();
	}
}

package com.bralatix.qm.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.edit.TemplateOptions;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.SdkFactory_;
import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntryForm;

/** A specialization of entry form which provides some additional defaulting support intended for initial feedback
 * entries for QM forms. */
public final class FeedbackEntryForm
	extends EntryForm
{
	/**
	 * Builds a form for a new initial feedback entry; the content and tag defaults are applied
	 * only when no valid edit target exists.
	 */
	public FeedbackEntryForm(Context context, FormDefinition definition)
	{
		super(context, definition);
	}

	/** Don't create content from a template if the user is editing a valid target. */
	@Override
	public void onBeforeCreateSources(GetPutProperty values)
	{
		super.onBeforeCreateSources(values);

		// An existing target already carries its content and tags, so filling defaults would
		// overwrite them.
		if (hasValidEditTarget())
		{
			return;	// Stop! State is already set for this one.
		}

		AbstractEntrySource.Parameters params = AbstractEntrySource.getParameters(context, definition);
		// When the request names its own template, that template supplies the content, so the
		// configured feedback template is skipped.
		if (params == null || params.getOperation().getTemplate() == null)	// Create from template is special
		{
			setDefaultContentFromTemplate(values);
		}

		// Runs after the template content so the to-do tag is added in every non-edit case, with
		// or without a template.
		setDefaults(values);
	}

	private final boolean hasValidEditTarget()
	{
		return checkValidEditTargetDefaultQ();
	}

	private final void setDefaults(GetPutProperty values)
	{
		// Tag the entry with "to-do".

		boolean hasTags = values.hasProperty("tags");

		// The tags check is taken before this call, since adding the to-do tag makes a "tags"
		// property exist.
		addToDoTag(values);

		if (!hasTags)
		{
			// If there are no tags on the form, try a value from the configuration.
			// TODO: Seems like that could be done in addToDoTag?? Or somewhere else?

			String tags = this.getFormPropertyDefaults().getProperty("tags");
			if (StringUtils.isNotBlank(tags))
			{
				// Configured tags are appended with a space separator, keeping the to-do tag
				// already present.
				values.appendToProperty("tags", tags, " ");
			}
		}
	}

	private final void setDefaultContentFromTemplate(GetPutProperty values)
	{
		TractionId tid = TractionId.invalidToNull(getTemplateId());
		// No configured feedback template (or an invalid id) leaves the content untouched.
		if (tid == null) return;

		try
		{
			Entry entry = context.getJournal().getEntry(tid.getOriginal(), context.getDefaultJournalRequest());
			RequestedTemplate rt = RequestedTemplate.getInstance(entry.getTractionId(), false,
				NewEntry.ContentFormat.HTML);
			NewEntry entryFromTemplate = SdkFactory_.getUniversalInstance().createNewEntryFromTemplate(null,
				context, rt, TemplateOptions.DEFAULT);

			// Save content

			SimpleProperties.saveString(values, "content", entryFromTemplate.getContent());
		}
		catch (JournalException | AuthenticationException e)
		{
			// A template that can't be loaded is logged, not rethrown, so the form still opens
			// without default content.
			Debug.logWarning(Debug.forms, e, "Unexpected problem loading the template entry " + tid);
		}
	}

	private final TractionId getTemplateId()
	{
		// The template id is read from the journal property namespace "qm_feedback_template".
		return Engine.atoms.loadId(ServerAdmin.getJournalInfo().getJournalDataInterpreter()
			.getPropertiesWithDefaults().getNamespace("qm_feedback_template"));
	}
}

/*
 * Fills defaults for a new innovation entry form and does nothing when a valid edit target exists.
 * The template is looked up for the project resolved from the form values plus their defaults. If
 * a template loads, it supplies the title, the content with its attachments, and the sections. If
 * no template is applied and there is no title, the title becomes the expected entry class
 * followed by the follow-up target's title, or a localized placeholder. The follow-up target id
 * comes from the form property defaults.
 */
package com.bralatix.tom.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.tom.TomUtil;

import core.traction.sdk.edit.TemplateOptions;

import java.text.MessageFormat;
import java.util.List;

import tsi.sdk.data.EntryForm;
import tsi.sdk.data.entry.EntryFormUtil;

public final class InnovationEntryForm extends EntryForm
{
	public InnovationEntryForm(final Context ctx, final FormDefinition form)
	{
		super(ctx, form);
	}


	@Override
	public void onBeforeCreateSources(final GetPutProperty values)
	{
		super.onBeforeCreateSources(values);

		if (hasValidEditTarget())
			return;

		// A false result covers both "no template configured" and "the template failed to load".
		boolean didApplyTemplate = setDefaultsFromTemplate(values);

		if (didApplyTemplate == false)
		{
			if (hasValueOrDefault(values, "title") == false)
			{
				// The entry class's string form, then ": {0}". The {0} is filled by MessageFormat
				// with the target title or the placeholder text.
				String titlePrefix = definition.getExpectedEntryClass(context) + ": {0}";
				SimpleProperties.saveString(values, "title", MessageFormat.format(titlePrefix, getFollowUpTargetPlaceholderText()));
			}
		}
	}


	private final boolean hasValidEditTarget()
	{
		return checkValidEditTargetDefaultQ();
	}


	/** @returns true if a template was applied */
	private final boolean setDefaultsFromTemplate(GetPutProperty values)
	{
		// The values are layered over the form property defaults as a read-only view, so the
		// project resolves even when it is set only as a default.
		GetProperty allDefaults = values.toReadOnly().withDefaults(getFormPropertyDefaults());
		Project pj = EntryFormUtil.getProject(allDefaults, null);
		TractionId templateId = TractionId.invalidToNull(getTemplateId(values, pj));

		if (templateId == null)
			return false;

		try
		{
			// Grab the actual template entry, so we can examine the labels on it as well
			Entry templateEntry = context.getJournal().getEntry(templateId.getOriginal(), context.getDefaultJournalRequest());

			/** Load a template to use for setting default values. */
			RequestedTemplate templateReq = RequestedTemplate.getInstance(
				templateEntry.getTractionId(), false, NewContentEntry.ContentFormat.HTML);

			NewEntry templateNewEntry = ctx().sdkFactory().createNewEntryFromTemplate(null, templateReq, TemplateOptions.DEFAULT);
			setDefaultsFromTemplate(values, templateEntry, templateNewEntry);
			// Returns true once the template loads, even if every field it could set already had a
			// value.
			return true;
		}
		catch (JournalException | AuthenticationException e)
		{
			Debug.logWarning(Debug.forms, e, "Unexpected problem loading the template entry " + templateId);
			// Returning false here lets the caller still build a fallback title.
			return false;
		}
	}


	/**
	 * Each call reloads the target entry. A load failure is thrown as a ConfigurationException
	 * rather than falling back to the localized text.
	 */
	private final String getFollowUpTargetPlaceholderText()
	{
		try
		{
			TractionId followUpTargetId = TractionId.invalidToNull(getFollowUpTargetId());
			if (followUpTargetId != null)
				return context.getJournal().getEntry(followUpTargetId, getDetailsJournalRequest()).getTitleText();
		}
		catch (JournalException | AuthenticationException e)
		{
			throw new ConfigurationException("Unable to load follow up target entry?");
		}

		// Used when there is no valid target id. The message comes from the "@tom" bundle.
		return i18n.msg("@tom", "tom_innovation_followup_placeholder_text");
	}


	/**
	 * The title and content are filled only when they have no value or default. Attachments are
	 * copied only together with the content. Sections are always overwritten from the template.
	 */
	private final void setDefaultsFromTemplate(GetPutProperty values, Entry templateEntry, NewEntry templateNewEntry)
	{
		if (hasValueOrDefault(values, "title") == false)
			SimpleProperties.saveString(values, "title", MessageFormat.format(templateNewEntry.getTitle(), getFollowUpTargetPlaceholderText()));

		if (hasValueOrDefault(values, "content") == false)
		{
			SimpleProperties.saveString(values, "content", templateNewEntry.getContent());
			List<FileData> attachments = templateNewEntry.getAttachments();
			GetPutProperty attachmentsNs = values.getNamespace("attachments");

			SimpleProperties.saveString(attachmentsNs, null, ComplexPropertyList.getSerializationFromList(attachments));
			SimpleProperties.saveString(attachmentsNs, "count", String.valueOf(attachments.size()));
			SimpleProperties.saveString(attachmentsNs, "next_number", String.valueOf(templateNewEntry.getNextAttachmentNumber()));
			SimpleProperties.saveString(attachmentsNs, "allowed", String.valueOf(templateNewEntry.attachmentsAllowed()));
		}

		SimpleProperties.saveString(values, "sections_encoded", templateNewEntry.getSectionsEncoded());
		SimpleProperties.saveString(values, "sections_count", String.valueOf(templateNewEntry.getSectionsCount()));
	}


	private final TractionId getTemplateId(GetPutProperty forEdit, Project pj)
	{
		return TomUtil.getInnovationTemplateId(context, pj);
	}


	private final TractionId getFollowUpTargetId()
	{
		GetProperty formPropertyDefaults = getFormPropertyDefaults().toReadOnly();
		// Long.MIN_VALUE marks a missing property. ci_ip_implement_io is checked first, so it wins
		// over tom_innovation_target when both are set.
		long parentId = formPropertyDefaults.getLongProperty("ci_ip_implement_io", Long.MIN_VALUE);

		if (parentId != Long.MIN_VALUE)
			return TractionId.invalidToNull(context.getSdkFactory().createTractionId(parentId));

		parentId = formPropertyDefaults.getLongProperty("tom_innovation_target", Long.MIN_VALUE);

		if (parentId != Long.MIN_VALUE)
			return TractionId.invalidToNull(context.getSdkFactory().createTractionId(parentId));

		return null;
	}
}

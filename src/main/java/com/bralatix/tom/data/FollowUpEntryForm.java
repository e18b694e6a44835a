/*
 * Fills default values for a new follow-up entry form before its sources are created, and skips
 * all of this when a valid edit target exists. One shared mutable set holds the field names that
 * have no value or default. Three steps run in a fixed order: the template, then the follow-up
 * target entry, then fixed fallbacks. Each step removes the names it fills, so later steps only
 * fill what is still empty. Subclasses supply the target id, the template id and the field name
 * that stores the target id. A title taken from the template is treated as a MessageFormat
 * pattern, with {0} replaced by the target's title or by a configured placeholder.
 */
package com.bralatix.tom.data;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.qm.QMUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.tag.content.EntryPropertyUserSetTag;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.edit.TemplateOptions;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.EntryForm;
import tsi.sdk.data.entry.EntryFormUtil;

public abstract class FollowUpEntryForm extends EntryForm
{
	public FollowUpEntryForm(final Context ctx, final FormDefinition form)
	{
		super(ctx, form);
	}

	/**
	 * Fields that the template step must leave alone, even when they are empty: project,
	 * milestone, structural fields, publishing, the to-do flag and the start and due dates. These
	 * are set later by the target or fallback steps, or not at all.
	 */
	private final static Set<String> FIELD_NAMES_NEVER_COPY_FROM_TEMPLATE =
		ImmutableSet.of(
			"project", "milestone",
			"names", "children",
			"publish", "todo", "property_start", "property_due");


	/**
	 * Follow-up fields are removed from the set because the target step stores the target id
	 * directly. That keeps the template step from copying a follow-up link from the template.
	 */
	private final Set<String> getFollowUpFieldNamesWithNoDefaultValue(GetPutProperty values)
	{
		Set<String> fieldNamesNoDefaultValue = getFieldNamesWithNoDefaultValue(values);

		// Exclude the follow-up fields; the target id is saved by setDefaultsFromFollowUpTarget()
		fieldNamesNoDefaultValue.removeIf(fieldName -> fieldName.endsWith("_followup"));

		return fieldNamesNoDefaultValue;
	}

	@Override
	public void onBeforeCreateSources(final GetPutProperty values)
	{
		super.onBeforeCreateSources(values);

		if (hasValidEditTarget())
			return;

		// The set is built once and shared by every later step. It must be created before the
		// template step, which is what first removes names from it.
		Set<String> fieldNamesNoDefaultValue = getFollowUpFieldNamesWithNoDefaultValue(values);
		// This is captured before the template runs, so it tells a title the user or form already
		// had apart from one the template filled in. Only a title from the template is formatted
		// as a pattern.
		boolean hadTitleBeforeTemplate = !fieldNamesNoDefaultValue.contains("title");
		setDefaultsFromTemplate(values, fieldNamesNoDefaultValue);
		if (!setDefaultsFromFollowUpTarget(values, fieldNamesNoDefaultValue, hadTitleBeforeTemplate))
		{
			// If we didn't have a follow-up target, then we need to format the title using the
			// follow-up placeholder! (If we had a target, we already did this wrt the target's name.)
			String title = values.getProperty("title");
			// This runs only when there is no valid target. Example: template title "Follow-up:
			// {0}" with placeholder "TBD" becomes "Follow-up: TBD". A title that existed before
			// the template is never formatted.
			if (!hadTitleBeforeTemplate && StringUtils.isNotBlank(title))
			{
				title = MessageFormat.format(title, SimpleProperties.loadString(
					definition.getFormFactory().getConfiguration(), FORM_FACTORY_PROP_NAME_FOLLOWUP_TARGET_PLACEHOLDER, ""));
				SimpleProperties.saveString(values, "title", title);
			}
		}
		// Fallbacks always run, with or without a target, but only for names that are still in the
		// set.
		setDefaults(values, fieldNamesNoDefaultValue);
	}


	private final boolean hasValidEditTarget()
	{
		return checkValidEditTargetDefaultQ();
	}


	/**
	 * Returns false when the subclass gives no valid target id, which makes the caller use the
	 * placeholder path. When the target loads, its fqid is stored as a long under the subclass's
	 * field name before the labels and properties are copied. A load failure is thrown as a
	 * ConfigurationException, unlike a template failure, which is only logged.
	 */
	private final boolean setDefaultsFromFollowUpTarget(
		GetPutProperty values, Set<String> fieldNamesNoDefaultValue, boolean hadTitleBeforeTemplate)
	{
		TractionId followUpTargetId = TractionId.invalidToNull(getFollowUpTargetId());
		if (followUpTargetId == null)
			return false;
		else
		{
			try
			{
				Entry followUpTarget = context.getJournal().getEntry(followUpTargetId, getDetailsJournalRequest());
				SimpleProperties.saveLong(values, getFollowUpTargetIdFormFieldName(followUpTarget), followUpTargetId.getFqid());
				setDefaultsFromFollowUpTarget(values, followUpTarget, fieldNamesNoDefaultValue, hadTitleBeforeTemplate);
				return true;
			}
			catch (JournalException | AuthenticationException e)
			{
				throw new ConfigurationException("Unable to load follow up target entry?");
			}
		}
	}


	/**
	 * Last-resort defaults. The initiator falls back to the current user, and the project is set
	 * only when there is no forward link or the link is global. A title that is still missing gets
	 * the raw, unformatted placeholder. Default dates and the to-do tag are then applied.
	 */
	private final void setDefaults(GetPutProperty values, Set<String> fieldNamesNoDefaultValue)
	{
		if (fieldNamesNoDefaultValue.contains("property_qm_initiator") &&
			setDefaultInitiator(values))
		{
			fieldNamesNoDefaultValue.remove("property_qm_initiator");
		}

		PageName forwardLinkName = EntryFormUtil.getForwardLinkPageName(context, formProperties());

		if (forwardLinkName == null || forwardLinkName.isGlobal())
			setDefaultProject(values);

		// The title reaches this point only when neither the template nor a prior value supplied
		// it. The placeholder is saved as is, because there is no {0} pattern to fill.
		if (fieldNamesNoDefaultValue.contains("title"))
		{
			SimpleProperties.saveString(values, "title", SimpleProperties.loadString(
				definition.getFormFactory().getConfiguration(), FORM_FACTORY_PROP_NAME_FOLLOWUP_TARGET_PLACEHOLDER, ""));
			fieldNamesNoDefaultValue.remove("title");
		}

		// The project is resolved from the values layered over the form property defaults, so a
		// project that exists only as a default still drives the date defaults.
		QMUtil.applyDefaultDates(context, values, definition.getExpectedEntryClass(context), EntryFormUtil.getProject(
			values.withDefaults(getFormPropertyDefaults()), forwardLinkName));

		// Add the To Do tag to the follow-up entry.
		addToDoTag(values);
	}

	/**
	 * Key in the form factory configuration for the text used in place of a missing follow-up
	 * target. If the key is absent, an empty string is used.
	 */
	private final static String FORM_FACTORY_PROP_NAME_FOLLOWUP_TARGET_PLACEHOLDER = "followup_target_placeholder";


	/**
	 * Nothing is loaded when every field already has a value.
	 */
	private final void setDefaultsFromTemplate(GetPutProperty values, Set<String> fieldNamesNoDefaultValue)
	{
		if (fieldNamesNoDefaultValue.isEmpty())
			return;

		// The template_fqid form property takes precedence, and the subclass's getTemplateId() is
		// used only when that id is invalid. When neither is valid, the template step is skipped.
		TractionId templateId = TractionId.invalidToNull(context.getSdkFactory().createTractionId(
			formProperties().getLongProperty("template_fqid")));

		if (templateId == null)
			templateId = TractionId.invalidToNull(getTemplateId());

		if (templateId == null)
			return;

		try
		{
			// Grab the actual template entry, so we can examine the labels on it as well
			Entry templateEntry = context.getJournal().getEntry(templateId.getOriginal(), context.getDefaultJournalRequest());

			/** Load a template to use for setting default values. */
			RequestedTemplate templateReq = RequestedTemplate.getInstance(
				templateEntry.getTractionId(), false, NewContentEntry.ContentFormat.HTML);

			// The template is turned into a NewEntry with HTML content. Its title, content,
			// attachments, sections and properties are the source values, while the loaded Entry
			// provides the labels.
			NewEntry templateNewEntry = ctx().sdkFactory().createNewEntryFromTemplate(null, templateReq, TemplateOptions.DEFAULT);
			setDefaultsFromTemplate(values, fieldNamesNoDefaultValue, templateEntry, templateNewEntry);
		}
		catch (JournalException | AuthenticationException e)
		{
			// Load failures are only logged, so the form still gets target and fallback defaults.
			Debug.logWarning(Debug.forms, e, "Unexpected problem loading the template entry " + templateId);
		}
	}


	private final void setDefaultsFromTemplate(
		GetPutProperty values, Set<String> fieldNamesNoDefaultValue, Entry templateEntry, NewEntry templateNewEntry)
	{
		// Labels are read from the template's title item and grouped by bucket, so each field can
		// take the first label in its bucket.
		Map<LabelNameBucket, ? extends Collection<Label>> grouped = getGroupedLabels(templateEntry);

		// The loop walks an immutable snapshot of the difference view. The loop body removes names
		// from the underlying set, which would otherwise change the view while it is being
		// iterated.
		for (String fieldName : ImmutableSet.copyOf(Sets.difference(fieldNamesNoDefaultValue, FIELD_NAMES_NEVER_COPY_FROM_TEMPLATE)))
		{
			if (!fieldNamesNoDefaultValue.contains(fieldName))
				continue;

			// Fields backed by a label bucket are matched first, before any name-based rule.
			LabelNameBucket bucket = definition.getLabelNameBucketForField(fieldName);

			if (bucket != null)
			{
				if (setDefaultLabelFromBucket(values, bucket, grouped.get(bucket), fieldName, templateEntry.getTractionId().getProject()))
					fieldNamesNoDefaultValue.remove(fieldName);
			}
			else if (fieldName.startsWith("property_"))
			{
				// The "property_" prefix is stripped to find the template property. For example,
				// property_qm_reference_number reads qm_reference_number. A blank value leaves the
				// field in the set for later steps.
				String propValue = templateNewEntry.getProperties().getProperty(fieldName.substring("property_".length()));
				if (!StringUtils.isBlank(propValue))
				{
					SimpleProperties.saveString(values, fieldName, propValue);
					fieldNamesNoDefaultValue.remove(fieldName);
				}
			}
			else if (fieldName.equals("title"))
			{
				// The field is removed from the set even when the template title is empty. The
				// fallback placeholder then does not apply, but the target step's formatting still
				// does.
				SimpleProperties.saveString(values, "title", templateNewEntry.getTitle());
				fieldNamesNoDefaultValue.remove(fieldName);
			}
			else if (fieldName.equals("content"))
			{
				// Note that we set the _original_ template content here, not the sections content
				SimpleProperties.saveString(values, "content", templateNewEntry.getContent());
				fieldNamesNoDefaultValue.remove(fieldName);
			}
			else if (fieldName.equals("attachments"))
			{
				List<FileData> attachments = templateNewEntry.getAttachments();
				GetPutProperty attachmentsNs = values.getNamespace("attachments");

				// The serialized attachment list is saved under the namespace root (null key).
				// Alongside it go the count, the next attachment number and whether attachments
				// are allowed, all as strings.
				SimpleProperties.saveString(attachmentsNs, null, ComplexPropertyList.getSerializationFromList(attachments));
				SimpleProperties.saveString(attachmentsNs, "count", String.valueOf(attachments.size()));
				SimpleProperties.saveString(attachmentsNs, "next_number",
					String.valueOf(templateNewEntry.getNextAttachmentNumber()));
				SimpleProperties.saveString(attachmentsNs, "allowed", String.valueOf(templateNewEntry.attachmentsAllowed()));
				fieldNamesNoDefaultValue.remove(fieldName);
			}
			else if ("sections".equals(fieldName))
			{
				// Sections are stored under top-level keys rather than in a namespace.
				SimpleProperties.saveString(values, "sections_encoded", templateNewEntry.getSectionsEncoded());
				SimpleProperties.saveString(values, "sections_count", String.valueOf(templateNewEntry.getSectionsCount()));
				fieldNamesNoDefaultValue.remove(fieldName);
			}
		}
	}


	/**
	 * The result is passed through invalidToNull, so returning null or an invalid id both mean "no
	 * follow-up target".
	 */
	protected abstract TractionId getFollowUpTargetId();


	/**
	 * Consulted only when the form's template_fqid property does not give a valid id.
	 */
	protected abstract TractionId getTemplateId();


	/**
	 * Receives the loaded target, so the chosen field can depend on the target entry. The target's
	 * fqid is saved as a long under this name.
	 */
	protected abstract String getFollowUpTargetIdFormFieldName(Entry targetEntry);

	
	/**
	 * Each field is filled only if it is still in the set and a value was found. A field whose
	 * lookup finds nothing stays in the set for the fallbacks.
	 */
	private final void setDefaultsFromFollowUpTarget(
		GetPutProperty values, Entry followUpTarget, Set<String> fieldNamesNoDefaultValue, boolean hadTitleBeforeTemplate)
	{
		Map<LabelNameBucket, ? extends Collection<Label>> grouped = getGroupedLabels(followUpTarget);

		// The initiator is taken from the target's qm_initiator users, falling back to the current
		// user. A success here means the later fallback in setDefaults is skipped.
		if (fieldNamesNoDefaultValue.contains("property_qm_initiator") &&
			setDefaultInitiator(values, followUpTarget))
			fieldNamesNoDefaultValue.remove("property_qm_initiator");

		if (fieldNamesNoDefaultValue.contains("property_qm_requester") && 
			setDefaultRequester(values, followUpTarget))
			fieldNamesNoDefaultValue.remove("property_qm_requester");

		if (fieldNamesNoDefaultValue.contains("qm_scope") && 
			setDefaultLabelFromBucket(values, grouped, "qm_scope", followUpTarget.getTractionId().getProject()))
			fieldNamesNoDefaultValue.remove("qm_scope");

		if (fieldNamesNoDefaultValue.contains("qm_repeatissue") && 
			setDefaultLabelFromBucket(values, grouped, "qm_repeatissue", followUpTarget.getTractionId().getProject()))
			fieldNamesNoDefaultValue.remove("qm_repeatissue");

		if (fieldNamesNoDefaultValue.contains("property_qm_reference_number") && 
			setDefaultOtherReferenceNumber(values, followUpTarget))
			fieldNamesNoDefaultValue.remove("property_qm_reference_number");

		if (fieldNamesNoDefaultValue.contains("tom_process") &&
			setDefaultLabelFromBucket(values, grouped, "tom_process", followUpTarget.getTractionId().getProject()))
			fieldNamesNoDefaultValue.remove("tom_process");

		// Example: template title "Follow-up: {0}" with a target titled "Pump failure" becomes
		// "Follow-up: Pump failure".
		if (!hadTitleBeforeTemplate)
		{
			// The title came from the template, so format it here using the follow-up target entry name.
			String title = values.getProperty("title");
			if (StringUtils.isNotBlank(title))
			{
				title = MessageFormat.format(title, followUpTarget.getTitleText());
				SimpleProperties.saveString(values, "title", title);
			}
		}
	}


	/**
	 * Copies the ids of all users in the target's qm_requester property. If there are none, the
	 * target's author is used when it is a named account. Returns false when neither applies.
	 */
	private final boolean setDefaultRequester(GetPutProperty values, Entry followUpTarget)
	{
		Set<User> fromTarget = EntryPropertyUserSetTag.getUsersFromEntryProperty(followUpTarget, "qm_requester");
		if (fromTarget.isEmpty() == false)
		{
			List<Integer> list = new ArrayList<>();
			for (User u : fromTarget)
				list.add(u.getId());

			SimpleProperties.saveList(values, "property_qm_requester", list, 1);
			return true;
		}
		else
		{
			User author = followUpTarget.getAuthor();
			if (author.isNamedAccount())
			{
				SimpleProperties.saveInt(values, "property_qm_requester", author.getId());
				return true;
			}
		}

		return false;
	}


	/**
	 * Same order as setDefaultRequester, except that the fallback is the current user rather than
	 * the target's author.
	 */
	private final boolean setDefaultInitiator(GetPutProperty values, Entry followUpTarget)
	{
		String propName = "qm_initiator";
		Set<User> fromTarget = EntryPropertyUserSetTag.getUsersFromEntryProperty(followUpTarget, propName);

		if (fromTarget.isEmpty() == false)
		{
			List<Integer> list = new ArrayList<>();
			for (User u : fromTarget)
				list.add(u.getId());

			SimpleProperties.saveList(values, "property_qm_initiator", list, 1);
			return true;
		}
		else
			return setDefaultInitiator(values);
	}


	/**
	 * Uses the current user only when it is a named account. Otherwise it returns false and the
	 * field stays empty.
	 */
	private final boolean setDefaultInitiator(GetPutProperty values)
	{
		User user = context.getUser();
		if (user.isNamedAccount())
		{
			SimpleProperties.saveInt(values, "property_qm_initiator", user.getId());
			return true;
		}

		return false;
	}


	/**
	 * The bucket name doubles as the form field name. Returns false when the server has no bucket
	 * of that name.
	 */
	private final boolean setDefaultLabelFromBucket(GetPutProperty values, Map<LabelNameBucket, ? extends Collection<Label>> grouped, String bucketAndFieldName, Project followUpTargetProj)
	{
		LabelNameBucket bucket = ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(bucketAndFieldName);
		if (bucket == null)
			return false;
		
		return setDefaultLabelFromBucket(values, bucket, grouped.get(bucket), bucketAndFieldName, followUpTargetProj);
	}


	/**
	 * Saves only the first label of the bucket into the field's namespace. Returns false when the
	 * bucket has no labels in the entry.
	 */
	private final boolean setDefaultLabelFromBucket(
		GetPutProperty values, LabelNameBucket bucket, Collection<Label> forBucket, String fieldName, Project followUpTargetProj)
	{
		Label label = getFirstLabel(forBucket);

		if (label != null)
		{
			bucket.saveToFormField(context, ImmutableList.of(label.getLabelName()), values.getNamespace(fieldName));
			return true;
		}

		return false;
	}


	private final boolean setDefaultOtherReferenceNumber(GetPutProperty values, Entry followUpTarget)
	{
		// A null or blank reference number on the target leaves the field unset.
		String refNumber = SimpleProperties.loadString(followUpTarget.getProperties(), "qm_reference_number", null);

		if (!StringUtils.isBlank(refNumber))
		{
			SimpleProperties.saveString(values, "property_qm_reference_number", refNumber);
			return true;
		}

		return false;
	}


	/**
	 * Only the labels on the entry's title item are grouped, not labels found elsewhere in the
	 * entry.
	 */
	private final Map<LabelNameBucket, ? extends Collection<Label>> getGroupedLabels(Entry e)
	{
		return e.getLabelGrouper().separateLabels(titleItemLabels(e));
	}


	/**
	 * Each iterator() call fetches the title item's labels anew, so the Iterable can be traversed
	 * more than once.
	 */
	private final Iterable<Label> titleItemLabels(final Entry e)
	{
		return new Iterable<Label>()
		{
			@Override
			public final Iterator<Label> iterator()
			{
				return e.getTitleItem().getLabels().getAll();
			}
		};
	}


	/**
	 * Returns the first label in the collection's iteration order. A null or empty collection
	 * gives null.
	 */
	private final Label getFirstLabel(Collection<Label> labels)
	{
		if (labels == null || labels.isEmpty())
			return null;

		return labels.iterator().next();
	}
}

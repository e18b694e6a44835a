package com.bralatix.qm.data;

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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.data.EntryForm;
import tsi.sdk.data.entry.EntryFormUtil;

/** A specialization of entry form which provides some additional defaulting support intended for fields on QM
  * forms for entries which follow up on an existing entry, copying values over from that entry and from a
  * template entry. */
public abstract class FollowUpEntryForm
	extends EntryForm
{
	/** The name of the form factory configuration property holding the placeholder used to format the title
	  * when there is no follow up target. */
	private static final String
		FORM_FACTORY_PROP_NAME_FOLLOWUP_TARGET_PLACEHOLDER = "followup_target_placeholder";

	/** A set of field names whose defaults are never copied over from the template entry. */
	private static final Set<String> FIELD_NAMES_NEVER_COPY_FROM_TEMPLATE = ImmutableSet.of(
		"project",
		"milestone",
		"names",
		"children",
		"publish",
		"todo",
		"property_start",
		"property_due"
	);

	public FollowUpEntryForm(Context context, FormDefinition definition)
	{
		super(context, definition);
	}

	/** Returns the names of fields with no default value, leaving out those whose names end in _followup. */
	private final Set<String> getFollowUpFieldNamesWithNoDefaultValue(GetPutProperty values)
	{
		Set<String> nameSet = getFieldNamesWithNoDefaultValue(values);

		// Names ending in _followup are left out, so no later step copies a value into them.
		nameSet.removeIf(n -> n.endsWith("_followup"));

		return nameSet;
	}

	/** Don't create content from a template if the user is editing a valid target. */
	@Override
	public void onBeforeCreateSources(GetPutProperty values)
	{
		super.onBeforeCreateSources(values);

		if (hasValidEditTarget())
		{
			return;	// Stop! State is already set for this one.
		}

		// > Collect the fields in this form which have no default values.
		// > Set defaults for those fields from the template entry.
		// > Copy field values from the 'follow up target' entry, if present.
		// > Set other default values.

		Set<String> followupNoDefaults = getFollowUpFieldNamesWithNoDefaultValue(values);

		// Set defaults from the template entry when there are fields needing values and try to copy
		// them if they exist on that entry.

		setDefaultsFromTemplate(values, followupNoDefaults);

		// Set defaults from the entry being followed up on.

		if (!setDefaultsFromFollowUpTarget(values, followupNoDefaults))
		{
			// No such target entry found, in which case try the generic placeholder.

			String title = values.getProperty("title");
			// The title is used as a MessageFormat pattern; with no target, {0} is filled from the
			// configured placeholder, or "" when none is set.
			if (StringUtils.isNotBlank(title))
			{
				title = MessageFormat.format(title, SimpleProperties.loadString(
					this.definition.getFormFactory().getConfiguration(),
					FORM_FACTORY_PROP_NAME_FOLLOWUP_TARGET_PLACEHOLDER, ""));
				SimpleProperties.saveString(values, "title", title);
			}
		}

		// Runs last, so the current user becomes initiator only if neither the template nor the
		// target supplied one.
		setDefaults(values, followupNoDefaults);
	}

	private final boolean hasValidEditTarget()
	{
		return checkValidEditTargetDefaultQ();
	}

	/** Returns id of the predecessor or 'follow-up target' entry which is the source for setting some of the
	  * field values. Null may be returned if there is none. */
	protected abstract TractionId getFollowUpTargetId();

	/** Loads the follow up target entry and copies field values from it. Returns false if there is no follow up
	  * target; a target that can't be loaded is reported as a configuration problem. */
	private final boolean setDefaultsFromFollowUpTarget(GetPutProperty values, Set<String> followupNoDefaults)
	{
		TractionId tid = TractionId.invalidToNull(getFollowUpTargetId());
		// Returning false makes the caller format the title with the placeholder instead.
		if (tid == null) return false;

		try
		{
			Entry entry = context.getJournal().getEntry(tid, getDetailsJournalRequest());
			// Records the target's fully qualified id in the form before the copying starts.
			SimpleProperties.saveLong(values, getFollowUpTargetIdFormFieldName(entry), tid.getFqid());
			setDefaultsFromFollowUpTarget(values, entry, followupNoDefaults);
		}
		catch (JournalException | AuthenticationException e)
		{
			// The presumed entry is missing.

			throw new ConfigurationException("Unable to load follow up target entry?");
		}

		return true;
	}

	/** Returns the name of the field which will hold the fully qualified id of the follow up target entry. */
	protected abstract String getFollowUpTargetIdFormFieldName(Entry followUpTarget);

	/** Copies initiator, requester, scope, repeat issue and reference number from the follow up target to the
	  * fields still lacking a default, and formats the title with the target's title. */
	private final void setDefaultsFromFollowUpTarget(GetPutProperty values, Entry target,
		Set<String> followupNoDefaults)
	{
		// Labels are grouped once and reused for both the scope and repeat issue lookups.
		Map<LabelNameBucket, ? extends Collection<Label>> groups = getGroupedLabels(target);

		if (followupNoDefaults.contains("property_qm_initiator"))
		{
			if (setDefaultInitiator(values, target))
			{
				// Each field is removed from the set only after a value is written, so later steps
				// can still fill it.
				followupNoDefaults.remove("property_qm_initiator");
			}
		}

		if (followupNoDefaults.contains("property_qm_requester"))
		{
			if (setDefaultRequester(values, target))
			{
				followupNoDefaults.remove("property_qm_requester");
			}
		}

		if (followupNoDefaults.contains("qm_scope"))
		{
			if (setDefaultLabelFromBucket(values, groups, "qm_scope", target.getTractionId().getProject()))
			{
				followupNoDefaults.remove("qm_scope");
			}
		}

		if (followupNoDefaults.contains("qm_repeatissue"))
		{
			if (setDefaultLabelFromBucket(values, groups, "qm_repeatissue", target.getTractionId().getProject()))
			{
				followupNoDefaults.remove("qm_repeatissue");
			}
		}

		if (followupNoDefaults.contains("property_qm_reference_number"))
		{
			if (setDefaultOtherReferenceNumber(values, target))
			{
				followupNoDefaults.remove("property_qm_reference_number");
			}
		}

		// Formats the title only when it already has a value, from the form or the template; {0}
		// becomes the target's title text, for example "Follow up: {0}" turning into "Follow up: Pump
		// failure".
		if (!followupNoDefaults.contains("title"))
		{
			String title = values.getProperty("title");
			if (StringUtils.isNotBlank(title))
			{
				title = MessageFormat.format(title, target.getTitleText());
				SimpleProperties.saveString(values, "title", title);
			}
		}
	}

	/** Applies the remaining default values to the form. */
	private final void setDefaults(GetPutProperty values, Set<String> followupNoDefaults)
	{
		// Initiator defaults to the current user.

		if (followupNoDefaults.contains("property_qm_initiator"))
		{
			if (setDefaultInitiator(values))
			{
				followupNoDefaults.remove("property_qm_initiator");
			}
		}

		// Project, unless the form links forward to a non-global page.

		PageName pageName = EntryFormUtil.getForwardLinkPageName(context, this.formProperties());
		// A forward link to a non-global page supplies the project itself, so the default project
		// is set only when there is no such page or it is global.
		if (pageName == null || pageName.isGlobal())
		{
			setDefaultProject(values);
		}

		// Default dates.

		QMUtil.applyDefaultDates(context, values, definition.getExpectedEntryClass(context),
			EntryFormUtil.getProject(values.withDefaults(this.getFormPropertyDefaults()),
			pageName));

		// Tag the entry with "to-do".

		addToDoTag(values);
	}

	/** Loads the template entry, if there is one, and uses it as a source of default values. */
	private final void setDefaultsFromTemplate(GetPutProperty values, Set<String> followupNoDefaults)
	{
		// Skips loading the template when every field already has a value.
		if (followupNoDefaults.isEmpty()) return;

		TractionId tid = TractionId.invalidToNull(getTemplateId());
		if (tid == null) return;

		try
		{
			Entry entry = context.getJournal().getEntry(tid.getOriginal(), context.getDefaultJournalRequest());
			RequestedTemplate rt = RequestedTemplate.getInstance(entry.getTractionId(), false,
				NewEntry.ContentFormat.HTML);
			NewEntry entryFromTemplate = ((Context_) context).sdkFactory().createNewEntryFromTemplate((Project)null,
				rt, TemplateOptions.DEFAULT);
			setDefaultsFromTemplate(values, followupNoDefaults, entry, entryFromTemplate);
		}
		catch (JournalException | AuthenticationException e)
		{
			Debug.logWarning(Debug.forms, e, "Unexpected problem loading the template entry " + tid);
		}
	}

	/** Returns the id of the template entry from which fields may be defaulted onto a form. */
	protected abstract TractionId getTemplateId();

	/** Sets defaults from the template entry for each field that still has no default and may be copied from
	  * the template. */
	private final void setDefaultsFromTemplate(GetPutProperty values, Set<String> followupNoDefaults, Entry template,
		NewEntry entryFromTemplate)
	{
		Map<LabelNameBucket, ? extends Collection<Label>> groups = getGroupedLabels(template);

		// Loops over a copy of the difference, because the loop removes names from
		// followupNoDefaults while it runs.
		for (String field : ImmutableSet.copyOf(Sets.difference(followupNoDefaults,
			FIELD_NAMES_NEVER_COPY_FROM_TEMPLATE)))
		{
			// Kept as a guard, since an earlier step may already have filled this field.
			if (!followupNoDefaults.contains(field))
			{
				continue;	// Already defaulted.
			}

			LabelNameBucket bucket = this.definition.getLabelNameBucketForField(field);

			// Fields tied to a label bucket take the first template label from that bucket, shown
			// in the rapid selector format for the template's project.
			if (bucket != null)
			{
				if (setDefaultLabelFromBucket(values, groups.get(bucket), field,
					template.getTractionId().getProject()))
				{
					followupNoDefaults.remove(field);	// So it doesn't need to be checked again going forward.
				}
			}
			else if (field.startsWith("property_"))	// Property fields/values don't always have buckets.
			{
				// Template properties are keyed without the property_ prefix.

				String value = entryFromTemplate.getProperties().getProperty(field.substring(9));
				// Blank template properties leave the field open for later defaults.
				if (!StringUtils.isBlank(value))
				{
					SimpleProperties.saveString(values, field, value);
					followupNoDefaults.remove(field);	// Ditto.
				}
			}
			else if (field.equals("title"))
			{
				// Title and content are always copied once reached, even if blank on the template.
				SimpleProperties.saveString(values, "title", entryFromTemplate.getTitle());
				followupNoDefaults.remove(field);
			}
			else if (field.equals("content"))
			{
				SimpleProperties.saveString(values, "content", entryFromTemplate.getContent());
				followupNoDefaults.remove(field);
			}
			else if (field.equals("attachments"))
			{
				List<FileData> attachments = entryFromTemplate.getAttachments();
				SimpleProperties.saveString(values, "attachments", ComplexPropertyList
					.getSerializationFromList(attachments));
				// The attachment count, next number and allowed flag are saved alongside the list
				// to keep the form's attachment state matched to the copied files.
				SimpleProperties.saveString(values, "attachments_count", String.valueOf(attachments.size()));
				SimpleProperties.saveString(values, "attachments_next_number", String.valueOf(
					entryFromTemplate.getNextAttachmentNumber()));
				SimpleProperties.saveString(values, "attachments_allowed", String.valueOf(
					entryFromTemplate.attachmentsAllowed()));
				followupNoDefaults.remove(field);
			}
			else if ("sections".equals(field))	// Sections are saved as their encoding and count.
			{
				SimpleProperties.saveString(values, "sections_encoded",
					entryFromTemplate.getSectionsEncoded());
				SimpleProperties.saveString(values, "sections_count",
					String.valueOf(entryFromTemplate.getSectionsCount()));
				followupNoDefaults.remove(field);
			}
		}
	}

	private final boolean setDefaultRequester(GetPutProperty values, Entry target)
	{
		final String tPropNS = "qm_requester";

		// If qm_requester is set on follow up target, use those values. If not, set it to the author.

		Set<User> userValues = EntryPropertyUserSetTag.getUsersFromEntryProperty(target, tPropNS);
		// Every user in the target's qm_requester is copied as an id list; when there are none,
		// the target's author is used instead.
		if (!userValues.isEmpty())
		{
			List<Integer> list = new ArrayList<Integer>();
			for (User user : userValues)
			{
				list.add(Integer.valueOf(user.getId()));
			}

			SimpleProperties.saveList(values, "property_" + tPropNS, list, 1);

			return true;
		}
		else
		{
			User targetAuthor = target.getAuthor();
			// A target author without a named account leaves the requester unset and returns
			// false.
			if (targetAuthor.isNamedAccount())
			{
				SimpleProperties.saveInt(values, "property_" + tPropNS, targetAuthor.getId());

				return true;
			}
		}

		return false;
	}

	private final boolean setDefaultInitiator(GetPutProperty values, Entry target)
	{
		final String tPropNS = "qm_initiator";

		// If qm_initiator is set on follow up target, use those values. If not, set it to the current user.

		Set<User> userValues = EntryPropertyUserSetTag.getUsersFromEntryProperty(target, tPropNS);
		// When the target has no qm_initiator users, this falls back to the current user.
		if (!userValues.isEmpty())
		{
			List<Integer> list = new ArrayList<Integer>();
			for (User user : userValues)
			{
				list.add(Integer.valueOf(user.getId()));
			}

			SimpleProperties.saveList(values, "property_" + tPropNS, list, 1);

			return true;
		}

		// Else default to the current user.

		return setDefaultInitiator(values);
	}

	private final boolean setDefaultInitiator(GetPutProperty values)
	{
		final String tPropNS = "qm_initiator";

		User tUser = this.context.getUser();
		// Only named accounts are stored, so other users leave the initiator empty.
		if (tUser.isNamedAccount())
		{
			SimpleProperties.saveInt(values, "property_" + tPropNS, tUser.getId());

			return true;
		}

		return false;
	}

	private final boolean setDefaultLabelFromBucket(GetPutProperty values,
		Map<LabelNameBucket, ? extends Collection<Label>> groups, String label_namespace,
		Project followUpTargetProj)
	{
		LabelNameBucket lnb = ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(label_namespace);
		// A namespace with no configured bucket sets nothing.
		if (lnb != null)
		{
			return setDefaultLabelFromBucket(values, groups.get(lnb), label_namespace, followUpTargetProj);
		}

		return false;
	}

	/** Sets the field to the first of the given labels. Returns false if there is no label. */
	private final boolean setDefaultLabelFromBucket(GetPutProperty values, Collection<Label> labels,
		String label_namespace, Project followUpTargetProj)
	{
		// When a bucket holds several labels, only the first in iteration order is used.
		Label tLabel = getFirstLabel(labels);
		if (tLabel != null)
		{
			SimpleProperties.saveString(values, label_namespace, tLabel.getLabelName()
				.getRapidSelectorFormat(followUpTargetProj));

			return true;
		}

		return false;
	}

	/** Copies the qm_reference_number property of the target entry, if not blank, into the form. */
	private final boolean setDefaultOtherReferenceNumber(GetPutProperty values, Entry target)
	{
		String refNum = SimpleProperties.loadString(target.getProperties(),
			"qm_reference_number", null);
		if (!StringUtils.isBlank(refNum))
		{
			SimpleProperties.saveString(values, "property_qm_reference_number", refNum);

			return true;
		}

		return false;
	}

	private final Map<LabelNameBucket, ? extends Collection<Label>> getGroupedLabels(Entry entry)
	{
		return entry.getLabelGrouper().separateLabels(titleItemLabels(entry));
	}

	private final Iterable<Label> titleItemLabels(Entry entry)
	{
		// Only the title item's normal labels are grouped.
		return (entry.getTitleItem().getLabels()::getNormal);
	}

	private final Label getFirstLabel(Collection<Label> labels)
	{
		return (labels == null || labels.isEmpty()) ? null : labels.iterator().next();
	}
}

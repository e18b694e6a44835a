package com.bralatix.cisystem.data;

import com.google.common.collect.ImmutableList;
import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntryForm;

/**
 * Custom form for IPs, used for creating new IPs from scratch, from IOs
 * and from innovation triggers.
 */
public final class IPEntryForm extends EntryForm
{
	/**
	 * Entry properties that should be copied into new property values
	 * when the IP is created from an IO.
	 */
	private static final Iterable<EntryPropertyToCopy> entryPropsToCopyFromIO()
	{
		return(
			ImmutableList.of(
				new EntryPropertyToCopy("initiator"),
				new EntryPropertyToCopy("primary_opportunity"),
				new EntryPropertyToCopy("secondary_opportunity"),
				new EntryPropertyToCopy("potential_savings", "total_savings")
			)
		);
	}
	
	private static final class EntryPropertyToCopy
	{
		private final String originalPropertyName;
		private final String newPropertyName;

		private EntryPropertyToCopy(String originalPropertyName)
		{
			// Uses the same property name on both the IO and the IP.
			this(originalPropertyName, originalPropertyName);
		}
		
		private EntryPropertyToCopy(String originalPropertyName, String newPropertyName)
		{
			this.originalPropertyName = originalPropertyName;
			this.newPropertyName = newPropertyName;
		}
		
		/**
		 * Copy a property from the original entry to the new IP, unless the form already has a value for it.
		 * 
		 * @param ioEntryProperties the properties from the originating IO.
		 * @param entryPropertyFormValues Form values to attach the properties to.
		 */
		public final void copy(GetProperty ioEntryProperties, GetPutProperty entryPropertyFormValues)
		{
			final String fromEntry = SimpleProperties.loadString(
				ioEntryProperties, originalPropertyName, null);
			// A property the IO lacks is skipped, not written as empty.
			if(fromEntry==null)
			{
				return;
			}
			// An existing form value is kept, even when it is empty.
			if(entryPropertyFormValues.hasProperty(newPropertyName))
			{
				return;
			}
			SimpleProperties.saveString(
				entryPropertyFormValues,
				newPropertyName,
				fromEntry);
		}
	}
	

	public IPEntryForm(Context context, FormDefinition definition)
	{
		super(context, definition);
	}

	/**
	 * For a new IP, prepopulate the target, an empty due date and, from the triggering IO or
	 * other trigger, the trigger link, title and property values.
	 */
	@Override
	public void onBeforeCreateSources(GetPutProperty formFieldValues)
	{
		super.onBeforeCreateSources(formFieldValues);
		
		// Editing an existing IP skips all new-IP defaults; editing a non-IP throws.
		if(hasValidAllowedEditTarget())
		{
			return;
		}

		if(StringUtils.isBlank(formFieldValues.getProperty("ci_ip_target")))
		{
			setTargetIfPresent(formFieldValues);
		}

		GetPutProperty entryPropertyFormValues = formFieldValues.getNamespace("property");
		// The due date is added only when absent, so a value already submitted survives.
		if(!entryPropertyFormValues.hasProperty("due"))
		{
			// Default to an empty due date.
			entryPropertyFormValues.putProperty("due", "");
		}
		
		// When either link is already set, the form is being resubmitted, and the trigger defaults
		// must not overwrite the user's values.
		if(StringUtils.isNotBlank(formFieldValues.getProperty("ci_ip_implement_io")) ||
		   StringUtils.isNotBlank(formFieldValues.getProperty("ci_innovation_trigger")))
		{
			// Do not clobber user input from the full form.
			return;
		}
		
		// The IO source takes priority; other triggers are tried only when no IO was found.
		if(setDefaultsFromIO(formFieldValues))
		{
			return;
		}
		setDefaultsFromOtherTrigger(formFieldValues);
	}
	
	/**
	 * Used to decide whether to set fields that are pertinent only if an IP is being created.
	 * Throws if the edit target is not an IP.
	 */
	private final boolean hasValidAllowedEditTarget()
	{
		TractionId edit = getEditTargetId();
		if(edit==null || !edit.isValid())
		{
			return(false);
		}
		else
		{
			try
			{
				final EntryClass entryClass = context.getJournal().getEntry(
					edit, context.getDefaultJournalRequest()).getEntryClass();
				if(!IOIPUtil.isIPEntryClass(entryClass))
				{
					// Throws instead of returning false, so a misconfigured form fails loudly
					// instead of silently treating the edit as a create.
					throw new ConfigurationException(
						"Cannot edit an entry of EntryClass "+entryClass+" with this form (must be an IP).");
				}
				else
				{
					return(true);
				}
			}
			catch(AuthenticationException | JournalException e)
			{
				// Failing to load the target is treated as creating a new entry.
				Debug.logWarning(Debug.forms, e, "Unable to load the edit target "+edit);
				return(false);
			}
		}
	}

	private final void setTargetIfPresent(GetPutProperty formFieldValues)
	{
		Entry targetEntry = IOIPUtil.getTargetEntryFromIPFormProperties(
			context, formProperties().toReadOnly());
		if(targetEntry!=null)
		{
			// The fqid of the target is stored so that a later submit sees ci_ip_target as already
			// set.
			long targetFqid = targetEntry.getTractionId().getFqid();
			SimpleProperties.saveLong(formFieldValues, "ci_ip_target", targetFqid);
		}		
	}
	
	private final boolean setDefaultsFromIO(GetPutProperty formFieldValues)
	{
		final Entry ioEntry = IOIPUtil.getTargetIOEntryFromIPFormProperties(
			context, formProperties().toReadOnly());
		if(ioEntry==null)
		{
			return(false);
		}

		// Records the IO link first; line 619 relies on this to skip defaults on later submits.
		SimpleProperties.saveLong(
			formFieldValues,
			"ci_ip_implement_io",
			ioEntry.getTractionId().getFqid());
		final GetProperty ioEntryProperties = ioEntry.getProperties();

		final GetPutProperty entryPropertyFormValues = formFieldValues.getNamespace("property");
		
		for(EntryPropertyToCopy p : entryPropsToCopyFromIO())
		{
			p.copy(ioEntryProperties, entryPropertyFormValues);
		}
		
		// An existing title, even a blank one, is kept.
		if(!formFieldValues.hasProperty("title"))
		{
			formFieldValues.putProperty("title", ioEntry.getTitleText());
		}
		
		return(true);
	}
	
	/**
	 * Set fields from something that isn't an IO
	 *
	 * @param formFieldValues the form values that we should update for the new entry.
	 * @return success
	 */
	private final boolean setDefaultsFromOtherTrigger(GetPutProperty formFieldValues)
	{
		// TODO handle all trigger transitions, not just the innovation-specific one
		final EntryClass entryClass = AbstractEntrySource.getExpectedEntryClass(context, definition);

		// Only the ci_innovation entry class is handled here.
		if(entryClass==null || !"ci_innovation".equals(entryClass.getName()))
		{
			return(false);
		}
		
		final Entry triggerEntry = IOIPUtil.getTriggerEntryFromInnovationFormProperties(
				context, formProperties().toReadOnly());

		if(triggerEntry==null)
		{
			return(false);
		}
		
		SimpleProperties.saveLong(
			formFieldValues,
			"ci_innovation_trigger",
			triggerEntry.getTractionId().getFqid());
		return(true);
	}
}

/*
 * Derives the type names of an entry's innovation triggers as a multi-valued string field. It
 * looks up the field registered as "ci_innovation_trigger", asks it for the associated entries and
 * maps each entry to its entry class display name, with the default class mapped to "Improvement
 * Idea". When the registered field is missing or of another type, or the mapping produces no
 * values, the single default name is used instead.
 */
package com.bralatix.cisystem.sdk.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.token.EntryField;

import java.util.Set;

public class InnovationTriggerTypeEntryField extends EntryField
{
	private static final String DEFAULT_TARGET_TYPE = "Improvement Idea";
	
	
	public InnovationTriggerTypeEntryField(final Configuration config)
	{
		super(config);
	}

	@Override
	public final boolean supportsMultipleValues()
	{
		return true;
	}
	
	@Override
	public final EntryField.ValueSet<String> getValues(final Entry ip)
	{
		return new EntryField.SimplestValueSet<String>(getTargetTypeValues(ip));
	}
	

	@Override
	protected EntryField.ValueDifferences<String> getSupportedDifferences(final Entry current, final Entry previous)
	{
		return getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}
	
	
	private final Set<EntryField.Value<String>> getTargetTypeValues(final Entry ip)
	{
		final EntrySet entries = getEntriesFromInnovationTriggerEntryField(ip);
		// A null set means no InnovationTriggerEntryField is registered under
		// "ci_innovation_trigger", so the default type is returned.
		if (entries == null)
			return defaultTargetTypeValues();
		
		// Every entry returned by the trigger field is mapped, so an IO entry added by that field
		// contributes its class name too.
		final Set<EntryField.Value<String>> targetTypes = ImmutableSet.copyOf(entries.getAllEntries().stream()
				.map(this::getTargetType)
				.map(targetType -> createSimpleStringValue(targetType))
				.iterator());
		if (targetTypes.isEmpty())
			return defaultTargetTypeValues();
		
		return targetTypes;
	}
	
	/**
	 * Protected so that subclasses can change how a target is named; an entry of the default class
	 * yields DEFAULT_TARGET_TYPE rather than its display name.
	 */
	protected String getTargetType(final Entry target)
	{
		final EntryClass entryClass = target.getEntryClass();
		if (entryClass.isDefault())
			return DEFAULT_TARGET_TYPE;
		
		return entryClass.getDisplayName();
	}
	
	
	private EntrySet getEntriesFromInnovationTriggerEntryField(final Entry entry)
	{
		final InnovationTriggerEntryField triggerField = getInnovationTriggerEntryField();
		if (triggerField == null)
			return null;

		return triggerField.getAssociatedEntries(entry);
	}

	
	private final Set<EntryField.Value<String>> defaultTargetTypeValues()
	{
		return ImmutableSet.of(createSimpleStringValue(DEFAULT_TARGET_TYPE));
	}
	
	private final InnovationTriggerEntryField getInnovationTriggerEntryField()
	{
		final ServerConfiguration config = ServerConfiguration.getInstance();
		final EntryField entryField = config.getEntryFieldFactory().getEntryField("ci_innovation_trigger");
		if (entryField instanceof InnovationTriggerEntryField)
		{
			return (InnovationTriggerEntryField)entryField;
		}
		return null;
	}
}

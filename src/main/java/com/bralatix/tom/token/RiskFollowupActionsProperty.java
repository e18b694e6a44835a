/*
 * Entry field for risk entries whose meaning is set by configuration. property_name selects
 * hasany, count, types or statuses, and the optional status property limits follow-ups to OPEN,
 * CLOSED or EITHER. getFollowUpEntries builds a clean journal request, adds a completion filter
 * when one is needed and asks TomUtil.getRiskFollowUpEntries for the follow-ups. getValues and
 * getSupportedDifferences turn that iterator into a value set according to the property, and
 * getFilterSearchTermValue parses filter text to match. Any other property name gives empty values
 * and plain string filter values.
 */
package com.bralatix.tom.token;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.SearchExpressionBuilder;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.tom.TomUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Looks for follow-up cards of the current risk card
 * and reports various variations of information based on them.
 * e.g. whether or not there are any or how many there are.
 * 
 *
 */
public final class RiskFollowupActionsProperty extends EntryField {
	private static final String PROP_NAME_PROPERTY_NAME = "property_name";
	private static final String PROP_NAME_STATUS = "status";
	/**
	 * Each switch matches these exact strings, so any other spelling or capitalisation lands in
	 * the default branches.
	 */
	private final String propertyName;
	private final CompletionStatus completionStatus;
	
	private enum CompletionStatus {
		OPEN, CLOSED, EITHER;
	}
	
	public RiskFollowupActionsProperty(Configuration config) {
		super(config);
		propertyName = getRequiredNonBlankProperty(config, PROP_NAME_PROPERTY_NAME);
		// EITHER is the fallback given to enumFromString, and with EITHER getFollowUpEntries adds
		// no completion filter.
		completionStatus = ObjectsUtil.enumFromString(CompletionStatus.class, config.getProperty(PROP_NAME_STATUS), CompletionStatus.EITHER);
	}

	@Override
	public final ValueSet<?> getValues(Entry entry) {
		EntryIterator followUpEntries = getFollowUpEntries(entry);
		// Each branch consumes the single iterator fetched above, so the follow-up lookup runs
		// only once per call.
		switch(propertyName) {
			case "hasany":
				return createDefaultValueSetForBoolean(followUpEntries.hasNext());
			case "count":
				return createDefaultValueSetForInteger(followUpEntries.size());
			case "types":
				return createValueSetForTypes(followUpEntries);
			case "statuses":
				return createValueSetForStatuses(followUpEntries);
			default:
				return emptyValues();
		}
	}

	@Override
	protected ValueDifferences<?> getSupportedDifferences(Entry current, Entry previous) {
		// Two independent lookups, one for each entry; each iterator is consumed by exactly one
		// branch below.
		EntryIterator followUpEntriesA = getFollowUpEntries(current);
		EntryIterator followUpEntriesB = getFollowUpEntries(previous);
		switch(propertyName) {
			case "hasany":
				return getDefaultSupportedDifferences(createDefaultValueSetForBoolean(followUpEntriesA.hasNext()), 
						createDefaultValueSetForBoolean(followUpEntriesB.hasNext()));
			case "count":
				return getDefaultSupportedDifferences(createDefaultValueSetForInteger(followUpEntriesA.size()), 
						createDefaultValueSetForInteger(followUpEntriesB.size()));
			case "types":
				return getDefaultSupportedDifferences(createValueSetForTypes(followUpEntriesA), 
						createValueSetForTypes(followUpEntriesB));
			case "statuses":
				return getDefaultSupportedDifferences(createValueSetForStatuses(followUpEntriesA), 
						createValueSetForStatuses(followUpEntriesB));
			default:
				// An unknown property compares two empty value sets.
				return getDefaultSupportedDifferences(emptyValues(), emptyValues());
		}
	}

	

	@Override
	public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
		switch(propertyName) {
			case "hasany":
				return (SearchValue<?>) new BooleanValue(NativeTypeConversion.stringToBoolean(filterSearchTermValueText, false));
			case "count":
				// Integer.MIN_VALUE marks text that does not parse, and any negative result is
				// kept as a plain string instead: "-1" or "many" become string values, while "3"
				// becomes IntegerValue 3.
				int count = NativeTypeConversion.stringToInt(filterSearchTermValueText, Integer.MIN_VALUE);
				if(count < 0) {
					return createSimpleStringSearchValue(filterSearchTermValueText);
				}
				return (SearchValue<?>) new IntegerValue(count);
			case "types":
				// Filter text is taken as an entry class name; a name the factory does not know
				// falls back to a plain string value.
				EntryClass type = ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(filterSearchTermValueText);
				if(type == null) {
					return createSimpleStringSearchValue(filterSearchTermValueText);
				}
				return createDefaultEntryClassValue(type);
			case "statuses":
				// Filter text becomes a completion-status boolean, which is false when the text
				// does not parse.
				return (SearchValue<?>) new TaskCompletionStatusBooleanValue(NativeTypeConversion.stringToBoolean(filterSearchTermValueText, false));
			default:
				return createSimpleStringSearchValue(filterSearchTermValueText);
		}
	}

	/**
	 * Wraps an entry class so that its filter value and link come from its associated index entry
	 * type; a class without one filters on the empty string and has no link.
	 */
	private final SearchValue<EntryClass> createDefaultEntryClassValue(EntryClass type) {
		return new ConfiguredElementValue<EntryClass>(type){
			@Override
			public final String getFilterValue() {
				IndexEntryType indexEntryType = value.getAssociatedIndexEntryType();
				if(indexEntryType == null) {
					return "";
				}
				return indexEntryType.getShortQueryTypeName();
			}
			@Override
			public final String getNormalUrl(TractionUrlGenerator urlgen) {
				IndexEntryType correspondingType = value.getAssociatedIndexEntryType();
				if(correspondingType == null) {
					return null;
				}
				return urlgen.indexType(correspondingType);
			}
		};
	}

	@Override
	protected final EntryClass getRequiredEntryClass() {
		return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass("tom_risk");
	}
	
	private final EntryIterator getFollowUpEntries(Entry entry) {
		// Entries that fail matchesRequiredType get the shared empty iterator, and no query is
		// run.
		if(!matchesRequiredType(entry)) {
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}
		JournalRequest jrequest = entry.getContext().createCleanJournalRequest();
		// EITHER has no case here, so the request keeps no completion filter.
		switch(completionStatus) {
			case OPEN:
				SdkServiceUtil.addConjunctionOrSetSearch(jrequest, SearchExpressionBuilder.getIncompleteStatusFilterSearchExpression());
				break;
			case CLOSED:
				SdkServiceUtil.addConjunctionOrSetSearch(jrequest, SearchExpressionBuilder.getCompleteStatusFilterSearchExpression());
				break;
		}
		return TomUtil.getRiskFollowUpEntries(entry, jrequest);
	}
	
	private final ValueSet<EntryClass> createValueSetForTypes(EntryIterator followUpEntries){
		// Classes are deduplicated, so three follow-ups drawn from two classes give two values.
		Set<EntryClass> types = followUpEntries.stream().map(Entry::getEntryClass).collect(Collectors.toSet());
		return new SimplestValueSet<EntryClass>(Iterables.transform(types, this::createDefaultEntryClassValue)) {

			@Override
			public final String getNormalUrl(TractionUrlGenerator urlgen) {
				// One URL covering the index entry types of all collected types
				Set<IndexEntryType> types = new HashSet<>();
				for(EntryField.Value<? extends EntryClass> typeVal : this.get()) {
					IndexEntryType type = typeVal.getValue().getAssociatedIndexEntryType();
					if(type != null) {
						types.add(type);
					}
				}
				// When none of the collected classes has an index entry type, the whole set has no
				// link.
				if(types.isEmpty()) {
					return null;
				}
				return urlgen.indexTypes(types);
			}
		};
	}
	
	private final ValueSet<Boolean> createValueSetForStatuses(EntryIterator followUpEntries){
		// At most two distinct values can result, so this reports which completion states occur,
		// not how many follow-ups are in each.
		Set<Boolean> statuses = followUpEntries.stream().map(Entry::isComplete).collect(Collectors.toSet());
		return new SimplestValueSet<Boolean>(Iterables.transform(statuses, (e)-> new TaskCompletionStatusBooleanValue(e)));
	}
	
}

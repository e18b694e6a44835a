/*
 * Multi-valued entry field that labels a trigger entry with the kinds of targets it points to.
 * getTargetTypes finds the references in the tom_innovation_target bucket that match the entry and
 * maps each target's entry class name to a display label through getTargetType. getValues wraps
 * those labels as string values, and getSupportedDifferences compares the sets for the current and
 * previous entry.
 */
package com.bralatix.tom.token;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.token.EntryField;

import java.util.Set;

public final class InnovationTriggerEntryField extends EntryField {

	public InnovationTriggerEntryField(Configuration config) {
		super(config);
	}

	@Override
	public final boolean supportsMultipleValues() {
		return true;
	}
	
	@Override
	public final ValueSet<String> getValues(Entry triggerEntry) {
		return new SimplestValueSet<>(Iterables.transform(getTargetTypes(triggerEntry), this::createSimpleStringValue));
	}

	@Override
	protected ValueDifferences<String> getSupportedDifferences(Entry current, Entry previous) {
		return getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}

	
	private final Set<String> getTargetTypes(Entry triggerEntry){
		if(!matchesRequiredType(triggerEntry)) {
			// Entries of the wrong type get no values at all, not the default label.
			return ImmutableSet.of();
		}
		ReferenceBucket bucket = ServerConfiguration.getInstance().getDataFactory().getReferenceBucket("tom_innovation_target");
		if(bucket == null) {
			return ImmutableSet.of();
		}
		EntryIterator targets = bucket.getMatchingReferences(triggerEntry).toEntryIterator(triggerEntry.getContext().createCleanJournalRequest());
		ImmutableSet.Builder<String> builder = ImmutableSet.builder();
		while(targets.hasNext()) {
			builder.add(getTargetType(targets.next()));
		}
		// The set drops duplicates, so two qm_nc targets give one Nonconformity label, and an
		// entry with no targets still reports Improvement Idea.
		Set<String> ret = builder.build();
		if(ret.isEmpty()) {
			return ImmutableSet.of("Improvement Idea");
		}
		return ret;
	}
	
	private final String getTargetType(Entry target) {
		EntryClass targetEntryClass = target.getEntryClass();
		switch(targetEntryClass.getName()) {
			case "qm_nc":
				return "Nonconformity";
			case "qm_ca":
				return "Corrective Action";
			case "tom_risk":
				return "Risk Assessment";
			default:
				return "Improvement Idea";
		}
	}
}

/*
 * Entries query tag that, by default, targets the label of the scope's current entry. It adds that
 * label to the label collection and appends it to the category request parameter in the project's
 * selector format; the type attribute defaults to "cat".
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;

public class EntryLabeledEntries extends Entries {

	public EntryLabeledEntries(Configuration config) {
		super(config);
	}

	@Override
	protected String getType(Scope scope) {
		return getAttributeValue("type", scope, "cat");
	}

	@Override
	protected void getLabelsDefault(Scope scope, 
	                                Project curProj, 
	                                Collection<LabelName> labels,
	                                StringBuilder catRequestParam) {
		final Entry currentEntry = scope.getCurrentEntry();
	
		// Without a current entry a warning is logged and nothing is added, so labels and
		// catRequestParam stay as the caller passed them.
		if (currentEntry == null) {
			logMissingObjectWarning(scope, Entry.class);
		} else {
			LabelName entryLabelName = currentEntry.getLabelName();
			labels.add(entryLabelName);
			catRequestParam.append(entryLabelName.getRapidSelectorFormat(curProj));
		}
	}
	
}

/*
 * Compares one named property of an Entry between its previous and current versions. The property
 * name comes from the tag's 'name' attribute, and list mode comes from the 'list' attribute, which
 * defaults to false.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Diff;
import com.bralatix.sdk.util.Difference;

public final class EntryDiffsProperty extends EntryDiffsTag {

	public static final Difference getEntryPropertyDifference(Entry currentVersion,
			Entry previousVersion,String propName,
			boolean list) {
		
		// Without a name there is nothing to compare, and the null result makes
		// EntryDiffsTag.isTrue report false.
		if (propName == null) return null;
		
		String oldvalue = previousVersion.getProperties().getProperty(propName);
		String newvalue = currentVersion.getProperties().getProperty(propName);

		// The old value is read from previousVersion and the new value from currentVersion, and
		// the list flag is passed to Diff.computePropertyDiff unchanged.
		return Diff.computePropertyDiff(oldvalue, newvalue, list);
	}
	
	private static final String ATTR_NAME = "name";
	private static final String ATTR_LIST = "list";
	
	public EntryDiffsProperty(Configuration config) {
		super(config);
	}

	
	@Override
	protected final Difference getDifference(Scope scope, Entry currentVersion, Entry previousVersion) {
		return getEntryPropertyDifference(currentVersion,
				previousVersion,getAttributeValue(ATTR_NAME,scope),
				getBooleanAttributeValue(ATTR_LIST, scope, false));
	}
	
}

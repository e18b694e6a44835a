package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.Difference;

import org.apache.commons.lang3.StringUtils;

public final class EntryDiffsField extends EntryDiffsTag {
	
	public EntryDiffsField(Configuration config) {
		super(config);
	}
	
	@Override
	protected final Difference getDifference(Scope scope, Entry currentVersion, Entry previousVersion) { 
		
		// With no field, null is returned and the base tag reports false.
		EntryField entryField = getEntryField(scope);
		if (entryField == null) return null;
		
		// Update the scope with entryField variables that need
		// to be used when this is instantiated as the value of an
		// include/import tag.
		entryField.modifyScope(scope, currentVersion);
		
		// Pass the tag attributes so that requested properties can be retrieved.
		Difference diff = entryField.getDifference(currentVersion, previousVersion, getSdlTagDateFormatter(scope),getAttributesAsGetProperty(scope));
		
		// Now, if there were changes, store those values in the scope so they can be used in
		// included/imported templates.
		if (diff != null && !diff.isSame()) {
			// Only stored when something changed, so nested tags such as EntryFieldDifferences
			// find no ValueDifferences for an unchanged field.
			EntryField.ValueDifferences<?> valueDiffs = entryField.getDifferences(currentVersion, previousVersion);
			if (valueDiffs != null) {
				scope.setCurrent(EntryField.ValueDifferences.class, valueDiffs);
			}
		}
		
		return diff;
	}
	
	/**
	 * A blank or missing "name" attribute falls back to the EntryField in scope. A name that
	 * cannot be resolved logs a warning and gives null.
	 */
	private final EntryField getEntryField(Scope scope) {
		
		String fieldName = getAttributeValue("name", scope);
		
		// If no name attribute is specified, try to use the EntryField in scope
		// so this can be used inside an EntryFieldIterator tag.
		if (StringUtils.isBlank(fieldName)) {
			EntryField entryField = scope.getCurrent(EntryField.class);
			if (entryField == null) logMissingObjectWarning(scope, EntryField.class);
			
			return entryField;
		}
		
		EntryField entryField = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(fieldName);
		if (entryField == null) {
			
			logWarning(scope,new ConfigurationException("The EntryField '" + fieldName + "' could not be loaded."),"No EntryField diff will be generated");
		}
		
		return entryField;
	}
}

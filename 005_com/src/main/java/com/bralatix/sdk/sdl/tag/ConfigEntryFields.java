package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.EntryFieldFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public class ConfigEntryFields extends ConfiguredElements<EntryField> {
	public ConfigEntryFields(Configuration config) {
		super(config);
	}

	private static final String ATTR_TYPE = "type";
	private static final String ATTR_FILTER_GROUPS_INCLUDE = "filter_groups_include";
	private static final String ATTR_FILTER_GROUPS_EXCLUDE = "filter_groups_exclude";
	
	protected final static EntryFieldFactory entryFieldFactory() {
		return ServerConfiguration.getInstance().getEntryFieldFactory();
	}
	
	protected String getEntryFieldsType(Scope scope) {
		// Anything other than "filters", including the default "selectable", lists all selectable
		// fields.
		return getAttributeValue(ATTR_TYPE, scope, "selectable");
	}
	
	@Override
	protected Iterator<EntryField> getConfiguredElements(Scope scope) {
		switch( getEntryFieldsType(scope) ) {
		case "filters":
			return getFilterEntryFields(scope);
		default:
			return getAllEntryFields(scope);
		}
	}
	
	protected final Iterator<EntryField> getFilterEntryFields(Scope scope) {
		final Iterator<EntryField> all = entryFieldFactory().getFilterEntryFields( scope.getContext() ).iterator();
		final Predicate<EntryField> filter = getEntryFieldFilter(scope);
		if( filter == null ) {
			return all;
		}
		else {
			return CollectionsUtil.filteredIterator(all, filter);
		}
	}
	
	/**
	 * Subclasses can override the default approach which is to look for
	 * <code>filter_groups_include</code> or <code>filter_groups_exclude</code> (in that order)
	 * and use them to filter the entry fields by filter group
	 */
	protected Predicate<EntryField> getEntryFieldFilter(Scope scope) {
		// first check include attr
		String listSpec = getAttributeValue(ATTR_FILTER_GROUPS_INCLUDE, scope, null);
		// A blank include list falls through to the exclude check; "*" means no filter.
		if(!StringUtils.isBlank(listSpec)) {
			if( "*".equals(listSpec.trim()) ) {
				return null;
			}
			Set<String> set = new LinkedHashSet<>();
			NativeTypeConversion.stringToList(listSpec, set);
			// Include wins: when both attributes are given, exclude is never read.
			return getGroupFilter(set, true);
		}
		
		// then check exclude
		listSpec = getAttributeValue(ATTR_FILTER_GROUPS_EXCLUDE, scope, null);
		if(!StringUtils.isBlank(listSpec)) {
			Set<String> set = new LinkedHashSet<>();
			NativeTypeConversion.stringToList(listSpec, set);
			return getGroupFilter(set, false);
		}
		
		// Null means every filter field is returned unfiltered.
		return null;
	}
	
	protected Iterator<EntryField> getAllEntryFields(Scope scope) {
		return entryFieldFactory().getSelectableEntryFields().iterator();
	}
	
	@Override
	protected void modifyScope(Scope scope, EntryField field) {
		EntryFieldTag.setCurrentEntryField(scope, field);
	}

	protected final Predicate<EntryField> getGroupFilter(final Set<String> groupNames, boolean include) {
		return new Predicate<EntryField>() {
			@Override
			public final boolean test(EntryField field) {
				// Returns !include on a hit, so with include true a listed group yields false.
				// Callers must interpret the predicate with that inverted sense.
				if( groupNames.contains( field.getFilterGroup().getName() ) ) {
					// if 'include' is true, it's in the list, include it, return true
					// then return the opposite.
					return !include;
				}
				else {
					// if 'include' is true, it's NOT in the list, don't include it, return false
					// then return the opposite.
					return include;
				}
			}
		};
	}
}

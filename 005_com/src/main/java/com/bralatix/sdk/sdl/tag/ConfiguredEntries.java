/*
 * Supplies the settings of an Entries tag mainly from the "entries" namespace of its
 * configuration, letting an element attribute of the same name win for many of them through
 * getAttributeValueOrPropertyValue. Search modifications are read once, in the constructor, from
 * numbered "entries_search_modificationN" namespaces of the root configuration and cached in a
 * volatile field that both getters return. Some settings (type, include/exclude types, author and
 * entry type filters) come only from configuration, while the collection comes from an attribute
 * or the superclass. Due date bucket grouping is decided from an attribute, else from the URL sort
 * on chunked requests, else from the sort attribute or sort_default.
 */
package com.bralatix.sdk.sdl.tag;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * ConfiguredEntries Tag - an {@link com.bralatix.sdk.sdl.tag.Entries Entries} tag whose settings
 * come from the "entries" namespace of its configuration, with attributes taking precedence
 * where supported.
 */
@Beta
public class ConfiguredEntries extends Entries {

	/**
	 * Tried in this order for each numbered namespace; the first name for which
	 * createInstanceForProperty returns non-null defines that namespace's modification and the
	 * rest are not checked.
	 */
	private static final List<String> SEARCH_MODIFICATION_PROPERTY_NAMES
		= ImmutableList.of("conjunctionSearch",
				"disjunctionSearch",
				"conjunctionFind",
				"disjunctionFind");

	/**
	 * Reads numbered search modification namespaces until one has none of the
	 * known search modification properties.
	 *
	 * @param config The configuration
	 * @return the search modifications found
	 */
	protected static List<StickyJournalRequestModifications.SearchModification> getSearchModificationsFromProperties(Configuration config) {
		final ImmutableList.Builder<StickyJournalRequestModifications.SearchModification> mods = ImmutableList.builder();
		// Count up keys
		for (int n = 0; ; ++n) {
			// For n = 3 this builds "entries_search_modification3", under which each known
			// property name is looked up.
			final String ns = "entries_search_modification" + String.valueOf(n);
			StickyJournalRequestModifications.SearchModification mod = null;
			for (String propName : SEARCH_MODIFICATION_PROPERTY_NAMES) {
				mod = StickyJournalRequestModifications.SearchModification.createInstanceForProperty(propName, config.getPropertySupplier(SimplePropertyNameMapper.ns(ns, propName)));
				if (mod != null) {
					break;
				}
			}
			if (mod == null) {
				break;
			}
			mods.add(mod);
		}
		// The built list is an ImmutableList, so callers of the getters cannot change the cached
		// modifications.
		return mods.build();
	}

	/**
	 * Assigned once in the constructor and only read afterwards.
	 */
	private volatile List<StickyJournalRequestModifications.SearchModification> searchModificationsFromProperties;

	protected final static Configuration getEntriesConfiguration(Configuration config) {
		return config.getNamespace("entries");
	}

	public ConfiguredEntries(Configuration config) {
		super(config);
		// Built once per tag, so every later call to either getter returns this same list without
		// rereading configuration.
		searchModificationsFromProperties = getSearchModificationsFromProperties(config);
	}

	protected final GetProperty getEntriesConfiguration() {
		return getEntriesConfiguration(getConfiguration());
	}

	protected String getAttributeValueOrPropertyValue(Scope scope, String attrOrPropName) {
		return getAttributeValueOrPropertyValue(scope, attrOrPropName, null);
	}

	/**
	 * The entries property is consulted only when the attribute lookup returns null, so any
	 * attribute value, even an empty one, hides the configured one.
	 */
	protected String getAttributeValueOrPropertyValue(Scope scope, String propOrAttrName, String defaultValue) {
		String attrValue = getAttributeValue(propOrAttrName, scope, defaultValue);
		if (attrValue == null) {
			return getEntriesConfiguration().getProperty(propOrAttrName);
		}
		return attrValue;
	}

	@Override
	protected String getType(Scope scope) {
		// The type ignores element attributes and falls back to "rchron" when the entries
		// namespace has no type.
		return SimpleProperties.loadString(getEntriesConfiguration(), "type", "rchron");
	}

	@Override
	protected String getTypeForEntriesTypeVariable(Scope scope) {
		// A blank or missing "type" entry in the "set" namespace falls back to getType, so this
		// variable normally matches the configured type.
		final String entriesTypeSet = SimpleProperties.loadString(getEntriesConfiguration(), SimplePropertyNameMapper.ns("type", "set"));
		if (StringUtils.isBlank(entriesTypeSet)) {
			return getType(scope);
		} else {
			return entriesTypeSet;
		}
	}

	@Override
	protected int getDefaultSort(Scope scope) {
        // Returning -1, the same value used when sort_default is unset, keeps the configured
        // default from competing with the sort the URL already carries.
        if (supportschunking(scope) && scope.getContext().getOriginalUrl().hasProperty("sort")) {
        	// Chunked request, explicit url sort value
        	return -1;
        }
        return getEntriesConfiguration().getIntProperty("sort_default", -1);
	}

	@Override
	protected boolean groupDueDateSortingInBuckets(Scope scope) {
		// An explicit duedategrouping attribute decides; otherwise, per the second argument, the
		// derived default is used.
		return NativeTypeConversion.stringToBoolean(getAttributeValue("duedategrouping", scope),
				groupDueDateSortingInBucketsDefault(scope));
	}

	// Sort values 10 and 11 are the due date sorts.
	protected boolean groupDueDateSortingInBucketsDefault(Scope scope) {
		// On chunked requests only the URL sort counts; the sort attribute and sort_default are
		// not read.
		if (supportschunking(scope)) {
			final int urlSort = scope.getContext().getOriginalUrl().getIntProperty("sort");
			if (urlSort == 10 || urlSort == 11) {
				return true;
			} else {
				return false;
			}
		} else {
			// The element attribute takes precedence over the configured default sort
			int attrSort = NativeTypeConversion.stringToInt(getAttributeValue("sort", scope), -1);
			if (attrSort != -1) {
				if (attrSort == 10 || attrSort == 11) {
					return true;
				}
				return false;
			} else {
				// With no sort attribute and sort_default=11 this yields true; with sort_default
				// unset it reads -1 and yields false.
				int configSort = getEntriesConfiguration().getIntProperty("sort_default", -1);
				if (configSort == 10 || configSort == 11) {
					return true;
				}
				return false;
			}
		}
	}

	@Override
	protected String getRenderer(Scope scope) {
		return getAttributeValueOrPropertyValue(scope, "renderer");
	}

	@Override
	protected String getTitle(Scope scope) {
		return getAttributeValueOrPropertyValue(scope, "title");
	}

	@Override
	protected Iterable<StickyJournalRequestModifications.SearchModification> getStandardSearchModifications(Scope scope) {
		// The scope is ignored; every request gets the list cached at construction.
		return searchModificationsFromProperties;
	}

	protected final Iterable<StickyJournalRequestModifications.SearchModification> getSearchModificationsFromProperties() {
		return searchModificationsFromProperties;
	}

	@Override
	protected String getSlice(Scope scope) {
		return getAttributeValueOrPropertyValue(scope, "slice");
	}

	@Override
	protected String getSdate(Scope scope) {
		return getAttributeValueOrPropertyValue(scope, "sdate");
	}

	@Override
	protected String getEdate(Scope scope) {
		return getAttributeValueOrPropertyValue(scope, "edate");
	}

	@Override
	protected String getVolume(Scope scope) {
		return getAttributeValueOrPropertyValue(scope, "volume");
	}

	@Override
	protected String getCommentVolume(Scope scope) {
		return getAttributeValueOrPropertyValue(scope, "commentvolume");
	}

	@Override
	protected boolean getDuplicates(Scope scope) {
		return NativeTypeConversion.stringToBoolean(getAttributeValueOrPropertyValue(scope, "duplicates"), true);
	}

	@Override
	protected int getMin(Scope scope) {
		return NativeTypeConversion.stringToInt(getAttributeValueOrPropertyValue(scope, "min"), -1);
	}

	@Override
	protected int getMax(Scope scope) {
		return NativeTypeConversion.stringToInt(getAttributeValueOrPropertyValue(scope, "max"), -1);
	}

	@Override
	protected boolean getRefresh(Scope scope) {
		return NativeTypeConversion.stringToBoolean(getAttributeValueOrPropertyValue(scope, "refresh"), true);
	}

	@Override
	protected String getProj(Scope scope) {
		return getAttributeValueOrPropertyValue(scope, "proj");
	}

	@Override
	protected boolean getIncludeThreadRoot(Scope scope) {
		return NativeTypeConversion.stringToBoolean(getAttributeValueOrPropertyValue(scope, "threadroot"), true);
	}

	@Override
	protected CIdCollection getCollection(Scope scope) {
		// Read only as an attribute: null defers to the superclass, a value containing " | " is
		// resolved as a collection key, and any other value is treated as the title of a personal
		// collection.
		String nameFromProperty = getAttributeValue("collection", scope);
		if (nameFromProperty == null) {
			return super.getCollection(scope);
		} else if (nameFromProperty.contains(" | ")) {
			return getCollectionFromKey(scope, nameFromProperty);
		}
		return getPersonalCollectionFromTitle(scope, nameFromProperty);
	}

	@Override
	protected String getIncludeTypes(Scope scope) {
		return getEntriesConfiguration().getProperty("includetypes");
	}

	@Override
	public String getExcludeTypes(Scope scope) {
		return getEntriesConfiguration().getProperty("excludetypes");
	}

	@Override
	protected boolean getLabels(Scope scope, Project curProj, Collection<LabelName> labels,
			StringBuilder catRequestParam) {
		return getLabelsFromProperties(scope, curProj, labels, catRequestParam);
	}

	protected final boolean getLabelsFromProperties(Scope scope, Project curProj, Collection<LabelName> labels,
			StringBuilder catRequestParam) {
		// All three lookups run before the results are combined, so labels from topic, label and
		// cat are all added; the method reports true if any of them added something.
		boolean topicAdded = addPropertyValueToList(scope, curProj, labels, catRequestParam, "topic");
		boolean labelAdded = addPropertyValueToList(scope, curProj, labels, catRequestParam, "label");
		boolean catAdded = addPropertyValueToList(scope, curProj, labels, catRequestParam, "cat");
		return topicAdded || labelAdded || catAdded;
	}

	protected boolean addPropertyValueToList(Scope scope, Project curproj, Collection<LabelName> labels,
			StringBuilder catRequestParam, String propName) {
		// Only the entries configuration is read here, not element attributes; a blank or missing
		// value adds nothing and returns false.
		String rsLabelsString = getEntriesConfiguration().getProperty(propName);
        if (StringUtils.isBlank(rsLabelsString)) {
        	return false;
        }
        addLabels(scope, curproj, labels, catRequestParam, rsLabelsString);
		return true;
	}

	@Override
	protected String getAuthorFilterTypeName(Scope scope) {
		return getEntriesConfiguration().getProperty("authorfiltertype");
	}

	@Override
	protected String getEntryTypeFilterSpecificTypes(Scope scope) {
		return getEntriesConfiguration().getProperty("entrytypesfilter");
	}

	@Override
	protected String getEntryTypeFilterFamily(Scope scope, String defaultFamily) {
		return SimpleProperties.loadString(getEntriesConfiguration(), "entry_type_filters_family", defaultFamily);
	}

	@Override
	protected boolean getEntryTypeFilterIncludeSystem(Scope scope, boolean defaultValue) {
		// The caller supplies the default used when the property is missing or not a boolean.
		return NativeTypeConversion.stringToBoolean(getEntriesConfiguration().getProperty("entry_type_filters_family_include_system"), defaultValue);
	}

	@Override
	protected boolean getEntryTypeFilterIncludeNormal(Scope scope) {
		return NativeTypeConversion.stringToBoolean(getEntriesConfiguration().getProperty("entry_type_filters_family_include_normal"), true);
	}

	@Override
	protected int getPerGroupMax(Scope scope) {
		// A missing or unparseable groupmax gives Integer.MAX_VALUE, and a zero or negative value
		// such as "0" or "-5" is also replaced with Integer.MAX_VALUE, so the result is always
		// positive.
		int ret = NativeTypeConversion.stringToInt(getAttributeValueOrPropertyValue(scope, "groupmax"), Integer.MAX_VALUE);
		if (ret <= 0) {
			ret = Integer.MAX_VALUE;
		}
		return ret;
	}
}

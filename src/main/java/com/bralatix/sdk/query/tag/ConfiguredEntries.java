/*
 * Supplies the settings of an entry-listing tag from a configuration, reading most of them from
 * its "entries" namespace. Renderer, title, dates, volume, min, max and similar settings check the
 * tag attribute first and fall back to the property. Type, include and exclude types, labels and
 * the entry-type filters come from properties alone, and the collection comes from the attribute
 * alone. Search modifications are read once in the constructor from numbered namespaces and are
 * then returned for every scope. When chunking is in use, sort answers follow the sort parameter
 * of the original URL.
 */
package com.bralatix.sdk.query.tag;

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
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A variation of {@link Entries} that serves
 * default values from a property {@link Configuration} context.
 *
 */
@Beta
public class ConfiguredEntries extends Entries {

    /**
     * The kinds of search modification tried for each numbered namespace, in this order; the first
     * one that yields a modification wins.
     */
    private static final List<String> SEARCH_MODIFICATION_PROPERTY_NAMES =
        ImmutableList.of(
                "conjunctionSearch",
                "disjunctionSearch",
                "conjunctionFind",
                "disjunctionFind");

    /**
     * Built once by the constructor, so later configuration changes are not picked up by this
     * instance.
     */
    private final List<StickyJournalRequestModifications.SearchModification> searchModificationsFromProperties;

    /**
     * Scans entries_search_modification0, entries_search_modification1 and so on, from the
     * configuration passed in rather than the entries namespace. Within each namespace at most one
     * modification is taken. The scan stops at the first index for which none of the four property
     * kinds produces one. For example, if indexes 0 and 2 are set but 1 is not, only index 0 is
     * returned.
     */
    protected static List<StickyJournalRequestModifications.SearchModification> getSearchModificationsFromProperties(
            final Configuration config) {
        final ImmutableList.Builder<StickyJournalRequestModifications.SearchModification> mods = ImmutableList.builder();
        int n = 0;
        while (true) {
            final String ns = "entries_search_modification" + n;
            StickyJournalRequestModifications.SearchModification mod = null;
            for (final String propName : SEARCH_MODIFICATION_PROPERTY_NAMES) {
                mod = StickyJournalRequestModifications.SearchModification.createInstanceForProperty(propName,
                        config.getPropertySupplier(
                                SimplePropertyNameMapper.ns(ns, propName)));
                if (mod != null) {
                    break;
                }
            }
            // A gap in the numbering ends the scan; later indexes are never read.
            if (mod == null) {
                return mods.build();
            }
            mods.add(mod);
            ++n;
        }
    }

    protected static final Configuration getEntriesConfiguration(final Configuration config) {
        return config.getNamespace("entries");
    }

    public ConfiguredEntries(final Configuration config) {
        super(config);
        this.searchModificationsFromProperties =
            getSearchModificationsFromProperties(config);
    }

    /**
     * Resolved again on every call from the superclass configuration rather than cached.
     */
    protected final GetProperty getEntriesConfiguration() {
        return getEntriesConfiguration(getConfiguration());
    }

    /**
     * Passes a null default so that the entries property is consulted whenever the attribute
     * lookup yields null.
     */
    protected String getAttributeValueOrPropertyValue(final Scope scope,
            final String attrOrPropName) {
        return getAttributeValueOrPropertyValue(scope, attrOrPropName, null);
    }

    protected String getAttributeValueOrPropertyValue(final Scope scope,
            final String propOrAttrName,
            final String defaultValue) {
        final String attrValue = getAttributeValue( propOrAttrName, scope, defaultValue );
        // The attribute wins whenever the attribute lookup returns non-null, even if a property is
        // also set.
        if (attrValue == null) {
            return getEntriesConfiguration().getProperty( propOrAttrName );
        } else {
            return attrValue;
        }
    }

    @Override
    protected String getType(final Scope scope) {
        return SimpleProperties.loadString(getEntriesConfiguration(), "type", "rchron");
    }

    @Override
    protected String getTypeForEntriesTypeVariable(final Scope scope) {
        final String entriesTypeSet =
            SimpleProperties.loadString( getEntriesConfiguration(), SimplePropertyNameMapper.ns("type","set") );
        // A blank or missing type.set property falls back to the plain type, so both methods agree
        // unless type.set is configured.
        if ( StringUtils.isBlank(entriesTypeSet) ) {
            return getType(scope);
        } else {
            return entriesTypeSet;
        }
    }

    @Override
    protected int getDefaultSort(final Scope scope) {
        // With chunking and an explicit sort in the original URL, -1 is returned instead of a
        // configured default.
        if (useChunking( scope ) && scope.getContext().getOriginalUrl().hasProperty( "sort" )) {
            return -1;
        }
        // Integer.MIN_VALUE marks an unset sort_default. For example, sort_default=3 returns 3,
        // and an absent value defers to the query builder's default for getType.
        final int defaultSort =
            getEntriesConfiguration().getIntProperty("sort_default",
                    Integer.MIN_VALUE);
        if (defaultSort != Integer.MIN_VALUE) {
            return defaultSort;
        } else {
            return QueryBuilder.getDefaultSortForType(getType(scope));
        }
    }

    @Override
    protected boolean groupDueDateSortingInBuckets(final Scope scope) {
        // The default is computed before the attribute is parsed and is used when duedategrouping
        // does not give a boolean.
        return NativeTypeConversion.stringToBoolean(
                getAttributeValue("duedategrouping", scope),
                groupDueDateSortingInBucketsDefault(scope));
    }

    /**
     * True only when the sort code in effect is 10 or 11. The code comes from the URL under
     * chunking; otherwise it comes from the sort attribute, or else from sort_default.
     */
    protected boolean groupDueDateSortingInBucketsDefault(final Scope scope) {
        if (useChunking( scope )) {
            final int urlSort = scope.getContext().getOriginalUrl().getIntProperty("sort");
            if (urlSort == 10 || urlSort == 11) {
                return true;
            } else {
                return false;
            }
        } else {
            // -1 means the attribute gave no sort, which moves the check on to the configured
            // sort_default.
            final int attrSort =
                NativeTypeConversion.stringToInt(getAttributeValue("sort", scope), -1);
            if (attrSort != -1) {
                if (attrSort == 10 || attrSort == 11) {
                    return true;
                } else {
                    return false;
                }
            } else {
                final int configSort = getEntriesConfiguration().getIntProperty(
                        "sort_default", -1);
                if (configSort == 10 || configSort == 11) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    protected String getRenderer(final Scope scope) {
        return getAttributeValueOrPropertyValue(scope, "renderer");
    }

    @Override
    protected String getTitle(final Scope scope) {
        return getAttributeValueOrPropertyValue(scope, "title");
    }

    /**
     * Ignores the scope and returns the list loaded by the constructor.
     */
    @Override
    protected Iterable<StickyJournalRequestModifications.SearchModification> getStandardSearchModifications(final Scope scope) {
        return this.searchModificationsFromProperties;
    }

    protected final Iterable<StickyJournalRequestModifications.SearchModification> getSearchModificationsFromProperties() {
        return this.searchModificationsFromProperties;
    }

    @Override
    protected String getSlice(final Scope scope) {
        return getAttributeValueOrPropertyValue(scope, "slice");
    }

    @Override
    protected String getSdate(final Scope scope) {
        return getAttributeValueOrPropertyValue(scope, "sdate");
    }

    @Override
    protected String getEdate(final Scope scope) {
        return getAttributeValueOrPropertyValue(scope, "edate");
    }

    @Override
    protected String getVolume(final Scope scope) {
        return getAttributeValueOrPropertyValue(scope, "volume");
    }

    @Override
    protected String getCommentVolume(final Scope scope) {
        return getAttributeValueOrPropertyValue(scope, "commentvolume");
    }

    @Override
    protected boolean getDuplicates(final Scope scope) {
        // Defaults to true when neither the attribute nor the property gives a usable boolean, as
        // do refresh and threadroot below.
        return NativeTypeConversion.stringToBoolean(
                getAttributeValueOrPropertyValue(scope, "duplicates"), true);
    }

    @Override
    protected int getMin(final Scope scope) {
        // Both min and max default to -1 when no value can be read.
        return NativeTypeConversion.stringToInt(getAttributeValueOrPropertyValue(scope, "min"), -1);
    }

    @Override
    protected int getMax(final Scope scope) {
        return NativeTypeConversion.stringToInt(getAttributeValueOrPropertyValue(scope, "max"), -1);
    }

    @Override
    protected boolean getRefresh(final Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValueOrPropertyValue(scope,
                "refresh"), true);
    }

    @Override
    protected String getProj(final Scope scope) {
        return getAttributeValueOrPropertyValue(scope, "proj");
    }

    @Override
    protected boolean getIncludeThreadRoot(final Scope scope) {
        return NativeTypeConversion.stringToBoolean(
                getAttributeValueOrPropertyValue(scope,
                        "threadroot"),
                true);
    }

    @Override
    protected CIdCollection getCollection(final Scope scope) {
        // Only the tag attribute is read here, not the entries property. Without it the superclass
        // decides.
        final String nameFromProperty = getAttributeValue("collection", scope);
        if (nameFromProperty == null) {
            return super.getCollection(scope);
        }
        // A value containing " | " is treated as a collection key; any other value is looked up as
        // the title of a personal collection.
        if (nameFromProperty.contains( " | " )) {
            return getCollectionFromKey(scope, nameFromProperty);
        } else {
            return getPersonalCollectionFromTitle(scope, nameFromProperty);
        }
    }

    @Override
    protected String getIncludeTypes(final Scope scope) {
        // Include and exclude types are read only from properties; tag attributes are not
        // consulted.
        return getEntriesConfiguration().getProperty("includetypes");
    }

    @Override
    public String getExcludeTypes( final Scope scope ) {
        return getEntriesConfiguration().getProperty("excludetypes");
    }

    @Override
    protected boolean getLabels( final Scope scope, final Project curProj,
            final Collection<LabelName> labels, final StringBuilder catRequestParam ) {
        return getLabelsFromProperties( scope, curProj, labels, catRequestParam );
    }

    /**
     * Each source is processed in its own statement, so topic, label and cat are all added even
     * when an earlier one succeeds. The result is true if any of the three was set.
     */
    protected final boolean getLabelsFromProperties(
            final Scope scope, final Project curProj,
            final Collection<LabelName> labels, final StringBuilder catRequestParam) {
        final boolean topicAdded = addPropertyValueToList(scope, curProj, labels, catRequestParam, "topic" );
        final boolean labelAdded = addPropertyValueToList(scope, curProj, labels, catRequestParam, "label" );
        final boolean catAdded   = addPropertyValueToList(scope, curProj, labels, catRequestParam, "cat" );
        return topicAdded || labelAdded || catAdded;
    }

    protected boolean addPropertyValueToList( final Scope scope, final Project curproj,
                                               final Collection<LabelName> labels,
                                               final StringBuilder catRequestParam,
                                               final String propName ) {
        // A blank value leaves the labels and the request parameter untouched. Any non-blank
        // string is handed to addLabels as is, and true is returned without checking what
        // addLabels added.
        final String rsLabelsString = getEntriesConfiguration().getProperty(propName);
        if ( StringUtils.isBlank(rsLabelsString) ) {
            return false;
        } else {
            addLabels( scope, curproj, labels, catRequestParam, rsLabelsString );
            return true;
        }
    }

    @Override
    protected String getAuthorFilterTypeName(final Scope scope) {
        return getEntriesConfiguration().getProperty("authorfiltertype");
    }

    @Override
    protected String getEntryTypeFilterSpecificTypes(final Scope scope) {
        return getEntriesConfiguration().getProperty("entrytypesfilter");
    }

    /**
     * Uses the caller's family when entry_type_filters_family is not configured.
     */
    @Override
    protected String getEntryTypeFilterFamily( final Scope scope, final String defaultFamily ) {
        return SimpleProperties.loadString(
                getEntriesConfiguration(),
                "entry_type_filters_family",
                defaultFamily);
    }

    @Override
    protected boolean getEntryTypeFilterIncludeSystem( final Scope scope, final boolean defaultValue ) {
        // Falls back to the caller-supplied default, while include_normal below always falls back
        // to true.
        return NativeTypeConversion.stringToBoolean(
                getEntriesConfiguration().getProperty(
                        "entry_type_filters_family_include_system"),
                defaultValue);
    }

    @Override
    protected boolean getEntryTypeFilterIncludeNormal( final Scope scope ) {
        return NativeTypeConversion.stringToBoolean(
                getEntriesConfiguration().getProperty(
                        "entry_type_filters_family_include_normal"),
                true);
    }

    @Override
    protected int getPerGroupMax(final Scope scope) {
        // An absent groupmax also yields Integer.MAX_VALUE; for example, groupmax=5 gives 5.
        int ret = NativeTypeConversion.stringToInt(
                getAttributeValueOrPropertyValue(scope, "groupmax"),
                Integer.MAX_VALUE);
        if (ret <= 0) {
            ret = Integer.MAX_VALUE; // zero and negative values mean no maximum
        }
        return ret;
    }

    @Override
    protected int getSuggestedMaxCandidateResults( final Scope scope ) {
        // -1 is returned when suggestedMaxCandidates is absent from both the attribute and the
        // property.
        return NativeTypeConversion.stringToInt(
                getAttributeValueOrPropertyValue(scope,
                        "suggestedMaxCandidates"),
                -1);
    }
}

package tsi.sdk.data;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLspec;

/**
 * Matches any LabelName with a non-empty system type, or LabelNames with
 * the correct non-empty system type (see {@link LabelName#getSystemType()}).
 * 
 *
 */
public final class SystemTypeLabelNameMatcher extends AbstractLabelNameMatcher {
	
	/**
	 * Filter used when no system type is set, so any entry whose label name is valid is selected.
	 */
	private static final Predicate<Entry> HAS_ENTRY_LABEL = new Predicate<Entry>() {
        @Override public final String toString() { return "has entry label predicate"; }

        @Override public final boolean test(Entry e) {
        	// a missing custom entry type can't have a label name
        	if ( e.getCustomEntryType()==null )
        		return false;
        	if ( e.getLabelName().isValid() )
        		return true;
        	else
        		return false;
        }
	};

    /** Mnemonic type name for matching tags by system type. */
    public static final String TYPE_NAME = "system";
    /** Mnemonic type name for singleton instance (match all tags). */
    public static final String TYPE_NAME_ANY = "system_tags";
    /** Property key name for system type (value). */
	public static final String PROP_NAME_SYSTEM_TYPE = "system_type";

    /** Singleton instance for LabelNames that are tags with any system type */
	public static final SystemTypeLabelNameMatcher ANY = new SystemTypeLabelNameMatcher(null);

    /**
     * Factory method to create SystemTypeLabelNameMatcher instances.
     * @param config holds the {@link #PROP_NAME_SYSTEM_TYPE} property.
     * @param log is notified of any configuration issues
     * @return an instance, or null if {@link #PROP_NAME_SYSTEM_TYPE}
     * 		 was null or empty.
     */
    public static final SystemTypeLabelNameMatcher createInstance(
    		Configuration config, PrintWriter log) {
        // Read before the check so a valid value is already in hand; it is unused when the check
        // returns true.
        String systemType = SimpleProperties.loadString(config, PROP_NAME_SYSTEM_TYPE);
        // A true result means the property was missing or empty and has been reported to the log,
        // so no instance is built.
        if (ConfiguredElement.requireNonEmptyProperty(
                PROP_NAME_SYSTEM_TYPE, config, log)) {
            return null;
        }
        return new SystemTypeLabelNameMatcher(systemType);
    }

    /**
     * Get the properties for a {@link SystemTypeLabelNameMatcher}.
     * @param systemType is the system type.
     * @return the properties required for using {@link #createInstance(Configuration, PrintWriter)},
     * 		or null if the system type was null or blank.
     */
    public static final Map<String, String> getConfigurationProperties(String systemType) {
    	// Blank includes whitespace-only values, which would otherwise produce a matcher that
    	// matches nothing useful.
    	if (StringUtils.isBlank(systemType)) {
    		Debug.logWarning(Debug.forms, new IllegalArgumentException("system type"),
    				"null/empty system type");
    		return null;
    	}
    	// The "type" key holds TYPE_NAME, never TYPE_NAME_ANY, so these properties always describe
    	// a specific system type.
    	return ImmutableMap.of("type", TYPE_NAME,
    			  				SystemTypeLabelNameMatcher.PROP_NAME_SYSTEM_TYPE, systemType);
    }

    /**
     * 
     * @param ctx supplies the clean journal request.
     * @param contextProject context for the Project.
     * @param systemType identifies what kind of system entries to request, or null for
     * 		any entries with a valid entry label.
     * @return a {@link CJournalRequest} configured to retrieve all entries
     * 		with custom entry type matching the parameter.
     */
    private static final CJournalRequest getJournalRequestForSystemTypeMatcherEntries(
    		Context_ ctx, Project contextProject, String systemType) {
        final JournalRequest jreq = ctx.createCleanJournalRequest();
        // Entries are read from volume 't' and comments from volume 'h'.
        jreq.setVolume('t');
        jreq.setCommentVolume('h');
        // A null system type selects by predicate; otherwise the request is narrowed to the one
        // index entry type name.
        if (systemType==null)
        	jreq.setCustomFilter(HAS_ENTRY_LABEL);
        else
        	jreq.setRequestedIndexEntryTypeNames(ImmutableSet.of(systemType));
        // An invalid project is ignored, leaving the request unscoped rather than scoped to a bad
        // project.
        if (contextProject!=null && contextProject.isValid())
            jreq.setProject(contextProject);
        return jreq;
    }

    // ----------------------------------------------------------------------

    /**
     * @see #createInstance(Configuration, PrintWriter)
     */
    private final String systemType;

    /**
     * A null system type is reserved for the ANY singleton; createInstance never passes null here.
     */
    private SystemTypeLabelNameMatcher(String systemType) { this.systemType = systemType; }

    /**
     * @return {@link #TYPE_NAME} unless using the {@link #ANY} singleton
     * 		which has type {@link #TYPE_NAME_ANY}.
     */
    @Override public final String getType() {
        // The type name is how saved configurations tell the ANY singleton apart from a specific
        // matcher.
        if ( systemType == null ) return TYPE_NAME_ANY;
        return TYPE_NAME;
    }

    /**
     * Gets the entry label names corresponding to the {@link #systemType}.
     * In theory this could be different than {@link #getLabelNames(Context_, Project)}. 
     */
    @Override public final Iterable<? extends LabelName> getLabelNameForFormFieldOptions(
    		final Context_ ctx, final Project contextProject) {
    	// The entries are requested lazily, on each iteration.
        return Iterables.transform(new Iterable<Entry>() {
            @Override public final String toString() {
                return "label names for form field options for " + SystemTypeLabelNameMatcher.this;
            }
            @Override
            @Nonnull
            public final Iterator<Entry> iterator() {
                // A new journal request is built on every call to iterator(), so each pass sees
                // current entries.
                return ctx.getJournal().getEntries(
                	        getJournalRequestForSystemTypeMatcherEntries(ctx, contextProject, systemType));
            }
            }, LabelNameUtil.ENTRY2ENTRY_LABEL_NAME::apply);
    }

    /**
     * @see #getLabelNameForFormFieldOptions(Context_, Project)
     */
    @Override public final Iterable<? extends LabelName> getLabelNames(Context_ ctx, Project contextProject) {
    	// Both lookups return the same lazy view, so callers share one definition of the candidate
    	// set.
    	return getLabelNameForFormFieldOptions(ctx, contextProject);
    }

    /**
     * Debugging, not membership testing.
     */
    @Override public final String toString() {
        // For example, system type "faq" gives the entry type name followed by ":faq:*", and ANY
        // gives ":*:*".
        StringBuilder ret = new StringBuilder(LabelType.ENTRY.getName()).append(':');
        if ( systemType == null )
            ret.append('*');
        else
            ret.append(systemType);
        ret.append(":*");
        return ret.toString();
    }

    /**
     * Case-insensitive to match matches(); two ANY-style instances with null types are equal.
     */
    @Override public final boolean equals(Object other) {
        if ( ! (other instanceof SystemTypeLabelNameMatcher) ) return false;
        if (StringUtils.equalsIgnoreCase(systemType, ((SystemTypeLabelNameMatcher) other).systemType) )
            return true;
        return false;
    }

    /**
     * Lowercased so that instances equal under equalsIgnoreCase also hash alike.
     */
    @Override public final int hashCode() {
        return Objects.hash(StringUtils.lowerCase(systemType));
    }

    /**
     * Comparison ignores case; a label with a null system type never matches a specific type.
     */
    @Override protected final boolean matches(LabelName label, Project contextProject) {
    	if ( systemType==null ) {
            // it has any system type at all
            if ( label.getSystemType()!=null )
                return true;
            else
                return false;
    	}
        // with a system type
        if ( systemType.equalsIgnoreCase(label.getSystemType()) )
            return true;
        else
            return false;
        }

    @Override public final void saveInstance ( GetPutProperty store ) {
        SimpleProperties.saveString(store, "type", getType());
        // For ANY this saves a null system type alongside TYPE_NAME_ANY.
        SimpleProperties.saveString(store, PROP_NAME_SYSTEM_TYPE, systemType);
	}

	@Override public final void savePropertiesForField(PutProperty fieldProps) {
        SimpleProperties.saveString(fieldProps, PROP_NAME_SYSTEM_TYPE, systemType);
	}

	@Override public final String getFieldValue(LabelName labelName) {
		return LabelNameUtil.labelName2fqid(labelName);
	}

	@Override public char getFieldValueSeparator() {
		return ',';
	}

	/**
	 * Labels parsed from the value that fail matches() are dropped silently instead of raising an
	 * error.
	 */
	@Override public final List<LabelName> parseLabelNames(Context_ context, String value, Project contextProject) {
		return LabelNameUtil.fqids2labelNames(context, value).filter(l -> matches(l, contextProject)).toList();
	}


	/**
	 * Fixed specificity base for this matcher kind, used by the base class when ranking matchers.
	 */
	@Override protected final int getSpecificityBase() {
		return 80;
	}
	
    @Override public final Set<? extends LabelName_> getSearchTermLabelNames(SearchFilterTerm term, URLspec url) {
        TractionSecurityManager_ security = url.getUserContext().getSecurityManager();

        Set<LabelName_> entryTags = new LinkedHashSet<>();
    	// Each id is checked for read access; one unreadable id empties the whole result, not just
    	// that entry.
    	for (String idSpec : StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(term.getSearchValue())) {
    		if (idSpec.isEmpty())
    			continue;
                // A non-numeric idSpec becomes -1 before the entry id lookup.
                final TractionId_ id = Engine.atoms.getEntryId(NativeTypeConversion.stringToLong(idSpec, -1L));
                if (!security.checkReadQ(id, PermissionsTestModerationMode.PERMISSION))
                    return ImmutableSet.of();
                entryTags.add((LabelName_)id.getLabelName());
    	}
    	return entryTags;
    }
}

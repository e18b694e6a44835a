package tsi.sdk.data;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.AbstractPropertyLoader;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropertyLoader;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.IllegalLabelNameException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.config.ConfigurationUtils;
import tsi.sdk.Context_;

/**
 * Label name matcher for label names matching a pattern or a prefix.
 */
public final class PatternLabelNameMatcher extends AbstractLabelNameMatcher
{
    /** The type name for the pattern matcher: {@value} */
    public static final String TYPE_NAME_PATTERN = "pattern";
    /** The type name for the list-with-prefix matcher: {@value} */
    public static final String TYPE_NAME_LIST_PREFIX = "list_prefix";
    
    /** The type name for the prefix-only matcher: {@value} */
    public static final String TYPE_NAME_PREFIX = "prefix";

    /** The name for the pattern property: {@value} */
    public static final String PROP_NAME_PATTERN = "pattern";
    /** The name for the replace format property: {@value} */
    public static final String PROP_NAME_REPLACE_FORMAT = "replace_format";
    /** The name for the (base) prefix property: {@value} */
    public static final String PROP_NAME_PREFIX = "prefix";
    /** The name for the hierarchical property: {@value} */
    public static final String PROP_NAME_HIERARCHICAL = "hierarchical";
    /** The name for the default suffixes configuration namespace: {@value} */
    public static final String PROP_NAME_DEFAULT_SUFFIXES = "default_suffixes";
    /** The name for the list-with-prefix suffix list options configuration namespace: {@value} */
    public static final String PROP_NAMESPACE_SUFFIX_LIST = "suffix_list";
    
    /** The pattern is "appended" to the prefix (automatically added), so the replacement for a prefix pattern is always the first
     * matching group. */
    private static final String PREFIX_PATTERN_REPLACEMENT_FORMAT = "$1";
    
    /**
     * Escapes the regular expression metacharacters in {@code str}.
     * 
     * @param str the raw string
     * @return the escaped string
     */
    private static final String getEscapedPatternString(String str)
    {
        // Backslash is escaped too, so a prefix holding '\' is matched literally by the saved
        // pattern text as well.
        final StringBuilder ret = new StringBuilder(str.length());
        for (char c : str.toCharArray()) {
            switch (c) {
                case '\\':
                case '$':
                case '(':
                case ')':
                case '*':
                case '+':
                case '.':
                case '?':
                case '[':
                case ']':
                case '^':
                case '{':
                case '|':
                case '}':
                    ret.append('\\');
                    ret.append(c);
                    break;
                default:
                    ret.append(c);
                    break;
            }
        }
        return ret.toString();
    }
    
    /**
     * A compiled pattern together with its display name replacement rules and optional prefix.
     */
    public static final class PatternWrapper
    {
        /**
         * Creates a new prefix-only instance.
         * 
         * @param prefix the prefix (always treated as case-insensitive)
         * @param hierarchical {@code true} to display "Folder" markers as "folders" -- {@code false} to display raw name (with
         * "Folder" markers)
         * @return the new instance (never {@code null})
         * @throws ConfigurationException if the prefix is blank
         */
        public static final PatternWrapper forPrefix(String prefix, boolean hierarchical)
        {
            // The trimmed prefix is what gets stored and matched, so " ab " and "ab" produce the
            // same matcher.
            prefix = StringUtils.trimToEmpty(prefix);
            if (prefix.isEmpty()) {
                throw new ConfigurationException("No prefix was specified for this prefix pattern matcher.");
            }
            // The escaped form is kept only as the saved pattern text; matching uses
            // Pattern.quote, which wraps the prefix in \Q...\E. For prefix "a.b" the saved text is
            // "a\.b(.*)" while pattern.pattern() is "\Qa.b\E(.*)".
            final String patternStr = getEscapedPatternString(prefix) + "(.*)";
            // A prefix pattern always replaces with "$1", so the display name is the part after
            // the prefix: prefix "Team." on "Team.Alpha" gives "Alpha".
            return new PatternWrapper(
                getPattern(Pattern.quote(prefix) + "(.*)"), 
                patternStr,
                PREFIX_PATTERN_REPLACEMENT_FORMAT, 
                new PrefixInfo(prefix), 
                hierarchical);
        }
        
        /**
         * Creates a new instance for a pattern matcher with no prefix.
         * 
         * @param patternSpec the pattern (always treated as case-insensitive)
         * @param replaceFormat the display name replacement format (or {@code null} to automatically use the entire name as the
         * display name)
         * @param hierarchical {@code true} to display "Folder" markers as "folders" -- {@code false} to display raw name (with
         * "Folder" markers)
         * @return the new instance (never {@code null})
         * @throws ConfigurationException if {@code patternSpec} is blank
         */
        public static final PatternWrapper forPattern(String patternSpec, String replaceFormat, boolean hierarchical)
        {
            patternSpec = StringUtils.trimToEmpty(patternSpec);
            if (patternSpec.isEmpty()) {
                throw new ConfigurationException("No pattern was specified for this pattern matcher.");
            }
            
            // A null replaceFormat is allowed here and makes getDisplayName return null, so
            // callers fall back to the raw local name.
            return new PatternWrapper(getPattern(patternSpec), patternSpec, replaceFormat, null, hierarchical);
        }
        
        /**
         * Creates a new instance for a pattern matcher with a prefix.
         * 
         * @param patternSpec the pattern (always treated as case-insensitive) -- used for both matching and generating display
         * names
         * @param prefix the public prefix (shown to the user and used for any generated tags)
         * @param hierarchical {@code true} to display "Folder" markers as "folders" -- {@code false} to display raw name (with
         * "Folder" markers)
         * @return the new instance (never {@code null})
         * @throws ConfigurationException if {@code patternSpec} blank or if {@code prefix} is blank
         */
        public static final PatternWrapper forPatternAndPrefix(String patternSpec, String prefix, boolean hierarchical)
        {
            patternSpec = StringUtils.trimToEmpty(patternSpec);
            if (patternSpec.isEmpty()) {
                throw new ConfigurationException("No pattern was specified for this pattern/prefix pattern matcher.");
            }
            
            // The prefix is not trimmed in this path, unlike forPrefix, so surrounding spaces stay
            // part of the prefix used in generated label names.
            if (StringUtils.isBlank(prefix)) {
                throw new ConfigurationException("No prefix was specified for this pattern/prefix pattern matcher.");
            }
            // The given pattern must itself define group 1, because the replacement is fixed to
            // "$1"; a pattern with no groups makes replaceFirst throw when a display name is
            // built.
            return new PatternWrapper(
                getPattern(patternSpec), 
                patternSpec, 
                PREFIX_PATTERN_REPLACEMENT_FORMAT, 
                new PrefixInfo(prefix), 
                hierarchical);
        }
        
        // the pattern
        private final Pattern pattern;
        // the original pattern string for 'pattern' (may differ from pattern.pattern() for a prefix)
        private final String patternStr;
        // the replacement format for the pattern (may be null / replacement regex format for the Matcher - thus, $1 in a prefix)
        private final String replaceFormat;
        // the prefix information, if any
        private final PrefixInfo prefixInfo;
        // true to replace hierarchical markers in display names
        private final boolean hierarchical;
        
        /**
         * New instance.
         * 
         * @param pattern the pattern
         * @param patternStr the original pattern string for {@code pattern}
         * @param replaceFormat the replacement format
         * @param prefixInfo the prefix information
         * @param hierarchical {@code true} to replace hierarchical markers in display names
         */
        private PatternWrapper(Pattern pattern, String patternStr, String replaceFormat, PrefixInfo prefixInfo, boolean hierarchical)
        {
            this.pattern = pattern;
            this.patternStr = patternStr;
            this.replaceFormat = replaceFormat; 
            this.prefixInfo = prefixInfo;
            this.hierarchical = hierarchical;
        }
        
        @Override
        public final boolean equals(Object other)
        {
            if (other instanceof PatternWrapper) {
                final PatternWrapper otherWrapper = (PatternWrapper)other;
                // replaceFormat is compared case-sensitively while the pattern is not, and
                // prefixInfo and hierarchical are left out, so two wrappers differing only in
                // those count as equal.
                if (!Strings.CI.equals(pattern.pattern(), otherWrapper.pattern.pattern())) {
                    return false;
                }
                
                if (!Objects.equals(replaceFormat, otherWrapper.replaceFormat)) {
                    return false;
                }
                
                return true;
            }
            
            return false;
        }
        
        @Override
        public final int hashCode()
        {
            // Lower-casing the pattern text keeps hashCode in step with the case-insensitive
            // equals.
            return Objects.hash(pattern.pattern().toLowerCase(), replaceFormat);
        }
        
        @Override
        public final String toString()
        {
            final StringBuilder ret = new StringBuilder();
            ret.append("\"");
            ret.append(pattern.pattern());
            ret.append("\"");
            if (prefixInfo != null) {
                ret.append(", prefix: ");
                ret.append(prefixInfo);
            }
            if (replaceFormat != null) {
                ret.append(", display -> ");
                ret.append(replaceFormat);
            }
            if (hierarchical) {
                ret.append(", hierarchical");
            } else {
                ret.append(", non-hierarchical");
            }
            return ret.toString();
        }
        
        /**
         * Saves any properties used to identify the pattern (a pattern matcher requires a specific field to identify the pattern).
         * 
         * @param fieldProps the field identification properties
         */
        public final void savePropertiesForField(PutProperty fieldProps)
        {
            if (prefixInfo != null) {
                prefixInfo.savePropertiesForField(fieldProps);
            }
            
            // The field identity stores the lower-cased pattern text so that field properties do
            // not depend on the case the pattern was written in.
            fieldProps.putProperty(PROP_NAME_PATTERN, patternStr.toLowerCase());
        }
        
        /**
         * Returns whether the local name of {@code labelName} matches the pattern.
         * 
         * @param labelName the label name
         * @return {@code true} if the label name matches
         */
        public final boolean matches(LabelName labelName)
        {
            // matches() needs the whole local name to match, not just a part of it.
            if (pattern.matcher(labelName.getLocalName()).matches()) {
                return true;
            }
            
            return false;
        }
        
        /**
         * Returns the display name according to the pattern found in {@code labelName}.
         * 
         * @param labelName the label name
         * @return the display name, if the {@code replaceFormat} exists, otherwise {@code null}
         */
        public final String getDisplayName(LabelName labelName)
        {
            return getDisplayName(labelName.getLocalName());
        }
        
        /**
         * Returns the display name according to the pattern found in {@code labelName}.
         * 
         * @param labelNameDisplayName the {@link LabelName#getLocalName() localName} from the label name
         * @return the display name, if the {@code replaceFormat} exists, otherwise {@code null}
         */
        public final String getDisplayName(String labelNameDisplayName)
        {
            if (replaceFormat == null) {
                return null;
            }

            // The hierarchical marker replacement runs after the regex replacement, so the pattern
            // sees the raw markers.
            return replaceHierarchical(getAdjustedName(labelNameDisplayName));
        }
        
        /**
         * Returns the name according to the pattern found in {@code labelName}.
         * 
         * @param labelNameDisplayName the {@link LabelName#getLocalName() localName} from the label name
         * @return the name with the first match replaced using the {@code replaceFormat}
         */
        public final String getAdjustedName(final String labelNameDisplayName)
        {
            // With a null replaceFormat, replaceFirst throws; getDisplayName guards against that,
            // but direct callers must not pass through a null format. When the pattern does not
            // match, the input comes back unchanged.
            return pattern.matcher(labelNameDisplayName).replaceFirst(replaceFormat);
        }
        
        /**
         * Saves the pattern (and the prefix) to {@code store}.
         * 
         * @param store the destination store
         */
        public final void saveInstance(GetPutProperty store)
        {
            if (prefixInfo != null) {
                prefixInfo.saveInstance(store);
            }
            
            SimpleProperties.saveString(store, PROP_NAME_PATTERN, pattern.pattern());
            SimpleProperties.saveString(store, PROP_NAME_REPLACE_FORMAT, replaceFormat);
            SimpleProperties.saveBoolean(store, PROP_NAME_HIERARCHICAL, hierarchical);
        }
        
        /**
         * Returns the prefix.
         * 
         * @return the prefix, if configured
         */
        public final String getPrefix()
        {
            if (prefixInfo == null) {
                return null;
            }
            return prefixInfo.getPrefix();
        }
        
        /**
         * Returns a filter that will pass only those label names matching this pattern.
         * 
         * @return the filter
         */
        public final Predicate<LabelName> getFilter()
        {
            return LabelName.createLocalNamePatternFilter(pattern);
        }
        
        /**
         * Returns the display name function.
         * 
         * @return the function used to generate the display name (it returns the local name itself if no display name could be
         * generated)
         */
        public final BiFunction<String, CJournalRequest, String> getDisplayNameProvider()
        { 
            // A null display name falls back to the local name, so the provider never returns null
            // for a non-null name.
            return (labelName, jrequest) -> Objects.toString(getDisplayName(labelName), labelName);
        }
        
        private final String replaceHierarchical(String labelNameDisplayName)
        {
            if (hierarchical) {
                labelNameDisplayName = LabelNameUtil.replaceHierarchicalMarkersForDisplayName(labelNameDisplayName);
            }
            
            return labelNameDisplayName;
        }
    }
    
    /**
     * The interface used to retrieve the label names to display on select list form fields.
     */
    private static interface LabelNameOptionsProvider
    {
        /**
         * Returns the list of label names to display on select list form fields (possibly empty but never {@code null}).
         * 
         * @param context the context
         * @param project the project
         * @param user the user
         * @return the list of label names to display on select list form fields (possibly empty but never {@code null})
         */
        public List<LabelName> getOptions(Context context, Project project, User user);
        
        /**
         * Returns the list of label names that are filed (or the label names to apply for new journals) (possibly empty but
         * never {@code null}).
         * 
         * @param context the context
         * @param project the project
         * @param user the user
         * @return the list of label names that are filed (or the label names to apply for new journals)
         * (possibly empty but never {@code null})
         */
        public List<LabelName> getActual(Context context, Project project, User user);
        
        /**
         * Returns a custom display name for a label name.
         * 
         * @param labelName the label name whose display name is desired
         * @param jrequest the current request
         * @return the display name, if defined, otherwise {@code null}
         */
        public String getCustomDisplayName(LabelName labelName, CJournalRequest jrequest);
        
        /**
         * Saves the list of options to publish.
         * 
         * @param store the destination store
         */
        public void saveInstance(GetPutProperty store);
        
        /**
         * Saves any properties identifying the field.
         * 
         * @param store the destination store
         */
        public default void savePropertiesForField(PutProperty store)
        {
            // no-op
        }
    }
    
    /**
     * Provider that supplies no options and no custom display names.
     */
    private static final LabelNameOptionsProvider EMPTY_DEFAULT_SUFFIX_LIST_PROVIDER = new LabelNameOptionsProvider()
    {
        @Override
        public final void saveInstance(GetPutProperty store)
        {
            // no-op
        }

        @Override
        public final List<LabelName> getOptions(Context context, Project project, User user)
        {
            return ImmutableList.of();
        }
        
        @Override
        public final List<LabelName> getActual(Context context, Project project, User user)
        {
            return ImmutableList.of();
        }
        
        @Override
        public final String toString()
        {
            return "[none]";
        }

        @Override
        public final String getCustomDisplayName(LabelName labelName, CJournalRequest jrequest)
        {
            return null;
        }
    };

    /**
     * A suffix wrapper that supports custom display names.
     */
    private static final class SuffixWithDisplayName
    {
        // the suffix (case-sensitive)
        private final String suffix;        
        // optional - used to support custom display names beyond that offered by the pattern (via replacement)
        private final BiFunction<String, CJournalRequest, String> customDisplayNameProvider;
        
        /**
         * New instance.
         * 
         * @param suffix the suffix
         * @param customDisplayNameProvider the optional display name provider for this suffix
         */
        private SuffixWithDisplayName(String suffix, BiFunction<String, CJournalRequest, String> customDisplayNameProvider)
        {
            this.suffix = suffix;
            this.customDisplayNameProvider = customDisplayNameProvider;
        }
        
        /**
         * Returns a label name with the optional custom display name handler.
         * 
         * @param pattern the non-project-specific (and potentially default) display name handler
         * @return the label name, with the optional custom display name handler (or {@code null} if the label
         * name could not be created)
         */
        public final LabelName getLabelName(PatternWrapper pattern)
        {
            try
            {
                // The label name is built as "+:" followed by the prefix and the suffix; with a
                // null prefix, Java string concatenation puts the text "null" into the name.
                return LabelNameBucket_.getValidNewActiveNoProjectLabelName(
                    "+:" + pattern.getPrefix() + suffix, 
                    getDisplayNameProvider(pattern));
            }
            catch (IllegalLabelNameException e)
            {
                // A name that cannot be created is logged and becomes null; the callers' nonNull
                // filters drop it from option lists.
                Debug.logError(e, "Failed to create a LabelName");
                return null;
            }
        }
        
        /**
         * Returns a label name with the optional custom display name handler.
         * 
         * @param pattern the non-project-specific (and potentially default) display name handler
         * @param project the current project (may be {@code null})
         * @return the label name, with the optional custom display name handler (or {@code null} if the label
         * name could not be created)
         */
        public final LabelName getLabelName(PatternWrapper pattern, Project project)
        {
            // A null project defers to the overload without a project; otherwise the same
            // non-project label name is built.
            if (project == null) {
                return getLabelName(pattern);
            }
            
            try
            {
                return LabelNameBucket_.getValidNewActiveNoProjectLabelName(
                    "+:" + pattern.getPrefix() + suffix, 
                    getDisplayNameProvider(pattern));
            }
            catch (IllegalLabelNameException e)
            {
                Debug.logError(e, "Failed to create a LabelName");
                return null;
            }
        }
        
        /**
         * Returns a custom, just-for-me (the option in the drop-down), display name for {@code labelName}.
         * 
         * @param localName the matching name according to the {@link PatternWrapper}
         * @param jrequest the current request
         * @return the display name for {@code labelName} (may be {@code null})
         */
        public final String getCustomDisplayName(String localName, CJournalRequest jrequest)
        {
            // customDisplayNameProvider is called with no null check, so every
            // SuffixWithDisplayName must be given a provider.
            return customDisplayNameProvider.apply(localName, jrequest);
        }
        
        private final BiFunction<String, CJournalRequest, String> getDisplayNameProvider(final PatternWrapper pattern)
        { 
            return (jramlName, jrequest) -> 
                {
                    String displayName = getCustomDisplayName(jramlName, jrequest);
                    // A blank custom name falls back to the pattern's display name, which is
                    // itself null if the pattern has no replace format.
                    if (StringUtils.isBlank(displayName)) {
                        return pattern.getDisplayName(jramlName);
                    }
                    
                    return displayName;
                };
        }
    }

    /**
     * Impl that supports multiple suffixes - it can calculate names even if a label does not actually exist in the
     * drop-down and its display name may be customized. 
     */
    private static abstract class SuffixLabelNameOptionsProvider implements LabelNameOptionsProvider
    {
        // mandatory, static pattern configuration (supports the prefix)
        protected final PatternWrapper pattern;

        /**
         * New instance.
         * 
         * @param pattern the pattern matcher configuration
         */
        protected SuffixLabelNameOptionsProvider(PatternWrapper pattern)
        {
            this.pattern = pattern;
        }
        
        @Override
        public final List<LabelName> getOptions(Context context, Project project, User user)
        {
            // Options and actual values are built with the same suffix stream and differ only in
            // whether the project is passed on.
            return get(context, project, user, this::getLabelName);
        }
        
        @Override
        public final List<LabelName> getActual(Context context, Project project, User user)
        {
            return get(context, project, user, getLabelName(project));
        }
        
        private final List<LabelName> get(
            Context context, 
            Project project, 
            User user, 
            Function<SuffixWithDisplayName, LabelName> mapper)
        {
            return getSuffixesWithDisplayNames(context, project, user)
                .map(mapper)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        }
        
        /**
         * Returns the list of suffixes and their custom options.
         * 
         * @param context the context
         * @param project the current project
         * @param user the user
         * @return the list of suffixes and their custom options
         */
        protected abstract Stream<SuffixWithDisplayName> getSuffixesWithDisplayNames(
            Context context, 
            Project project, 
            User user);
        
        private final LabelName getLabelName(SuffixWithDisplayName value)
        {
            return value.getLabelName(pattern);
        }
        
        /**
         * Maps {@link SuffixWithDisplayName} to {@link LabelName}.
         * 
         * @param project the current project
         * @return the mapper
         */
        private final Function<SuffixWithDisplayName, LabelName> getLabelName(Project project)
        {
            return value -> value.getLabelName(pattern, project);
        }
    }

    /**
     * Impl for a static list of suffixes.
     * 
     */
    private static final class StaticSuffixListLabelNameOptionsProvider extends SuffixLabelNameOptionsProvider
    {
        // suffix list (case sensitive), maintaining the given order
        private final ImmutableList<String> list;
        // provides a custom display name for a suffix
        private final Function<String, String> suffix2displayName;
        
        /**
         * New instance.
         * 
         * @param pattern the pattern configuration
         * @param orderedSuffixes the ordered list of suffixes
         * @param suffix2displayName the function that maps a suffix to a just-for-me (the mapped option in the drop-down
         * list) display name
         */
        private StaticSuffixListLabelNameOptionsProvider(
            PatternWrapper pattern, 
            Collection<String> orderedSuffixes,
            Function<String, String> suffix2displayName)
        {
            super(pattern);
            this.suffix2displayName = suffix2displayName;
            this.list = ImmutableList.copyOf(orderedSuffixes);
        }
        
        @Override
        public final String toString()
        {
            return pattern + " + {" + StringUtil.join(list, ',') + "}";
        }
        
        @Override
        public final boolean equals(Object other)
        {
            if (other instanceof StaticSuffixListLabelNameOptionsProvider) {
                final StaticSuffixListLabelNameOptionsProvider otherProvider = (StaticSuffixListLabelNameOptionsProvider)other;
                if (!pattern.equals(otherProvider.pattern)) {
                    return false;
                }
                
                // Together with the size check this compares the lists as collections ignoring
                // order, so hashCode uses only the list size.
                if (!list.containsAll(otherProvider.list)) {
                    return false;
                }
                
                return list.size() == otherProvider.list.size();
            }
            
            return false;
        }
        
        @Override
        public final int hashCode()
        {
            return Objects.hash(pattern, list.size());
        }

        @Override
        public void saveInstance(GetPutProperty store)
        {
            // The suffixes are saved under the store's unnamed property, matching where
            // getDefaultsProviderFromSuffixes reads them with hasProperty(null).
            SimpleProperties.saveList(store, null, list, 1);
        }

        @Override
        protected final Stream<SuffixWithDisplayName> getSuffixesWithDisplayNames(
            Context context, 
            Project project, 
            User user)
        {
            return list.stream().map(this::createSuffixWithDisplayName);
        }
        
        private final SuffixWithDisplayName createSuffixWithDisplayName(String suffix)
        {
            // The display name depends only on the suffix; the local name and request given to the
            // provider are ignored.
            return new SuffixWithDisplayName(suffix, (jramlName, jrequest) -> suffix2displayName.apply(suffix));
        }

        @Override
        public final String getCustomDisplayName(LabelName labelName, CJournalRequest jrequest)
        {
            // The suffix is recovered by applying the replacement to the local name; with prefix
            // "Team." and local name "Team.Alpha" the lookup key is "Alpha". If the pattern does
            // not match, the whole local name is the key.
            return suffix2displayName.apply(pattern.getAdjustedName(labelName.getLocalName()));
        }
    }

    /**
     * Private return type for the suffix property loader.
     * 
     */
    private static final class SuffixWithDisplayNameCollection
    {
        // the suffix-to-label-name map
        private final ImmutableMap<String, SuffixWithDisplayName> suffix2display;

        /**
         * New instance.
         * 
         * @param suffix2display the suffix-to-label-name map to wrap
         */
        private SuffixWithDisplayNameCollection(ImmutableMap<String, SuffixWithDisplayName> suffix2display)
        {
            this.suffix2display = suffix2display;
        }
    }

    /**
     * Property loader for suffixes with display names.
     * 
     */
    private static final PropertyLoader<SuffixWithDisplayNameCollection> LOADER = 
        new AbstractPropertyLoader<SuffixWithDisplayNameCollection>(SuffixWithDisplayNameCollection.class)
        {
            @Override
            public final SuffixWithDisplayNameCollection apply(final String name, final String value)
            {
                final ImmutableMap.Builder<String, SuffixWithDisplayName> suffix2display = ImmutableMap.builder();
                getRawMap(value).entrySet()
                    .stream()
                    .map(this::createSuffixWithDisplayName)
                    .forEach(v -> suffix2display.put(v.suffix, v));

                return new SuffixWithDisplayNameCollection(suffix2display.build());
            }

            private final Map<String, String> getRawMap(final String value)
            {
                Map<String, String> rawMap = new LinkedHashMap<>();
                // The spec is split into a set first, so a repeated entry is dropped before being
                // turned into map entries.
                NativeTypeConversion.list2map(getSetFromSpec(value), rawMap);

                return rawMap;
            }

            private final SuffixWithDisplayName createSuffixWithDisplayName(final Map.Entry<String, String> entry)
            {
                final String suffix = entry.getKey();
                final String displayName = entry.getValue();
                return new SuffixWithDisplayName(suffix, (jramlName, jrequest) -> displayName);
            }
        };

    /**
     * Impl for list of options from a setting property.
     * 
     */
    private static final class DynamicSettingValueListLabelNameOptionsProvider extends SuffixLabelNameOptionsProvider
    {
        // the store type
        private final String storeType;
        // the name of the property whose value is the list of values for the drop-down list form field
        private final String propName;
        
        /**
         * New instance.
         * 
         * @param pattern the configured pattern matcher
         * @param storeType the store type to get
         * @param propName the property name
         */
        public DynamicSettingValueListLabelNameOptionsProvider(
            PatternWrapper pattern, 
            String storeType, 
            String propName)
        {
            super(pattern);
            this.storeType = storeType;
            this.propName = propName;
        }
        
        @Override
        public final String toString()
        {
            return pattern + " + {from list " + storeType + ':' + propName + "}";
        }
        
        @Override
        public final boolean equals(Object other)
        {
            if (other instanceof DynamicSettingValueListLabelNameOptionsProvider) {
                final DynamicSettingValueListLabelNameOptionsProvider otherProvider = 
                    (DynamicSettingValueListLabelNameOptionsProvider)other;
                
                if (!pattern.equals(otherProvider.pattern)) {
                    return false;
                }
                
                if (!storeType.equals(otherProvider.storeType)) {
                    return false;
                }
                
                return propName.equals(otherProvider.propName);
            }

            return false;
        }
        
        @Override
        public final int hashCode()
        {
            return Objects.hash(pattern, storeType, propName);
        }

        @Override
        public final void saveInstance(GetPutProperty store)
        {
            store.putProperty("store_type", storeType);
            store.putProperty("property_name", propName);
        }

        @Override
        protected final Stream<SuffixWithDisplayName> getSuffixesWithDisplayNames(
            Context context,
            Project project,
            User user)
        {
            return getSuffixesWithDisplayNames(project, user).suffix2display.values().stream();
        }
        
        private final SuffixWithDisplayNameCollection getSuffixesWithDisplayNames(Project project, User user)
        {
            // The settings value is read again on every call; nothing is cached between option
            // lists and display names.
            return getStore(project, user).getProperty(propName, LOADER, true);
        }
        
        private final GetProperty getStore(Project project, User user) 
        {
            return ConfigurationUtils.getRequestedObjectProperties(
                storeType, 
                Suppliers.ofInstance(project),
                Suppliers.ofInstance(user));
        }

        @Override
        public final String getCustomDisplayName(LabelName labelName, CJournalRequest jrequest)
        {
            final String localName = labelName.getLocalName();
            // resolve the suffix from the local name using the pattern
            final String suffix = pattern.getAdjustedName(localName);
            
            // need the user, but the project comes from the label name
            final SuffixWithDisplayNameCollection collection = 
                getSuffixesWithDisplayNames(labelName.getProject(), jrequest.getUser());
            
            // The lookup is case-sensitive on the suffix, though the pattern itself matches
            // without regard to case.
            final SuffixWithDisplayName value = collection.suffix2display.get(suffix);
            if (value == null) {
                return null;
            }

            return value.getCustomDisplayName(localName, jrequest);
        }
    }
    
    /**
     * Simple holder for prefix information.
     * 
     */
    private static final class PrefixInfo
    {
        // the prefix (compared case-insensitively, however its case is preserved)
        private final String prefix;
        
        /**
         * New instance.
         * 
         * @param prefix the prefix
         */
        private PrefixInfo(String prefix)
        {
            this.prefix = prefix;
        }
        
        @Override
        public final boolean equals(Object other)
        {
            if (other instanceof PrefixInfo) {
                final PrefixInfo otherPrefixInfo = (PrefixInfo)other;
                return Strings.CI.equals(prefix, otherPrefixInfo.prefix);
            } 
            
            return false;
        }
        
        @Override
        public final int hashCode()
        {
            // hashCode hashes the prefix with its case while equals ignores case, so "AB" and "ab"
            // are equal but may hash differently.
            return Objects.hash(prefix);
        }

        @Override
        public final String toString()
        {
            return prefix + "*";
        }

        /**
         * Saves the prefix identification properties as the minimum properties for a field.
         * 
         * @param fieldProps the field identification properties
         */
        public final void savePropertiesForField(PutProperty fieldProps)
        {
            SimpleProperties.saveString(fieldProps, PROP_NAME_PREFIX, prefix);
        }
        
        /**
         * Saves the prefix to {@code store} (always saved as "prefix"...).
         * 
         * @param store the destination store
         */
        public final void saveInstance(GetPutProperty store)
        {
            SimpleProperties.saveString(store, PROP_NAME_PREFIX, prefix);
        }
        
        /**
         * Returns the prefix.
         * 
         * @return the prefix
         */
        public final String getPrefix()
        {
            return prefix;
        }
    }

    /**
     * Returns a pattern label name matcher for label names beginning with a given prefix.
     * 
     * @param config the required configuration
     * @return the pattern label name matcher
     * @throws ConfigurationException if the configuration is invalid
     */
    public static final PatternLabelNameMatcher forPrefix(final Configuration config)
    {
        final PatternWrapper pattern = getPatternWrapperForPrefix(config);
        // getPatternWrapperForPrefix throws rather than returning null in the code shown, so this
        // check only protects against a null.
        if (pattern == null) {
            return null;
        }
        
        // Default suffixes are optional for the plain prefix matcher; the empty provider is used
        // when none are configured.
        final LabelNameOptionsProvider defaultsFromSuffixes = getDefaultsProviderFromSuffixes(config, pattern);
        if (defaultsFromSuffixes == null) {
            return null;
        }
        
        final Supplier<? extends Project> projectProvider = LabelNameBucket_.getStaticProjectProvider(config);
        
        return new PatternLabelNameMatcher(
            new FilteredTopicLabelGroupLabelNameOptionsProvider(pattern), 
            pattern, 
            projectProvider, 
            defaultsFromSuffixes);
    }
    
    /**
     * Returns a list/prefix pattern matcher for label names beginning with a given prefix -- the suffixes themselves must be
     * supplied, either as a static value or a value that can be retrieved from a settings value.
     * 
     * @param config the required configuration (a value must be supplied for the {@code prefix} property, an optional value
     * may be supplied for the {@code hierarchical} property and the corresponding suffix option namespace will either contain
     * a list of values or identify the store type and name of the settings value to be loaded)
     * @return the pattern label name matcher
     * @throws ConfigurationException if the configuration is invalid
     */
    public static final PatternLabelNameMatcher forPrefixWithListOptions(final Configuration config)
    {        
        final PatternWrapper pattern = getPatternWrapperForPrefix(config);
        if (pattern == null) {
            return null;
        }
        
        final LabelNameOptionsProvider options = getOptionsProviderFromSuffixes(config, pattern);
        if (options == null) {
            return null;
        }
        
        final Supplier<? extends Project> projectProvider = LabelNameBucket_.getStaticProjectProvider(config);
        
        return new PatternLabelNameMatcher(
            options,
            pattern,
            projectProvider,
            EMPTY_DEFAULT_SUFFIX_LIST_PROVIDER);
    }
    
    /**
     * Returns the pattern for a prefix.
     * 
     * @param config the configuration
     * @return the pattern for the configured prefix (and optional pattern)
     */
    private static final PatternWrapper getPatternWrapperForPrefix(final Configuration config)
    {
        final String prefix = ConfiguredElement.getRequiredNonBlankProperty(config, PROP_NAME_PREFIX);
        final String patternSpec = SimpleProperties.loadString(config, PROP_NAME_PATTERN);
        if (StringUtils.isBlank(patternSpec)) {
            return PatternWrapper.forPrefix(prefix, SimpleProperties.loadBoolean(config, PROP_NAME_HIERARCHICAL));
        } else {
            return PatternWrapper.forPatternAndPrefix(patternSpec, prefix,
                SimpleProperties.loadBoolean(config, PROP_NAME_HIERARCHICAL));
        }
    }

    /**
     * Returns the default suffixes provider (using the suffixes and settings from the default suffixes configuration namespace).
     * 
     * @param config the simple or settings configuration
     * @param pattern the pattern (required to determine how to display name)
     * @return the default suffixes provider (may be the empty, no-op option)
     * @throws ConfigurationException if the store type is not valid
     */
    private static final LabelNameOptionsProvider getDefaultsProviderFromSuffixes(
        final Configuration config, 
        final PatternWrapper pattern)
    {
        final Configuration defaultSuffixesConfig = config.getNamespace(PROP_NAME_DEFAULT_SUFFIXES);
        // A value directly under the default_suffixes namespace wins over any store_type setting.
        if (defaultSuffixesConfig.hasProperty(null)) {
            return new StaticSuffixListLabelNameOptionsProvider(
                pattern, 
                SimpleProperties.loadList(defaultSuffixesConfig, null), 
                getSuffixOptionDisplayNameProvider(defaultSuffixesConfig));
        }
        
        // store_type and property_name are read from the default_suffixes namespace.
        final String storeType = SimpleProperties.loadString(defaultSuffixesConfig, "store_type");
        if (storeType != null) {
            if (!ConfigurationUtils.isValidObjectPropertiesStoreType(storeType)) {
                throw new ConfigurationException(
                    "Unable to determine a valid a property store for the store type '" 
                        + storeType
                        + "' named in the '"
                        + defaultSuffixesConfig.fullyQualify("store_type")
                        + "' property.");
            }
            
            return new DynamicSettingValueListLabelNameOptionsProvider(
                pattern, 
                storeType, 
                ConfiguredElement.getRequiredNonBlankProperty(defaultSuffixesConfig, "property_name"));
        }
        
        return EMPTY_DEFAULT_SUFFIX_LIST_PROVIDER;
    }

    /**
     * Returns a function that maps a suffix (the option value) to a (custom, not necessarily journal-specific) display name.
     * 
     * @param suffixListConfig the configuration
     * @return the function that returns a custom display name for an option (may return {@code null} -- will always return
     * {@code null} for unmapped values)
     */
    private static final Function<String, String> getSuffixOptionDisplayNameProvider(final Configuration suffixListConfig)
    {
        Configuration suffixListOptionConfig = suffixListConfig.getNamespace("option");
        // The lookup key is option.<suffix>.display_name within the given namespace; an unmapped
        // suffix gives null.
        return (suffix) -> 
            suffixListOptionConfig.getProperty(
                SimplePropertyNameMapper.ns(suffix, "display_name"));
    }
    
    /**
     * Returns a set from {@code listStr}.
     * 
     * @param listStr the list string
     * @return the set of options
     */
    private static final Set<String> getSetFromSpec(String listStr)
    {
        listStr = StringUtils.trimToEmpty(listStr);
        if (listStr.isEmpty()) {
            return ImmutableSet.of();
        }
        
        final Set<String> asSet = new LinkedHashSet<>();
        // Input holding line breaks is split per line, so each non-empty trimmed line is one
        // entry; single-line input goes through the usual list conversion instead.
        if (StringUtils.containsAny(listStr, '\n', '\r')) {
            StringUtil.getTrimmedNonEmptyLines(listStr).forEach(asSet::add);
        } else {
            NativeTypeConversion.string2list(listStr, asSet, true);
        }
        
        return asSet;
    }

    /**
     * Returns the suffix options provider from a static list of suffixes -- resolves suffixes and display names.
     * 
     * @param suffixListConfig the configuration containing a suffix list
     * @param pattern the configured pattern
     * @return the label name (suffix) provider
     * @throws ConfigurationException if no suffixes could be loaded
     */
    private static final LabelNameOptionsProvider getOptionsProviderFromStaticSuffixList(
        final Configuration suffixListConfig, 
        final PatternWrapper pattern)
    {
        final Set<String> rawSuffixes = getSetFromSpec(SimpleProperties.loadString(suffixListConfig, null));
        // An empty static list is a configuration error here, unlike the default suffixes, where
        // nothing configured simply means no defaults.
        if (rawSuffixes.isEmpty()) {
            throw new ConfigurationException(
                "No suffixes for label name bucket prefixed list options could be loaded from the "
                    + suffixListConfig.fullyQualify(null)
                    + " property.");
        }
        
        return new StaticSuffixListLabelNameOptionsProvider(
            pattern, 
            rawSuffixes, 
            getSuffixOptionDisplayNameProvider(suffixListConfig));
    }
    
    /**
     * Returns the suffix options provider -- either from a static list of suffixes or from a setting value.
     * 
     * @param config the configuration containing the suffix list namespace
     * @param pattern the configured pattern
     * @return the label name (suffix) provider 
     * @throws ConfigurationException if neither a suffix list nor a store type is configured
     */
    private static final LabelNameOptionsProvider getOptionsProviderFromSuffixes(
        final Configuration config, 
        final PatternWrapper pattern)
    {
        final Configuration listConfig = config.getNamespace(PROP_NAMESPACE_SUFFIX_LIST);
        // A static suffix list takes priority over a store type when both are configured.
        if (listConfig.hasProperty(null)) {
            return getOptionsProviderFromStaticSuffixList(listConfig, pattern);
        } else if (listConfig.hasProperty("store_type")) {
            return getOptionsProviderFromDynamicSettingProperty(listConfig, pattern);
        } else {
            throw new ConfigurationException(
                "Missing required properties for "
                    + listConfig.fullyQualify(null)
                    + " or "
                    + listConfig.fullyQualify("store_type")
                    + " and "
                    + listConfig.fullyQualify("property_name")
                    + " to supply the list of options for this list/prefix matcher.");
        }
    }

    /**
     * Returns the options from a dynamic settings property.
     * 
     * @param listConfig the configuration
     * @param pattern the pattern used to create {@link LabelName}s (first portion of the prefix)
     * @return the label name (suffix) provider
     */
    private static final LabelNameOptionsProvider getOptionsProviderFromDynamicSettingProperty(
        final Configuration listConfig, 
        final PatternWrapper pattern)
    {
        final String storeType = SimpleProperties.loadString(listConfig, "store_type");
        
        // store_type is known to be present from the hasProperty check, but its value is still
        // validated before use.
        if (!ConfigurationUtils.isValidObjectPropertiesStoreType(storeType)) {
            throw new ConfigurationException(
                "Unable to determine a valid a property store for the store type '" 
                    + storeType
                    + "' named in the '"
                    + listConfig.fullyQualify("store_type")
                    + "' property.");
        }
        
        return new DynamicSettingValueListLabelNameOptionsProvider(
            pattern, 
            storeType, 
            ConfiguredElement.getRequiredNonBlankProperty(listConfig, "property_name"));
    }
    
    /**
     * Returns the pattern for use in the prefix.
     * 
     * @param patternSpec the pattern specification (always case-insensitive)
     * @return the generated pattern
     */
    private static final Pattern getPattern(final String patternSpec)
    {
        // Every pattern built here is compiled case-insensitive, so "Ab.*" and "ab.*" match the
        // same local names; equals and hashCode of PatternWrapper compare the pattern text
        // ignoring case to stay consistent with that.
        return Pattern.compile(patternSpec, Pattern.CASE_INSENSITIVE);
    }
    
    /**
     * Returns a pattern label name matcher for label names matching the configured pattern.
     *
     * @param config the required configuration
     * @return the matcher
     * @throws ConfigurationException if the pattern is blank
     */
    public static final PatternLabelNameMatcher forPattern(final Configuration config)
    {
        final String patternSpec = SimpleProperties.loadString(config, PROP_NAME_PATTERN);
        final String replaceFormat = SimpleProperties.loadString(config, PROP_NAME_REPLACE_FORMAT);
        final Supplier<? extends Project> projectProvider = LabelNameBucket_.getStaticProjectProvider(config);
        // The project provider is read before the pattern is checked, so configuration errors from
        // either source can arise here.
        final PatternWrapper pattern = 
            PatternWrapper.forPattern(patternSpec, replaceFormat,
                SimpleProperties.loadBoolean(config, PROP_NAME_HIERARCHICAL));
        
        return new PatternLabelNameMatcher(
            new FilteredTopicLabelGroupLabelNameOptionsProvider(pattern), 
            pattern, 
            projectProvider, 
            EMPTY_DEFAULT_SUFFIX_LIST_PROVIDER);
    }
    
    /**
     * Returns the active label names of the project's topic label group.
     * 
     * @param context the context
     * @param project the current project
     * @return the label name stream (empty if there is no project)
     */
    private static final Stream<LabelName> getTopicLabelGroupLabelNames(Context context, Project project)
    {
        if (project == null) {
            return Stream.empty();
        }
        
        // The active labels are streamed lazily in order; with a null project no labels are
        // offered at all.
        return StreamSupport.stream(
            Spliterators.spliteratorUnknownSize(project.getTopicLabelGroup(context).getLabels().getActive(), 0),
            false);
    }
    
    /**
     * Returns a function that converts the label name to the non-project-specific label name.
     * 
     * @param project the current project
     * @param pattern the pattern (used to display name the label names)
     * @return the mapping function
     */
    private static final Function<LabelName, LabelName> toNoProjectLabelName(Project project, PatternWrapper pattern)
    {
        return (LabelName labelName) -> 
            {
                try
                {
                    // Each matching project label is rebuilt as a non-project label in its rapid
                    // selector form for the project, and takes its display name from the pattern.
                    return LabelNameBucket_.getValidNewActiveNoProjectLabelName(
                        labelName.getRapidSelectorFormat(project), 
                        pattern.getDisplayNameProvider());
                }
                catch (IllegalLabelNameException e)
                {
                    Debug.logError(e, "Failed to create a LabelName");
                    return null;
                }
            };
    }

    /**
     * The option provider for pattern label names.
     *  
     */
    private static final class FilteredTopicLabelGroupLabelNameOptionsProvider implements LabelNameOptionsProvider
    {
        // the pattern
        private final PatternWrapper pattern;
        
        /**
         * New instance.
         * 
         * @param pattern the non-project-specific (and potentially default) display name handler
         */
        private FilteredTopicLabelGroupLabelNameOptionsProvider(PatternWrapper pattern)
        {
            this.pattern = pattern;
        }

        @Override
        public final List<LabelName> getOptions(Context context, Project project, User user)
        {
            return get(context, project, user, toNoProjectLabelName(project, pattern));
        }

        @Override
        public final List<LabelName> getActual(Context context, Project project, User user)
        {
            // Actual values keep the project label names as they are; only the options are turned
            // into non-project names.
            return get(context, project, user, Function.identity());
        }

        private final List<LabelName> get(
            Context context, 
            Project project, 
            User user, 
            Function<LabelName, LabelName> mapper)
        {
            return getTopicLabelGroupLabelNames(context, project)
                .filter(pattern.getFilter())
                .map(mapper)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        }
        
        @Override
        public final void saveInstance(GetPutProperty store)
        {
            // no instance properties
        }
        
        @Override
        public final String getCustomDisplayName(LabelName labelName, CJournalRequest jrequest)
        {
            // use normal display name;
            return null;
        }
    }
    
    /**
     * Returns a configuration properties for a prefix-matched pattern instance.
     * 
     * @param prefix the prefix
     * @param projectName the optional project name
     * @return a new map with only the required and (optional) project entries or {@code null} if the prefix is blank
     */
    public static final Map<String, String> getConfigurationPropertiesForPrefix(final String prefix, final String projectName)
    {
        if (StringUtils.isBlank(prefix)) {
            // A blank prefix is logged and yields null rather than an exception, so callers must
            // handle null.
            Debug.logWarning(Debug.forms, new IllegalArgumentException("prefix"), "null/empty prefix");
            return null;
        }
        
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("type", PatternLabelNameMatcher.TYPE_NAME_PREFIX);
        builder.put(PatternLabelNameMatcher.PROP_NAME_PREFIX, prefix);
        if (projectName != null) {
            builder.put("project", projectName);
        }
        return builder.build();
    }
    
    /**
     * Returns a configuration properties for a prefix-matched list matcher.
     * 
     * @param labelNames the list of suffixes
     * @param prefix the prefix
     * @return a new map with the type, prefix and suffix list entries or {@code null} if the prefix is blank
     */
    public static final Map<String, String> getConfigurationPropertiesForListPrefix(final List<String> labelNames, final String prefix)
    {
        if (StringUtils.isBlank(prefix)) {
            Debug.logWarning(Debug.forms, new IllegalArgumentException("prefix"), "null/empty prefix");
            return null;
        }
        
        final Map<String, String> map = new HashMap<>();
        map.put("type", PatternLabelNameMatcher.TYPE_NAME_LIST_PREFIX);
        map.put(PatternLabelNameMatcher.PROP_NAME_PREFIX, prefix);
        
        // The suffixes are written as a single property inside the suffix_list namespace, the form
        // that getOptionsProviderFromStaticSuffixList reads back through getSetFromSpec.
        SimpleProperties.saveListSingleProperty(
            SimpleProperties.asPutProperty(map),
            PatternLabelNameMatcher.PROP_NAMESPACE_SUFFIX_LIST, 
            labelNames, 
            true,
            false);
        return map;
    }

    /**
     * Returns the merged list of label names, placing the defaults first IF the defaults list is not empty.
     * @param defaults the defaults (may be empty)
     * @param options the options (may be empty)
     * @return the merged list (or the options list if the defaults is empty, or the defaults if the options is empty)
     */
    private static final Iterable<? extends LabelName> getMergedLabelNameOptions(final List<? extends LabelName> defaults, final List<? extends LabelName> options)
    {
        // When one list is empty the other is returned as it is, with no duplicates removed inside
        // it.
        if (defaults.isEmpty()) {
            return options;
        } else if (options.isEmpty()) {
            return defaults;
        }
        
        final List<LabelName> ret = new ArrayList<>();
        final Set<String> shortNames = new HashSet<>();
        // Defaults come first and take precedence: an option whose short name matches a default
        // ignoring case is dropped. With default "alpha" and options "Alpha" and "beta", the
        // result is alpha, beta.
        for (LabelName labelName : defaults) {
            ret.add(labelName);
            shortNames.add(labelName.getShortName().toLowerCase());
        }
        
        for (LabelName labelName : options) {
            String shortName = labelName.getShortName().toLowerCase();
            if (!shortNames.contains(shortName)) {
                ret.add(labelName);
            }
        }
        
        return ret;
    }
    
    // the options provider (excluding the defaults)
    private final LabelNameOptionsProvider optionsProvider;
    // the pattern configuration
    private final PatternWrapper pattern;
    // the project provider
    private final Supplier<? extends Project> projectProvider;
    // the defaults provider
    private final LabelNameOptionsProvider defaultsProvider;

    /**
     * New instance.
     * 
     * @param optionsProvider the options provider
     * @param pattern the pattern configuration
     * @param projectProvider the (static) project provider
     * @param defaultsProvider the defaults options provider (or {@link #EMPTY_DEFAULT_SUFFIX_LIST_PROVIDER the no-op}
     * implementation)
     */
    private PatternLabelNameMatcher(
        LabelNameOptionsProvider optionsProvider, 
        PatternWrapper pattern, 
        Supplier<? extends Project> projectProvider,
        LabelNameOptionsProvider defaultsProvider)
    {
        this.optionsProvider = optionsProvider;
        this.pattern = pattern;
        this.projectProvider = projectProvider;
        this.defaultsProvider = defaultsProvider;
    }

    @Override
    public final String getType()
    {
        return TYPE_NAME_PATTERN;
    }

    @Override
    public final Iterable<? extends LabelName> getLabelNameForFormFieldOptions(Context_ ctx, Project project)
    {
        // A project fixed in the configuration overrides the project passed by the caller.
        project = getProjectScoping(project);
        return getMergedLabelNameOptions(
            defaultsProvider.getOptions(ctx, project, null),
            optionsProvider.getOptions(ctx, project, null));
    }

    @Override
    public final Iterable<? extends LabelName> getLabelNames(Context_ ctx, Project project)
    {
        project = getProjectScoping(project);
        return getMergedLabelNameOptions(
            defaultsProvider.getActual(ctx, project, null),
            optionsProvider.getActual(ctx, project, null));
    }
    
    private final Project getProjectScoping(Project currentProject)
    {
        final Project fromProvider = getProject();
        if (fromProvider == null) {
            return currentProject;
        }
        
        return fromProvider;
    }

    private final Project getProject()
    {
        return getProject(projectProvider);
    }
    
    private final String getProjectName()
    {
        return getProjectName(projectProvider);
    }

    @Override
    public final String toString()
    {
        final StringBuilder ret = new StringBuilder();
        final String projectName = getProjectName();
        if (projectName != null) {
            ret.append("::");
            ret.append(projectName);
            ret.append(' ');
        }
        ret.append(pattern);
        
        return ret.toString();
    }
    
    @Override
    public final boolean equals(Object other)
    {
        if (other instanceof PatternLabelNameMatcher) {
            final PatternLabelNameMatcher otherMatcher = (PatternLabelNameMatcher)other;
            
            if (!pattern.equals(otherMatcher.pattern)) {
                return false;
            }
            
            return Objects.equals(getProject(), otherMatcher.getProject());
        }
        
        return false;
    }
    
    @Override
    public final int hashCode()
    {
        return Objects.hash(pattern, getProject());
    }

    @Override
    public final String getDisplayName(LabelName labelName, CJournalRequest jrequest)
    {
        // Label names outside the matcher's project fall back to the base class display name.
        if (matchesProject(labelName)) {
            return getCustomDisplayName(labelName, jrequest);
        }
        
        return super.getDisplayName(labelName, jrequest);
    }
    
    @Override
    public final String getLocalDisplayName(LabelName labelName, CJournalRequest jrequest)
    {
        if (matchesProject(labelName)) {
            return getCustomDisplayName(labelName, jrequest);
        }
        
        return super.getLocalDisplayName(labelName, jrequest);
    }
    
    @Override
    public final void saveInstance(GetPutProperty store)
    {
        // The type is always saved as "pattern", even for instances built from a prefix or
        // list-prefix configuration.
        SimpleProperties.saveString(store, "type", TYPE_NAME_PATTERN);
        SimpleProperties.saveString(store, "project", getProjectName());

        // Only the defaults provider is saved; the options provider, including a suffix_list, is
        // not written out here.
        defaultsProvider.saveInstance(store.getNamespace(PROP_NAME_DEFAULT_SUFFIXES));
        pattern.saveInstance(store);
    }
    
    @Override
    public final void savePropertiesForField(PutProperty fieldProps)
    {
        pattern.savePropertiesForField(fieldProps);
        String projName = getProjectName();
        if (projName != null) {
            SimpleProperties.saveString(fieldProps, "project", projName);
        }
        
        defaultsProvider.savePropertiesForField(fieldProps.getNamespace(PROP_NAME_DEFAULT_SUFFIXES));
    }
    
    @Override
    public final String getPrefix()
    {
        return pattern.getPrefix();
    }
    
    @Override
    protected final boolean matches(LabelName labelName, Project project)
    {
        // The project is checked before the pattern; the project argument is not used, only the
        // configured project.
        if (!matchesProject(labelName)) {
            return false;
        }
        
        return matchesPattern(labelName);
    }

    @Override
    protected final int getSpecificityBase()
    {
        // Base specificity 60, plus 5 with a prefix and 15 with a fixed project, so a prefix
        // matcher bound to a project scores 80.
        return 60;
    }
    
    @Override
    protected final int getSpecificityBonus()
    {
        int bonus = 0;
        if (this.getPrefix() != null) {
            bonus += 5;
        }
        if (this.getProject() != null) {
            bonus += 15;
        }
        return bonus;
    }
    
    /**
     * Returns a custom display name for a label name.
     * 
     * @param labelName the label name
     * @param jrequest the current request
     * @return the display name
     */
    private final String getCustomDisplayName(LabelName labelName, CJournalRequest jrequest)
    {
        // options first, then defaults, then the pattern's own display name
        String customDisplayName = optionsProvider.getCustomDisplayName(labelName, jrequest);
        // Blank and null custom names are both treated as missing, so an empty configured display
        // name falls through to the defaults and then to the pattern.
        if (StringUtils.isBlank(customDisplayName)) {
            customDisplayName = defaultsProvider.getCustomDisplayName(labelName, jrequest);
        }
        if (StringUtils.isBlank(customDisplayName)) {
            // This can return null when the pattern has no replace format.
            return pattern.getDisplayName(labelName.getLocalName());
        }
        
        return customDisplayName;
    }
    
    private final boolean matchesProject(LabelName labelName)
    {
        final Project project = getProject();
        // With no configured project every label name passes the project check.
        if (project == null) {
            return true;
        }
        
        return project.equals(labelName.getProject());
    }
    
    private final boolean matchesPattern(LabelName labelName)
    {
        return pattern.matches(labelName);
    }
}

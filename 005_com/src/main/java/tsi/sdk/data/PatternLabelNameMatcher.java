/*
 * Matches label names by a case-insensitive regular expression over their local name, optionally
 * tied to one configured project, and supplies option lists and display names for them. Factory
 * methods read a Configuration and build a PatternWrapper, which holds the compiled pattern,
 * replace format, optional prefix and hierarchical flag. They pair it with two
 * LabelNameOptionsProvider instances, one for the main options and one for default suffixes.
 * Options come either from the active labels of a project's topic label group that the pattern
 * filters, or from suffix lists, each suffix appended to the prefix to form a new label name.
 * Those suffix lists are either static in the configuration or read on each call from a property
 * store. Display names are resolved by asking the options provider, then the defaults provider,
 * then the pattern's replace format, and a configured project overrides the caller's project
 * scope.
 */
package tsi.sdk.data;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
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

import java.io.PrintWriter;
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

import tsi.config.ConfigurationUtils;
import tsi.sdk.Context_;

public final class PatternLabelNameMatcher extends AbstractLabelNameMatcher
{
    /**
     * Type name returned by getType and saved under "type" by saveInstance for every matcher built
     * here, including the prefix-based ones.
     */
    public static final String TYPE_NAME_PATTERN = "pattern";

    /**
     * Type value written by getConfigurationPropertiesForListPrefix, next to the prefix and a
     * suffix_list property.
     */
    public static final String TYPE_NAME_LIST_PREFIX = "list_prefix";

    /**
     * Type value written by getConfigurationPropertiesForPrefix, next to the prefix and an
     * optional project.
     */
    public static final String TYPE_NAME_PREFIX = "prefix";

    public static final String PROP_NAME_PATTERN = "pattern";

    /**
     * Configuration key for the replacement string that Matcher.replaceFirst applies to derive a
     * display name; only forPattern reads it from configuration.
     */
    public static final String PROP_NAME_REPLACE_FORMAT = "replace_format";

    public static final String PROP_NAME_PREFIX = "prefix";

    /**
     * Configuration key for the flag that makes display names pass through
     * LabelNameUtil.replaceHierarchicalMarkersForDisplayName.
     */
    public static final String PROP_NAME_HIERARCHICAL = "hierarchical";

    /**
     * Configuration namespace holding either an unnamed suffix list or store_type and
     * property_name for the defaults provider.
     */
    public static final String PROP_NAME_DEFAULT_SUFFIXES = "default_suffixes";

    /**
     * Configuration namespace read by forPrefixWithListOptions for its options; it has the same
     * two shapes as default_suffixes.
     */
    public static final String PROP_NAMESPACE_SUFFIX_LIST = "suffix_list";

    /**
     * Replaces the whole match with capture group 1. For a prefix pattern that group is everything
     * after the prefix, so "team_red" under prefix "team_" becomes "red".
     */
    private static final String PREFIX_PATTERN_REPLACEMENT_FORMAT = "$1";

    /**
     * Puts a backslash before each regex metacharacter so the result matches the text literally.
     * Backslash itself is escaped too.
     */
    private static final String getEscapedPatternString(String text)
    {
        var ret = new StringBuilder(text.length());
        for (var c : text.toCharArray())
        {
            // Each listed metacharacter gets a leading backslash, so "a.b" becomes "a\.b"; any
            // other character, including a hyphen, is copied unchanged.
            switch (c)
            {
                case '\\':
                case '+':
                case '*':
                case '[':
                case ']':
                case '(':
                case ')':
                case '|':
                case '.':
                case '?':
                case '^':
                case '{':
                case '}':
                case '$':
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
     * Bundles the compiled pattern with how matched local names become display names and how the
     * setup is saved. Instances come only from the three static factories, and each factory prints
     * to errors and returns null on a blank pattern or prefix.
     */
    public static final class PatternWrapper
    {
        /**
         * Compiled with CASE_INSENSITIVE by getPattern; its pattern() text drives equals,
         * hashCode, toString and saveInstance.
         */
        private final Pattern pattern;

        /**
         * The pattern text as given; it is saved lower-cased for form fields.
         */
        private final String patternStr;

        /**
         * Null only when forPattern is given no replace_format; in that case getDisplayName
         * returns null.
         */
        private final String replaceFormat;

        /**
         * Null for forPattern; the other two factories set it, so getPrefix is non-null for
         * wrappers that they build.
         */
        private final PrefixInfo prefixInfo;

        private final boolean hierarchical;

        /**
         * Builds a literal-prefix matcher. The compiled regex wraps the prefix in Pattern.quote so
         * it matches as plain text, while patternStr keeps the backslash-escaped form for form
         * fields. For prefix "a.b", the local name "A.bXyz" matches case-insensitively and
         * displays as "Xyz".
         */
        public static final PatternWrapper forPrefix(
                String prefix,
                boolean hierarchical,
                PrintWriter errors
                )
        {
            // Trimming means " team_ " is stored and matched as "team_".
            prefix = StringUtils.trimToEmpty(prefix);
            if (prefix.isEmpty())
            {
                errors.println("No prefix was specified for this prefix pattern matcher.");
                return null;
            }
            var patternStr = getEscapedPatternString(prefix)
                    + "(.*)";
            return new PatternWrapper(getPattern(Pattern.quote(prefix) + "(.*)"),
                    // just capture the part after the prefix for display
                    patternStr,
                    PREFIX_PATTERN_REPLACEMENT_FORMAT,
                    new PrefixInfo(prefix)
                    , hierarchical);
        }

        /**
         * Uses the configured regex as given, and the regex must match the whole local name
         * because matches calls Matcher.matches. An invalid regex makes Pattern.compile throw
         * PatternSyntaxException instead of returning null.
         */
        public static final PatternWrapper forPattern(
                String patternSpec,
                String replaceFormat,
                boolean hierarchical,
                PrintWriter errors
                )
        {
            patternSpec = StringUtils.trimToEmpty(patternSpec);
            if (patternSpec.isEmpty())
            {
                errors.println("No pattern was specified for this pattern matcher.");
                return null;
            }
            return new PatternWrapper(
                    getPattern(patternSpec),
                    patternSpec,
                    replaceFormat,
                    null
                    , hierarchical);
        }

        /**
         * Pairs a configured regex with a prefix that serves only for naming suffix label names
         * and for specificity, since the regex is not built from the prefix. Display names use
         * "$1", so the regex needs at least one capture group, or replaceFirst throws
         * IndexOutOfBoundsException. Unlike forPrefix, the prefix is checked for blankness but not
         * trimmed.
         */
        public static final PatternWrapper forPatternAndPrefix(
                String patternSpec,
                String prefix,
                boolean hierarchical,
                PrintWriter errors
                )
        {
            patternSpec = StringUtils.trimToEmpty(patternSpec);
            if (patternSpec.isEmpty())
            {
                errors.println("No pattern was specified for this pattern/prefix pattern matcher.");
                return null;
            }
            if (StringUtils.isBlank(prefix))
            {
                errors.println("No prefix was specified for this pattern/prefix pattern matcher.");
                return null;
            }
            return new PatternWrapper(
                    getPattern(patternSpec),
                    patternSpec,
                    PREFIX_PATTERN_REPLACEMENT_FORMAT,
                    new PrefixInfo(prefix)
                    , hierarchical);
        }

        private PatternWrapper(
                Pattern pattern,
                String patternStr,
                String replaceFormat,
                PrefixInfo prefixInfo,
                boolean hierarchical
                )
        {
            this.pattern = pattern;
            this.patternStr = patternStr;
            this.replaceFormat = replaceFormat;
            this.prefixInfo = prefixInfo;
            this.hierarchical = hierarchical;
        }


        /**
         * Two wrappers are equal when their pattern texts match ignoring case and their replace
         * formats are equal; the prefix and the hierarchical flag play no part.
         */
        @Override
        public final boolean equals(Object other)
        {
            if (other instanceof PatternWrapper)
            {
                var otherWrapper = (PatternWrapper) other;
                return StringUtils.equalsIgnoreCase(pattern.pattern(), otherWrapper.pattern.pattern())
                        && Objects.equals(replaceFormat, otherWrapper.replaceFormat);
            }
            return false;
        }

        @Override
        public final int hashCode()
        {
            // Lowercasing the text keeps hashes equal for patterns that equals treats as equal,
            // such as "Team_(.*)" and "team_(.*)".
            return Objects.hash(pattern.pattern().toLowerCase(),
                    replaceFormat);
        }

        /**
         * For a prefix wrapper this yields text like "\Qteam_\E(.*)", prefix: team_*, display ->
         * $1, non-hierarchical.
         */
        @Override
        public final String toString()
        {
            var ret = new StringBuilder();
            ret.append("\"");
            ret.append(pattern.pattern());
            ret.append("\"");
            if (prefixInfo != null)
            {
                ret.append(", prefix: ");
                ret.append(prefixInfo);
            }
            if (replaceFormat != null)
            {
                ret.append(", display -> ");
                ret.append(replaceFormat);
            }
            ret.append(hierarchical ? ", hierarchical" : ", non-hierarchical");
            return ret.toString();
        }

        /**
         * Writes the prefix and the lowercased patternStr for form fields, without the replace
         * format or the hierarchical flag. For prefix wrappers patternStr is the backslash-escaped
         * form, not the \Q...\E text that saveInstance writes.
         */
        public final void savePropertiesForField(PutProperty fieldProps)
        {
            if (prefixInfo != null)
            {
                prefixInfo.savePropertiesForField(fieldProps);
            }
            fieldProps.putProperty(PROP_NAME_PATTERN, patternStr.toLowerCase());
        }

        /**
         * The whole local name must match, so a pattern "team" does not match "team_red".
         */
        public final boolean matches(LabelName labelName)
        {
            if (pattern.matcher(labelName.getLocalName()).matches())
            {
                return true;
            }
            return false;
        }

        public final String getDisplayName(LabelName labelName)
        {
            return getDisplayName(labelName.getLocalName());
        }

        /**
         * Returns null without a replace format. Otherwise it replaces the first match and, when
         * the hierarchical flag is set, rewrites hierarchical markers.
         */
        public final String getDisplayName(String localName)
        {
            if (replaceFormat == null)
            {
                return null;
            }
            return replaceHierarchical(getAdjustedName(localName));
        }

        /**
         * With "$1" and prefix "team_", "team_red" yields "red". A local name that the pattern
         * does not find comes back unchanged from replaceFirst.
         */
        public final String getAdjustedName(String localName)
        {
            return pattern.matcher(localName)
                    .replaceFirst(replaceFormat);
        }

        /**
         * Writes the prefix (if any), the compiled pattern text, the replace format and the
         * hierarchical flag into the store it is given; the matcher calls this after writing its
         * own type and project keys.
         */
        public final void saveInstance(GetPutProperty store)
        {
            if (prefixInfo != null)
            {
                prefixInfo.saveInstance(store);
            }
            SimpleProperties.saveString(store,
                    PROP_NAME_PATTERN,
                    pattern.pattern());
            SimpleProperties.saveString(store,
                    PROP_NAME_REPLACE_FORMAT,
                    replaceFormat);
            SimpleProperties.saveBoolean(store,
                    PROP_NAME_HIERARCHICAL,
                    hierarchical);
        }

        public final String getPrefix()
        {
            if (prefixInfo == null)
            {
                return null;
            }
            return prefixInfo.getPrefix();
        }

        /**
         * Built from the same compiled pattern; FilteredTopicLabelGroupLabelNameOptionsProvider
         * uses it to select topic labels before converting them.
         */
        public final Predicate<LabelName> getFilter()
        {
            return LabelName.createLocalNamePatternFilter(pattern);
        }

        /**
         * The returned function ignores the request and uses the local name whenever
         * getDisplayName gives null, as it does without a replace format.
         */
        public final BiFunction<String, CJournalRequest, String> getDisplayNameProvider()
        {
            return (localName, jrequest) ->
                    Objects.toString(getDisplayName(localName),
                            // without a replace format, use the local name as is
                            localName);
        }

        /**
         * Only the hierarchical flag decides whether markers are rewritten; the text is otherwise
         * returned as produced by the replace format.
         */
        private final String replaceHierarchical(String labelNameDisplayName)
        {
            if (hierarchical)
            {
                return LabelNameUtil.replaceHierarchicalMarkersForDisplayName(labelNameDisplayName);
            }
            return labelNameDisplayName;
        }
    }

    /**
     * Source of label names for one role of the matcher, either the main options or the default
     * suffixes. getOptions feeds form-field choices and getActual feeds getLabelNames.
     * getCustomDisplayName returns an override, or null or blank to defer to the next source.
     */
    private static interface LabelNameOptionsProvider
    {
        public List<LabelName> getOptions(
                Context context,
                Project projectScope,
                User user);

        public List<LabelName> getActual(
                Context context,
                Project projectScope,
                User user);

        /**
         * Writes the provider's own settings into the namespace that the matcher hands it.
         */
        public void saveInstance(GetPutProperty store);

        /**
         * No implementation in this class overrides this, so savePropertiesForField on the matcher
         * writes nothing for its defaults provider.
         */
        public default void savePropertiesForField(PutProperty store)
        {
            // no-op
        }

        public String getCustomDisplayName(LabelName labelName,
                CJournalRequest jrequest);
    }

    /**
     * Shared provider with no suffixes: empty lists make getMergedLabelNameOptions return the
     * other list unchanged, and a null display name lets getCustomDisplayName fall through to the
     * pattern.
     */
    private static final LabelNameOptionsProvider EMPTY_DEFAULT_SUFFIX_LIST_PROVIDER = new LabelNameOptionsProvider()
    {
        @Override
        public final void saveInstance(GetPutProperty store)
        {
            // no-op
        }

        @Override
        public final List<LabelName> getOptions(
                Context context,
                Project projectScope,
                User user)
        {
            return ImmutableList.of();
        }

        @Override
        public final List<LabelName> getActual(
                Context context,
                Project projectScope,
                User user)
        {
            return ImmutableList.of();
        }

        @Override
        public final String toString()
        {
            return "[none]";
        }

        @Override
        public final String getCustomDisplayName(LabelName labelName,
                CJournalRequest jrequest)
        {
            return null;
        }
    };

    /**
     * One suffix that forms a label name when appended to the pattern's prefix, plus a function
     * giving its custom display name. When that function yields a blank name, the pattern's
     * display name is used instead.
     */
    private static final class SuffixWithDisplayName
    {
        private final String suffix;

        private final BiFunction<String, CJournalRequest, String> customDisplayNameProvider;

        private SuffixWithDisplayName(
                String suffix,
                BiFunction<String, CJournalRequest, String> customDisplayNameProvider)
        {
            this.suffix = suffix;
            this.customDisplayNameProvider = customDisplayNameProvider;
        }

        /**
         * Builds the name string "+:" + prefix + suffix, so prefix "team_" and suffix "red" give
         * "+:team_red". An IllegalLabelNameException is logged and turns into null, which the
         * callers' stream filters drop. Suffix providers are built only from prefix
         * configurations, so getPrefix is set here.
         */
        public final LabelName getLabelName(PatternWrapper pattern)
        {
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
         * A null project delegates to the one-argument form.
         */
        public final LabelName getLabelName(PatternWrapper pattern,
                Project project)
        {
            if (project == null)
            {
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

        public final String getCustomDisplayName(
                String localName,
                CJournalRequest jrequest)
        {
            return customDisplayNameProvider.apply(localName, jrequest);
        }

        /**
         * Display provider attached to each created label name: it tries the suffix's own display
         * name first and falls back to the pattern's replace-format result when that is blank.
         */
        private final BiFunction<String, CJournalRequest, String> getDisplayNameProvider(
                PatternWrapper pattern)
        {
            return (localName, jrequest) ->
            {
                String displayName = getCustomDisplayName(localName, jrequest);
                if (StringUtils.isBlank(displayName))
                {
                    return pattern.getDisplayName(localName);
                }
                return displayName;
            };
        }
    }

    /**
     * Shares the conversion from suffixes to label names between the static and the dynamic suffix
     * providers; subclasses only supply the stream of suffixes with their display names.
     */
    private static abstract class SuffixLabelNameOptionsProvider
            implements LabelNameOptionsProvider
    {
        protected final PatternWrapper pattern;

        protected SuffixLabelNameOptionsProvider(PatternWrapper pattern)
        {
            this.pattern = pattern;
        }

        /**
         * Form-field options build each label name without the project scope.
         */
        @Override
        public final List<LabelName> getOptions(
                Context context,
                Project projectScope,
                User user)
        {
            return get(context, projectScope,
                    user,
                    this::getLabelName);
        }

        /**
         * getActual passes the project scope through to each SuffixWithDisplayName.
         */
        @Override
        public final List<LabelName> getActual(
                Context context,
                Project projectScope,
                User user)
        {
            return get(context, projectScope,
                    user,
                    getLabelName(projectScope));
        }

        /**
         * Suffixes that fail to form a valid label name become null and are dropped, so the list
         * can be shorter than the suffix list; the order follows the suffix stream.
         */
        private final List<LabelName> get(
                Context context,
                Project projectScope,
                User user,
                Function<SuffixWithDisplayName, LabelName> mapper)
        {
            return getSuffixesWithDisplayNames(context, projectScope,
                    user)
                    .map(mapper)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        private final LabelName getLabelName(SuffixWithDisplayName value)
        {
            return value.getLabelName(pattern);
        }

        private final Function<SuffixWithDisplayName, LabelName> getLabelName(
                Project project)
        {
            return value -> value.getLabelName(pattern, project);
        }

        protected abstract Stream<SuffixWithDisplayName> getSuffixesWithDisplayNames(
                Context context,
                Project projectScope,
                User user);
    }

    /**
     * Suffix list fixed when the configuration is read. The display name for each suffix comes
     * from suffix2displayName, which reads a display_name property under the option namespace of
     * the list's configuration.
     */
    private static final class StaticSuffixListLabelNameOptionsProvider
            extends SuffixLabelNameOptionsProvider
    {
        /**
         * ImmutableList.copyOf keeps the source's iteration order, which is insertion order for
         * the LinkedHashSet built by getSetFromSpec.
         */
        private final ImmutableList<String> list;

        private final Function<String, String> suffix2displayName;

        private StaticSuffixListLabelNameOptionsProvider(
                PatternWrapper pattern,
                Collection<String> list,
                Function<String, String> suffix2displayName)
        {
            super(pattern);
            this.suffix2displayName = suffix2displayName;
            this.list = ImmutableList.copyOf(list);
        }

        @Override
        public final String toString()
        {
            return "" + pattern + " + {" + StringUtil.join(list, ',') + "}";
        }

        @Override
        public final boolean equals(Object other)
        {
            if (other instanceof StaticSuffixListLabelNameOptionsProvider)
            {
                StaticSuffixListLabelNameOptionsProvider otherProvider = (StaticSuffixListLabelNameOptionsProvider) other;
                // The lists are compared ignoring order by checking containment and size. With
                // duplicates this is not exact: [a,a,b] equals [a,b,b]. hashCode uses only the
                // list size, so providers that are equal here give the same hash code.
                return pattern.equals(otherProvider.pattern)
                        && list.containsAll(otherProvider.list)
                        && (list.size() == otherProvider.list.size());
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
            SimpleProperties.saveList(store, null, list, 1);
        }

        @Override
        protected final Stream<SuffixWithDisplayName> getSuffixesWithDisplayNames(
                Context context,
                Project projectScope,
                User user)
        {
            return list.stream()
                    .map(this::createSuffixWithDisplayName);
        }

        /**
         * Every label name built for this suffix reports the same configured display name,
         * whatever its local name or request.
         */
        private final SuffixWithDisplayName createSuffixWithDisplayName(
                String suffix)
        {
            return new SuffixWithDisplayName(suffix,
                    (localName, jrequest) -> suffix2displayName.apply(suffix));
        }

        /**
         * Recovers the suffix by applying the replace format to the local name: under prefix
         * "team_", "team_red" gives "red", which is then looked up as option red's display_name.
         */
        @Override
        public final String getCustomDisplayName(LabelName labelName,
                CJournalRequest jrequest)
        {
            return suffix2displayName.apply(pattern.getAdjustedName(
                    labelName.getLocalName()));
        }
    }

    /**
     * Parsed result of one dynamic suffix property: each suffix mapped to its
     * SuffixWithDisplayName, in the order that the property listed them.
     */
    private static final class SuffixWithDisplayNameCollection
    {
        private final ImmutableMap<String, SuffixWithDisplayName> suffix2display;

        private SuffixWithDisplayNameCollection(
                ImmutableMap<String, SuffixWithDisplayName> suffix2display)
        {
            this.suffix2display = suffix2display;
        }
    }

    /**
     * Converts a stored property string into a SuffixWithDisplayNameCollection when getProperty is
     * called with this loader. getSetFromSpec splits the value into items, and
     * NativeTypeConversion.list2map turns those items into a suffix-to-display-name map.
     */
    private static final PropertyLoader<SuffixWithDisplayNameCollection> LOADER
    = new AbstractPropertyLoader<SuffixWithDisplayNameCollection>(
            SuffixWithDisplayNameCollection.class)
            {
                @Override
                public final SuffixWithDisplayNameCollection apply(
                        String name,
                        String value)
                {
                    var suffix2display = ImmutableMap.<String, SuffixWithDisplayName>builder();

                    // The entries come from a Map, so the builder sees no duplicate key and build
                    // does not throw; the LinkedHashMap keeps the stored order.
                    getRawMap(value).entrySet().stream()
                    .map(this::createSuffixWithDisplayName)
                    .forEach(v -> suffix2display.put(v.suffix, v));
                    return new SuffixWithDisplayNameCollection(
                            suffix2display.build());
                }

                private final Map<String, String> getRawMap(String value)
                {
                    Map<String, String> rawMap = new LinkedHashMap<>();
                    NativeTypeConversion.list2map(getSetFromSpec(value),
                            rawMap);
                    return rawMap;
                }

                // The display name is fixed per suffix and may be null or blank, in which case
                // SuffixWithDisplayName falls back to the pattern.
                private final SuffixWithDisplayName createSuffixWithDisplayName(
                        Map.Entry<String, String> entry)
                {
                    String suffix = entry.getKey();
                    String displayName = entry.getValue();
                    return new SuffixWithDisplayName(suffix,
                            // custom display name for suffix
                            (localName, jrequest) -> displayName);
                }
            };

    /**
     * Main source of options and first source of custom display names.
     */
    private final LabelNameOptionsProvider optionsProvider;

    /**
     * Decides matching, the final display-name fallback, the prefix, equality and the saved
     * pattern properties.
     */
    private final PatternWrapper pattern;

    /**
     * Yields the configured project or null; it is read on each call and not cached in this class.
     */
    private final Supplier<? extends Project> projectProvider;

    /**
     * Either the empty provider or a suffix provider from default_suffixes; its label names come
     * before the main options in merged lists.
     */
    private final LabelNameOptionsProvider defaultsProvider;

    /**
     * Reads suffixes and display names on each call from a property in an object property store,
     * chosen by storeType and scoped to a project and a user; this class caches nothing.
     */
    private static final class DynamicSettingValueListLabelNameOptionsProvider
            extends SuffixLabelNameOptionsProvider
    {
        private final String storeType;

        private final String propName;

        public DynamicSettingValueListLabelNameOptionsProvider(
                PatternWrapper pattern,
                String storeType,
                String propName
                )
        {
            super(pattern);
            this.storeType = storeType;
            this.propName = propName;
        }

        @Override
        public final String toString()
        {
            return "" + pattern + " + {from list " + storeType + ":" + propName
                    + "}";
        }

        @Override
        public final boolean equals(Object other)
        {
            if (other instanceof DynamicSettingValueListLabelNameOptionsProvider)
            {
                DynamicSettingValueListLabelNameOptionsProvider otherProvider = (DynamicSettingValueListLabelNameOptionsProvider) other;
                return pattern.equals(otherProvider.pattern)
                        && storeType.equals(otherProvider.storeType)
                        && propName.equals(otherProvider.propName);
            }
            return false;
        }

        @Override
        public final int hashCode()
        {
            return Objects.hash(pattern, storeType, propName);
        }

        /**
         * Saves only where the list lives, not the suffix values, which stay in the store.
         */
        @Override
        public final void saveInstance(GetPutProperty store)
        {
            store.putProperty("store_type", storeType);
            store.putProperty("property_name", propName);
        }

        @Override
        protected final Stream<SuffixWithDisplayName> getSuffixesWithDisplayNames(
                Context context,
                Project projectScope,
                User user)
        {
            // Values come out in the collection map's insertion order.
            return getSuffixesWithDisplayNames(projectScope,
                    user)
                    .suffix2display.values().stream();
        }

        private final SuffixWithDisplayNameCollection getSuffixesWithDisplayNames(
                Project projectScope,
                User user)
        {
            return getStore(projectScope, user).
                    getProperty(propName, LOADER, true);
        }

        /**
         * Scopes the store to the given project and user. The matcher's list methods pass a null
         * user, and the project may also be null.
         */
        private final GetProperty getStore(Project projectScope,
                User user)
        {
            return ConfigurationUtils.getRequestedObjectProperties(
                    storeType,
                    Suppliers.ofInstance(projectScope),
                    Suppliers.ofInstance(user));
        }

        /**
         * Looks the suffix up in the store scoped to the label's own project and to the request's
         * user, so results can differ per user. A suffix missing from the stored list gives null,
         * and the matcher then falls back to the defaults provider or the pattern.
         */
        @Override
        public final String getCustomDisplayName(LabelName labelName,
                CJournalRequest jrequest)
        {
            String localName = labelName.getLocalName();
            String suffix = pattern.getAdjustedName(localName);
            SuffixWithDisplayName value = getSuffixesWithDisplayNames(
                    labelName.getProject(),
                    jrequest.getUser()).suffix2display.get(suffix);
            if (value == null)
            {
                return null;
            }
            return value.getCustomDisplayName(localName, jrequest);
        }
    }

    /**
     * Wraps the prefix string for display, saving and equality, where prefixes are compared
     * ignoring case.
     */
    private static final class PrefixInfo
    {
        private final String prefix;

        private PrefixInfo(String prefix)
        {
            this.prefix = prefix;
        }

        @Override
        public final boolean equals(Object other)
        {
            if (other instanceof PrefixInfo)
            {
                PrefixInfo otherPrefixInfo = (PrefixInfo) other;
                return StringUtils.equalsIgnoreCase(prefix, otherPrefixInfo.prefix);
            }
            return false;
        }

        @Override
        public final int hashCode()
        {
            return Objects.hash(prefix);
        }

        @Override
        public final String toString()
        {
            // Shown with a trailing "*", as in "team_*".
            return prefix + "*";
        }

        public final void savePropertiesForField(PutProperty fieldProps)
        {
            SimpleProperties.saveString(fieldProps, PROP_NAME_PREFIX, prefix);
        }

        public final void saveInstance(GetPutProperty store)
        {
            SimpleProperties.saveString(store, PROP_NAME_PREFIX, prefix);
        }

        public final String getPrefix()
        {
            return prefix;
        }
    }

    /**
     * Builds a prefix matcher whose options are the scoped project's topic labels matching the
     * pattern, plus optional default suffixes. Any configuration error is printed to errors and
     * yields null.
     */
    public static final PatternLabelNameMatcher forPrefix(
            Configuration config,
            PrintWriter errors)
    {
        PatternWrapper pattern = getPatternWrapperForPrefix(config, errors);
        if (pattern == null)
        {
            return null;
        }
        LabelNameOptionsProvider defaultsFromSuffixes = getDefaultsProviderFromSuffixes(
                config, pattern, errors);
        if (defaultsFromSuffixes == null)
        {
            return null;
        }
        // A null project here means the matcher accepts labels from any project and uses the
        // caller's project scope.
        var projectProvider = LabelNameBucket_.getStaticProjectProvider(config);
        return new PatternLabelNameMatcher(
                new FilteredTopicLabelGroupLabelNameOptionsProvider(pattern),
                pattern, projectProvider, defaultsFromSuffixes);
    }

    /**
     * Builds a prefix matcher whose options come from suffix_list instead of topic labels; no
     * default suffixes are used.
     */
    public static final PatternLabelNameMatcher forPrefixWithListOptions(
            Configuration config,
            PrintWriter errors)
    {
        PatternWrapper pattern = getPatternWrapperForPrefix(config, errors);
        if (pattern == null)
        {
            return null;
        }
        LabelNameOptionsProvider options = getOptionsProviderFromSuffixes(
                config, pattern, errors);
        if (options == null)
        {
            return null;
        }
        var projectProvider = LabelNameBucket_.getStaticProjectProvider(config);
        return new PatternLabelNameMatcher(options,
                pattern, projectProvider,
                EMPTY_DEFAULT_SUFFIX_LIST_PROVIDER);
    }

    /**
     * Reads the required prefix and an optional pattern. Without a pattern the prefix itself
     * becomes the regex; with one, the regex is used as given and the prefix only names suffix
     * labels.
     */
    private static final PatternWrapper getPatternWrapperForPrefix(
            Configuration config,
            PrintWriter errors)
    {
        String prefix = SimpleProperties.loadString(config, PROP_NAME_PREFIX);
        if (StringUtils.isBlank(prefix))
        {
            ConfiguredElement.printRequiredPropertyMissingOrEmpty(errors, PROP_NAME_PREFIX);
            return null;
        }
        String patternSpec = SimpleProperties.loadString(config, PROP_NAME_PATTERN);
        if (StringUtils.isBlank(patternSpec))
        {
            return PatternWrapper.forPrefix(prefix, SimpleProperties.loadBoolean(config, PROP_NAME_HIERARCHICAL), errors);
        }
        else
        {
            return PatternWrapper.forPatternAndPrefix(patternSpec, prefix, SimpleProperties.loadBoolean(config, PROP_NAME_HIERARCHICAL), errors);
        }
    }

    /**
     * Has three outcomes: a static list when default_suffixes has its unnamed value, the empty
     * provider when store_type is absent, and null after printing an error when store_type is
     * invalid or property_name is blank.
     */
    private static final LabelNameOptionsProvider getDefaultsProviderFromSuffixes(
            Configuration config,
            PatternWrapper pattern,
            PrintWriter errors)
    {
        Configuration defaultSuffixesConfig = config.getNamespace(
                PROP_NAME_DEFAULT_SUFFIXES);
        if (defaultSuffixesConfig.hasProperty(null))
        {
            // Unlike suffix_list, this path does not reject an empty static list.
            return new StaticSuffixListLabelNameOptionsProvider(pattern,
                    SimpleProperties.loadList(defaultSuffixesConfig, null),
                    getSuffixOptionDisplayNameProvider(defaultSuffixesConfig));
        }

        // store_type and property_name are read from the default_suffixes namespace.
        String storeType = SimpleProperties.loadString(defaultSuffixesConfig,
                "store_type");
        // Only a null store_type means "no defaults"; any other value must pass the store type
        // check.
        if (storeType == null)
        {
            return EMPTY_DEFAULT_SUFFIX_LIST_PROVIDER;
        }
        if (!ConfigurationUtils.isValidObjectPropertiesStoreType(storeType))
        {
            errors.println(
                    "Unable to determine a valid a property store for the store type '"
                            + storeType + "' named in the '"
                            + defaultSuffixesConfig.fullyQualify(
                                    "store_type")
                            + "' property.");
            return null;
        }

        String propName = SimpleProperties.loadString(defaultSuffixesConfig,
                "property_name");
        if (StringUtils.isBlank(propName))
        {
            ConfiguredElement.printRequiredPropertyMissingOrEmpty(errors,
                    defaultSuffixesConfig.fullyQualify("property_name"));
            return null;
        }
        return new DynamicSettingValueListLabelNameOptionsProvider(pattern,
                storeType, propName);
    }

    /**
     * Returns a function that looks up the display_name property in the suffix's namespace under
     * option, within the given list configuration.
     */
    private static final Function<String, String> getSuffixOptionDisplayNameProvider(
            Configuration suffixListConfig)
    {
        Configuration suffixListOptionConfig = suffixListConfig.getNamespace(
                "option");
        return suffix -> suffixListOptionConfig.getProperty(
                SimplePropertyNameMapper.ns(suffix, "display_name"));
    }

    /**
     * Splits a list value into unique items in first-seen order. Text containing a line break is
     * split into trimmed non-empty lines, and any other text is parsed by string2list. A null or
     * blank value gives an empty immutable set.
     */
    private static final Set<String> getSetFromSpec(String listStr)
    {
        listStr = StringUtils.trimToEmpty(listStr);
        if (listStr.isEmpty())
        {
            return ImmutableSet.of();
        }
        Set<String> asSet = new LinkedHashSet<>();
        // Any \n or \r switches to line mode, so "red\nblue\nred" gives {red, blue}, the repeated
        // item collapsing in the set.
        if (StringUtils.containsAny(listStr, '\n', '\r'))
        {
            StringUtil.getTrimmedNonEmptyLines(listStr).forEach(asSet::add);
        }
        else
        {
            NativeTypeConversion.string2list(listStr, asSet, true);
        }
        return asSet;
    }

    /**
     * An empty or blank list is reported and gives null, which in turn makes
     * forPrefixWithListOptions return null.
     */
    private static final LabelNameOptionsProvider getOptionsProviderFromStaticSuffixList(
            Configuration suffixListConfig,
            PatternWrapper pattern,
            PrintWriter errors)
    {
        Set<String> rawSuffixes = getSetFromSpec(
                SimpleProperties.loadString(suffixListConfig, null));
        if (rawSuffixes.isEmpty())
        {
            errors.println(
                    "No suffixes for label name bucket prefixed list options could be loaded from the "
                    + suffixListConfig.fullyQualify((String) null)
                    + " property.");
            return null;
        }
        return new StaticSuffixListLabelNameOptionsProvider(pattern,
                rawSuffixes,
                getSuffixOptionDisplayNameProvider(suffixListConfig));
    }

    /**
     * Configuration path: <tt>suffix_list.*</tt>
     */
    private static final LabelNameOptionsProvider getOptionsProviderFromSuffixes(
            Configuration config,
            PatternWrapper pattern,
            PrintWriter errors)
    {
        // The unnamed value takes precedence over store_type when both are present.
        Configuration listConfig = config.getNamespace(
                PROP_NAMESPACE_SUFFIX_LIST);
        if (listConfig.hasProperty(null))
        {
            return getOptionsProviderFromStaticSuffixList(listConfig, pattern,
                    errors);
        }
        else if (listConfig.hasProperty("store_type"))
        {
            return getOptionsProviderFromDynamicSettingProperty(listConfig,
                    pattern,
                    errors);
        }
        errors.println("Missing required properties for "
                + listConfig.fullyQualify((String) null)
                + " or " + listConfig.fullyQualify("store_type")
                + " and "
                + listConfig.fullyQualify("property_name")
                + " to supply the list of options for this list/prefix matcher.");
        return null;
    }

    /**
     * Reached only when store_type is present, so the value goes straight to the validity check
     * before property_name is read.
     */
    private static final LabelNameOptionsProvider getOptionsProviderFromDynamicSettingProperty(
            Configuration listConfig,
            PatternWrapper pattern,
            PrintWriter errors)
    {
        String storeType = SimpleProperties.loadString(listConfig,
                "store_type");
        if (!ConfigurationUtils.isValidObjectPropertiesStoreType(storeType))
        {
            errors.println(
                    "Unable to determine a valid a property store for the store type '"
                            + storeType + "' named in the '"
                            + listConfig.fullyQualify(
                                    "store_type")
                            + "' property.");
            return null;
        }

        String propName = SimpleProperties.loadString(listConfig,
                "property_name");
        if (StringUtils.isBlank(propName))
        {
            ConfiguredElement.printRequiredPropertyMissingOrEmpty(errors,
                    listConfig.fullyQualify("property_name"));
            return null;
        }
        return new DynamicSettingValueListLabelNameOptionsProvider(pattern,
                storeType, propName);
    }

    /**
     * Every pattern in this class is compiled case-insensitively, which matches the
     * case-insensitive equality and hashing of wrappers.
     */
    private static final Pattern getPattern(String patternSpec)
    {
        return Pattern.compile(patternSpec, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Builds a plain regex matcher with topic-label options, no default suffixes and no prefix.
     * The project provider is read before the pattern, but a blank pattern still returns null.
     */
    public static final PatternLabelNameMatcher forPattern(
            Configuration config,
            PrintWriter errors)
    {
        String patternSpec = SimpleProperties.loadString(config, PROP_NAME_PATTERN);
        String replaceFormat = SimpleProperties.loadString(config, PROP_NAME_REPLACE_FORMAT);
        var projectProvider = LabelNameBucket_.getStaticProjectProvider(config);
        PatternWrapper pattern = PatternWrapper.forPattern(patternSpec, replaceFormat, SimpleProperties.loadBoolean(config, PROP_NAME_HIERARCHICAL), errors);
        if (pattern == null)
        {
            return null;
        }
        return new PatternLabelNameMatcher(
                new FilteredTopicLabelGroupLabelNameOptionsProvider(pattern),
                pattern,
                projectProvider,
                EMPTY_DEFAULT_SUFFIX_LIST_PROVIDER);
    }

    /**
     * A null project yields no topic labels, so topic-label options need a project from the
     * configuration or the caller. Otherwise the iterator of active labels is wrapped into a
     * sequential stream of unknown size.
     */
    private static final Stream<LabelName> getTopicLabelGroupLabelNames(
            Context context,
            Project project)
    {
        if (project == null)
        {
            return ImmutableList.<LabelName>of().stream();
        }
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(
                project.getTopicLabelGroup(context).getLabels().getActive(),
                0), false);
    }

    /**
     * Re-creates each topic label as a no-project label name from its rapid selector text relative
     * to the project and attaches the pattern's display provider; failures are logged and become
     * null.
     */
    private static final Function<LabelName, LabelName> toNoProjectLabelName(
            Project project,
            PatternWrapper pattern)
    {
        return labelName ->
        {
            try
            {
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
     * Offers the active labels of the scoped project's topic label group whose local names match
     * the pattern; it has no custom display names and saves nothing.
     */
    private static final class FilteredTopicLabelGroupLabelNameOptionsProvider
            implements LabelNameOptionsProvider
    {
        private final PatternWrapper pattern;

        private FilteredTopicLabelGroupLabelNameOptionsProvider(
                PatternWrapper pattern)
        {
            this.pattern = pattern;
        }

        /**
         * Form-field options are converted to no-project label names, while getActual returns the
         * topic labels unchanged.
         */
        @Override
        public final List<LabelName> getOptions(
                Context context,
                Project projectScope,
                User user)
        {
            return get(context, projectScope,
                    user,
                    toNoProjectLabelName(projectScope, pattern));
        }

        @Override
        public final List<LabelName> getActual(
                Context context,
                Project projectScope,
                User user)
        {
            return get(context, projectScope,
                    user,
                    Function.identity());
        }

        private final List<LabelName> get(
                Context context,
                Project projectScope,
                User user,
                Function<LabelName, LabelName> mapper)
        {
            // Filtering comes before mapping, so only matching labels are converted, and failed
            // conversions are dropped afterwards.
            return getTopicLabelGroupLabelNames(context, projectScope)
                    .filter(pattern.getFilter())
                    .map(mapper)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        @Override
        public final void saveInstance(GetPutProperty store)
        {
            // no-op
        }

        @Override
        public final String getCustomDisplayName(LabelName labelName,
                CJournalRequest jrequest)
        {
            return null;
        }
    }

    /**
     * Builds an immutable configuration map for a prefix matcher holding type, prefix and an
     * optional project. A blank prefix logs a warning and returns null.
     */
    public static final Map<String, String> getConfigurationPropertiesForPrefix(
            String prefix,
            String projectName)
    {
        if (StringUtils.isBlank(prefix))
        {
            Debug.logWarning(Debug.forms, new IllegalArgumentException("prefix"),
                    "null/empty prefix");
            return null;
        }
        var builder = ImmutableMap.<String, String>builder();
        builder.put("type", TYPE_NAME_PREFIX);
        builder.put(PROP_NAME_PREFIX, prefix);
        if (projectName != null)
        {
            builder.put("project", projectName);
        }
        return builder.build();
    }

    /**
     * Builds a mutable configuration map for a list/prefix matcher, storing the label names under
     * suffix_list as one property. A blank prefix logs a warning and returns null.
     */
    public static final Map<String, String> getConfigurationPropertiesForListPrefix(
            List<String> labelNames,
            String prefix)
    {
        if (StringUtils.isBlank(prefix))
        {
            Debug.logWarning(Debug.forms, new IllegalArgumentException("prefix"),
                    "null/empty prefix");
            return null;
        }
        var map = new HashMap<String, String>();
        map.put("type", TYPE_NAME_LIST_PREFIX);
        map.put(PROP_NAME_PREFIX, prefix);
        SimpleProperties.saveListSingleProperty(
                SimpleProperties.asPutProperty(map),
                PROP_NAMESPACE_SUFFIX_LIST,
                labelNames, true, false);
        return map;
    }

    /**
     * Puts the defaults first, then each option whose lowercased short name is not among the
     * defaults' short names. For defaults [Red] and options [red, Blue], the result is [Red,
     * Blue]. Duplicates within the options themselves are kept, and when one side is empty the
     * other list is returned as is.
     */
    private static final Iterable<? extends LabelName> getMergedLabelNameOptions(
            List<? extends LabelName> defaults,
            List<? extends LabelName> options)
    {
        if (defaults.isEmpty())
        {
            return options;
        }
        if (options.isEmpty())
        {
            return defaults;
        }
        List<LabelName> ret = new ArrayList<>();
        Set<String> shortNames = new HashSet<>();
        for (LabelName labelName : defaults)
        {
            ret.add(labelName);
            shortNames.add(labelName.getShortName().toLowerCase());
        }
        for (LabelName labelName : options)
        {
            String shortName = labelName.getShortName().toLowerCase();
            if (!shortNames.contains(shortName))
            {
                ret.add(labelName);
            }
        }
        return ret;
    }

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

    /**
     * Both lists are fetched as form-field options with a null user.
     */
    @Override
    public final Iterable<? extends LabelName> getLabelNameForFormFieldOptions(
            Context_ ctx,
            Project projectScope)
    {
        projectScope = getProjectScoping(projectScope);
        return getMergedLabelNameOptions(
                defaultsProvider.getOptions(ctx,
                        projectScope, null),
                optionsProvider.getOptions(ctx,
                        projectScope, null));
    }

    /**
     * Does the same merge over the getActual lists, so dynamic suffix stores are also queried with
     * a null user.
     */
    @Override
    public final Iterable<? extends LabelName> getLabelNames(
            Context_ ctx,
            Project projectScope)
    {
        projectScope = getProjectScoping(projectScope);
        return getMergedLabelNameOptions(
                defaultsProvider.getActual(ctx,
                        projectScope, null),
                optionsProvider.getActual(ctx,
                        projectScope, null));
    }

    /**
     * The configured project wins; the caller's scope is used only when no project is configured.
     */
    private final Project getProjectScoping(Project currentProject)
    {
        Project fromProvider = getProject();
        if (fromProvider == null)
        {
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

    /**
     * With a configured project named "Alpha" the text starts with "::Alpha " and is followed by
     * the pattern wrapper's text.
     */
    @Override
    public final String toString()
    {
        var ret = new StringBuilder();
        String projectName = getProjectName();
        if (projectName != null)
        {
            ret.append("::");
            ret.append(projectName);
            ret.append(' ');
        }
        ret.append(pattern);
        return ret.toString();
    }

    /**
     * Equality uses only the pattern wrapper and the configured project, as does hashCode; the
     * options and defaults providers take no part.
     */
    @Override
    public final boolean equals(Object other)
    {
        if (other instanceof PatternLabelNameMatcher)
        {
            var otherMatcher = (PatternLabelNameMatcher) other;
            return pattern.equals(otherMatcher.pattern)
                    && Objects.equals(getProject(),
                            otherMatcher.getProject());
        }
        return false;
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(pattern, getProject());
    }

    /**
     * Within the configured project, or any project when none is configured, display names come
     * from getCustomDisplayName without checking the pattern; other labels use the inherited
     * behaviour.
     */
    @Override
    public final String getDisplayName(
            LabelName labelName,
            CJournalRequest jrequest)
    {
        if (matchesProject(labelName))
        {
            return getCustomDisplayName(labelName, jrequest);
        }
        return super.getDisplayName(labelName, jrequest);
    }

    @Override
    public final String getLocalDisplayName(
            LabelName labelName,
            CJournalRequest jrequest)
    {
        if (matchesProject(labelName))
        {
            return getCustomDisplayName(labelName, jrequest);
        }
        return super.getLocalDisplayName(labelName, jrequest);
    }

    /**
     * Writes type "pattern" and the project name, which may be null, then the defaults provider
     * under default_suffixes, then the pattern properties, all into the given store.
     */
    @Override
    public final void saveInstance(GetPutProperty store)
    {
        SimpleProperties.saveString(store, "type", TYPE_NAME_PATTERN);
        SimpleProperties.saveString(store, "project", getProjectName());
        defaultsProvider.saveInstance(
                store.getNamespace(PROP_NAME_DEFAULT_SUFFIXES));
        pattern.saveInstance(store);
    }

    /**
     * Field properties hold the pattern, the prefix, the project name when set, and whatever the
     * defaults provider writes, which is nothing for every provider here.
     */
    @Override
    public final void savePropertiesForField(PutProperty fieldProps)
    {
        pattern.savePropertiesForField(fieldProps);
        String projName = getProjectName();
        if (projName != null)
        {
            SimpleProperties.saveString(fieldProps, "project", projName);
        }
        defaultsProvider.savePropertiesForField(fieldProps.getNamespace(
                PROP_NAME_DEFAULT_SUFFIXES));
    }

    @Override
    public final String getPrefix()
    {
        return pattern.getPrefix();
    }

    /**
     * A label must pass both the project check and the full-pattern check.
     */
    @Override
    protected final boolean matches(LabelName labelName, Project defaultProject)
    {
        if (matchesProject(labelName) && matchesPattern(labelName))
        {
            return true;
        }
        return false;
    }

    @Override
    protected final int getSpecificityBase()
    {
        return 60;
    }

    /**
     * The bonus is 0, 5 with a prefix, 15 with a configured project, or 20 with both, ranking
     * prefix-based and project-bound matchers higher.
     */
    @Override
    protected final int getSpecificityBonus()
    {
        int bonus = 0;
        if (getPrefix() != null)
        {
            bonus += 5;
        }
        if (getProject() != null)
        {
            bonus += 15;
        }
        return bonus;
    }

    /**
     * Tries the options provider, then the defaults provider, then the pattern's replace format,
     * moving on whenever a stage gives a blank name. For topic-label matchers the first two give
     * null, so the pattern decides, and the result may still be null without a replace format.
     */
    private final String getCustomDisplayName(LabelName labelName,
            CJournalRequest jrequest)
    {
        String customDisplayName = optionsProvider.getCustomDisplayName(
                labelName,
                jrequest);
        if (StringUtils.isBlank(customDisplayName))
        {
            customDisplayName = defaultsProvider.getCustomDisplayName(
                    labelName,
                    jrequest);
        }
        if (StringUtils.isBlank(customDisplayName))
        {
            return pattern.getDisplayName(labelName.getLocalName());
        }
        return customDisplayName;
    }

    /**
     * With no configured project, labels from any project match.
     */
    private final boolean matchesProject(LabelName labelName)
    {
        Project project = getProject();
        if (project == null)
        {
            return true;
        }
        return project.equals(labelName.getProject());
    }

    private final boolean matchesPattern(LabelName labelName)
    {
        return pattern.matches(labelName);
    }
}

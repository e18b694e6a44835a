package tsi.config;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.content.token.JaxoParserAdapter;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * This configuration represents the parsing services used for processing
 * user entry, loaded from {@code parser.properties}.
 * There is a single copy, set by {@link #init} and accessed through
 * {@link #getInstance}.
 */
public final class ParserConfiguration {

    public static enum BlockTagType {
        P("p"), DIV("div"), NONE(null);

        private final String tagName;
        private final String startTag;
        private final String endTag;

        BlockTagType(String tagName) {
            this.tagName = tagName;
            // NONE has no tag, so its start and end tags are null; the append and apply methods
            // check tagName before using them.
            startTag = tagName == null ? null : "<" + tagName + ">";
            endTag = tagName == null ? null : "</" + tagName + ">";
        }

        /**
         * Gets the {@code tagName}, without any other information such as the
         * enclosing {@code <} or {@code >} or leading {@code /}. If there is
         * no such tag, this is {@code null}.
         * @return a {@code String} with the raw name of the tag.
         */
        public final String getTagName() {
            return tagName;
        }

        public final void appendStartTag(StringBuilder content) {
            if(tagName != null) {
                content.append(startTag);
            }
        }
        public final void appendEndTag(StringBuilder content) {
            if(tagName != null) {
                content.append(endTag);
            }
        }

        public final String apply(String html) {
            if(tagName == null) {
                // No copy.
                return html;
            }
            return startTag + html + endTag;
        }
    }

    private static final String PARSER_CONFIGURATION_NAME = "parser";
    private static final String PROP_ODT = "odt";
    /** Property listing the element names that are treated as block-level items. */
    private static final String PROP_ITEMIZE = "itemize";

    /**
     * The default {@code .odt}, used if none is configured.
     */
    private static final String DEFAULT_ODT = "lib/html4_loose.odt";

    private static ParserConfiguration instance;
    /**
     * The element names treated as block-level items when none are configured.
     */
    private static final ImmutableSet<String> DEFAULT_ITEMIZE_ELEMENT_NAMES =
            ImmutableSet.of(
                    "P",
                    "PRE",
                    "OL",
                    "UL",
                    "SL",
                    "DL",
                    "LI",
                    "TABLE",
                    "ADDRESS",
                    "BLOCKQUOTE",
                    "CENTER",
                    "FORM",
                    "DIR",
                    "MENU",
                    "H1",
                    "H2",
                    "H3",
                    "H4",
                    "H5",
                    "H6",
                    "DIV");
    private static final Object configLock = new Object();

    public static final void init(String configDir) {
        // Built outside the lock so loading files does not block readers; the lock only guards the
        // swap of the reference.
        final ParserConfiguration candidate = new ParserConfiguration(configDir); 
        synchronized(configLock) {
            instance = candidate;
        }
    }
    public static final ParserConfiguration getInstance() {
        synchronized(configLock) {
            // Returns null until init has been called.
            return instance;
        }
    }

    private static final File getParserConfigurationFile(String configDirectoryPath) {
        return new File(ConfigurationManager.getMiscDirectory(configDirectoryPath), "parser.properties");
    }
    private static final String loadOdtFilePath(GetProperty config) {
        // Default to the bundled .odt when none is configured.
        return SimpleProperties.loadFilePath(config, PROP_ODT, DEFAULT_ODT);
    }
    private static final Set<String> loadItemizeElements(GetProperty config) {
        final Set<String> itemize = SimpleProperties.loadSet(config, PROP_ITEMIZE);
        // An empty or unset property falls back to the defaults; configured names replace the
        // defaults entirely instead of adding to them.
        if(itemize.isEmpty()) {
            return DEFAULT_ITEMIZE_ELEMENT_NAMES;
        }
        // Normalize them all to upper case, keeping the configured order.
        return itemize.stream().map(String::toUpperCase).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private final JaxoParserAdapter adapter;
    /**
     * Matches an opening tag of one of the itemize elements, ignoring case.
     * Group 1 is any whitespace after the {@code <}, group 2 the element name
     * and group 3 any attributes. The element names are joined without
     * regular expression escaping.
     */
    private final Pattern itemTagPattern;

    private ParserConfiguration(String configDirectoryPath) {
        final ConfigFile parserConfig = AbstractConfiguredElementFactory.initLoader()
                .createSingleGenericConfiguredElement(getParserConfigurationFile(configDirectoryPath));
        final Set<String> itemizeElements = loadItemizeElements(parserConfig.getConfiguration());
        this.adapter = JaxoParserAdapter.createInstance(loadOdtFilePath(parserConfig.getConfiguration()),
                                                          itemizeElements);
        // Names are joined raw with '|', so a configured name holding regex metacharacters changes
        // the pattern; for example P and DIV give "<(\s+)?(P|DIV)(\s+[^>]*)?>".
        this.itemTagPattern = Pattern.compile("<(\\s+)?(" + StringUtil.join(itemizeElements, '|')
                                                   // Attribute-end.
                                                 + ")(\\s+[^>]*)?>", 
                                                Pattern.CASE_INSENSITIVE);
    }

    public final JaxoParserAdapter getParser() {
        return adapter;
    }
    /**
     * Determines which block-level tag, if any, to enclose the specified
     * {@code html} in: {@link BlockTagType#P} if it does not start with a tag
     * of an itemize element, {@link BlockTagType#NONE} if it starts with one
     * and ends with the matching closing tag, and otherwise
     * {@link BlockTagType#DIV}.
     *
     * @param html The raw HTML content.
     * @return which {@link BlockTagType} to enclose the specified {@code html}
     *         inside.
     */
    public final BlockTagType getEncloseInBlockTag(final String html) {
        final String tagRegion = findTagRegion(html);
        // Text that does not start with a tag gets wrapped in a paragraph.
        if(tagRegion == null) {
            return BlockTagType.P;
        }
        final Matcher tagMatcher = itemTagPattern.matcher(tagRegion);
        // find is not anchored to the end of the name, so "<pre>" can match as "p" if P comes
        // before PRE in the set; the default set lists P first.
        if(tagMatcher.find()) {
            final String tagName = tagMatcher.group(2);
            // The closing tag is built from the matched name's case, but the comparison ignores
            // case and trailing whitespace, so "<div>x</DIV> " still counts as enclosed.
            if (StringUtil.endsWithIgnoringTrailingWhitespaceIgnoreCase
                                 (html, "</" + tagName + ">")) {
                return BlockTagType.NONE;
            }
            // Opens with a block element but closes with something else, so it is wrapped in a
            // div, not a p.
            return BlockTagType.DIV;
        }
        return BlockTagType.P;
    }
    /**
     * Gets the leading {@code HTML} tag (if one exists) from {@code html},
     * allowing whitespace before it.
     * @param html The {@link String} to inspect.
     * @return the leading {@code HTML} tag (raw), or {@code null} if the
     *         specified {@code html} does not start with one or is blank.
     */
    static final String findTagRegion(final String html) {
        final int startNonWSIndex = StringUtil.indexOfIgnoringLeadingWhitespace(html);
        if(startNonWSIndex == -1) {
            // All whitespace (or empty).
            return null;
        }
        final char startC = html.charAt(startNonWSIndex);
        if (startC != '<') {
            // Can't be a tag as it doesn't start with '<'.
            return null;
        } else if(html.length() - startNonWSIndex < 3) {
            // Too short to hold a tag.
            return null;
        }
        final char nextC = html.charAt(startNonWSIndex + 1);
        // Can't start with a tag end or another tag start.
        if (nextC == '>' || nextC == '<') {
            return null;
        }
        // The search for '>' starts past the name's first character, which the check above has
        // already ruled out as '>'.
        final int endTagIndex = html.indexOf('>', startNonWSIndex + 2);
        if(endTagIndex == -1) {
            // Unterminated tag.
            return null;
        }
        return html.substring(startNonWSIndex, endTagIndex + 1);
    }
}

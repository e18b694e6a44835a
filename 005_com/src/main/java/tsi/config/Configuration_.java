package tsi.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * <p>
 * Basic implementation of the {@link Configuration}
 * interface. This class handles parsing the property values.
 *
 * </p><p>
 * Property values can contain fixed values mixed with
 * dynamic property values.
 * The dynamic values need to be surrounded with the '#{' '}' markers.
 *
 * </p><p>
 * In the dynamic property values, the bundle name and key value
 * are separated by the '#' character. If no bundle is provided
 * with the '#' character, then the default bundle is assumed.
 * </p>
 *
 * <blockquote><pre>
 *  [i18nProperty] := "#{" ( [bundleName] "#" )[optional] [propertyKey] "}"
 *
 *  # each bundle name or property key can contain any character except the excluded ones.
 *  # [bundleName] and [propertyKey] are trimmed
 *  !"$%&amp;'()*+,/:;&lt;=&gt;[\]^&#096;{|}~[whitespace]
 * </pre></blockquote>
 *
 * <p>Examples</p>
 *
 * <pre>{@code
 *  #{proj.description} -> default bundle, key of proj.description
 *  #{admin#proj.description} = admin bundle, key of proj.description
 * }</pre>
 **/
public class Configuration_ implements Configuration {

    /** the name of the configuration */
    private final String name;

    /** the source path for this configuration */
    private final String filePath;

    /** the un-localized properties for this configuration */
    private final Map<String, PropertyToken> props;

    /**
     * No file path is passed; one is used only if the loaded properties carry it.
     */
    public static final Configuration_ createInstance(LoadedProperties loaded) {
        return new Configuration_(loaded.getName(), loaded.getProperties());
    }

    /**
     * Returns null only for null input; input with no markers comes back unchanged as one fixed
     * token.
     */
    public static final String getPropertyValue(String propertyValue) {
        PropertyToken token = parseProperty(propertyValue);
        if (token == null) {
            return null;
        }
        return eval(token);
    }

    /**
     * The locale is applied to every token in the chain, not only the first.
     */
    public static final String getPropertyValue(String propertyValue, TractionLocale locale) {
        PropertyToken token = parseProperty(propertyValue);
        if (token == null) {
            return null;
        }
        return eval(token, t -> t.eval(locale));
    }

    @VisibleForTesting
    final static PropertyToken parseProperty(String property) {
        if (property == null) {
            return null;
        }
        PropertyToken ret = null;
        PropertyToken prev = null;

        StringBuilder fixed = new StringBuilder();
        char[] c = property.toCharArray();
        for (int i = 0; i < c.length; i++) {
            boolean isKey = false; // so we can skip appends

            switch (c[i]) {
            case '#':
                // A "#{" without a valid closing brace is kept as literal text, so "#{a b}" stays
                // as typed.
                if (i+1 < c.length && c[i+1] == '{') {
                    int close = findCloseBrace(c, i+2);

                    if (close != -1) {
                        int start = i+2;

                        // note this might be empty after trim.
                        String key = StringUtil.getTrimmedString(c, start,  close-start);
                        String bundle = null; // default gets mapped in TractionLocale

                        // An empty or all-whitespace key such as "#{ }" is dropped, and its
                        // characters are not copied to the output.
                        if (!key.isEmpty()) {
                            // parameterized for locale ... lazy evaluated.
                            int pound = key.indexOf('#');
                            // Only the first '#' splits: in "a#b#c" the bundle is "a" and the key
                            // is "b#c".
                            if (pound != -1) {
                                bundle = StringUtil.getTrimmedSubstring(key, 0, pound);
                                key = StringUtil.getTrimmedSubstring(key, pound+1);
                            }

                            // first add the fixed
                            if (!fixed.isEmpty()) {
                                // Text before the key becomes its own token so that order is kept.
                                FixedPropertyToken f = new FixedPropertyToken(fixed.toString());
                                if (ret == null) {
                                    ret = f;
                                }
                                if (prev != null) {
                                    prev.setNext(f);
                                }
                                prev = f;
                            }

                            // then the key token
                            i18nPropertyToken tok = new i18nPropertyToken(bundle, key);
                            if (ret == null) {
                                ret = tok;
                            }
                            if (prev != null) {
                                prev.setNext(tok);
                            }
                            prev = tok;
                            fixed = new StringBuilder();
                            isKey = true; // nothing else to do
                            // The loop's i++ then steps past the closing brace.
                            i = close; // advance to close
                        }
                    }
                }
                // When no key was made, control falls through to default and the '#' is appended
                // like any other character.
                if (isKey) {
                    break;
                }
                // else fall through and treat new '#' as a fixed char
            default:
                // appending #, for example, of someone just did: "#important"
                fixed.append(c[i]);
                break;
            }
        }

        // if no instances of valid #{} then ret is still null
        // and the "fixed" string builder contains all the chars
        if (!fixed.isEmpty()) {
            // Trailing text after the last key, or the whole string when there was no key.
            FixedPropertyToken tok = new FixedPropertyToken(fixed.toString());
            if (ret == null) {
                ret = tok;
            }
            if (prev != null) {
                prev.setNext(tok);
            }
        }
        if (ret == null) {
            // let's just make it simple and put something there in the chain
            ret = new FixedPropertyToken("");
        }
        return ret;
    }

    /**
     * Returns the index of the first '}' from curindex, or -1 if a character forbidden in keys
     * comes first or the end is reached. '#' and '.' are allowed, so bundle separators pass.
     */
    private final static int findCloseBrace(char[] c, int curindex) {
        // note, we don't allow certain chars to be used for the keys
        for (int i = curindex; i < c.length; i++) {


            switch (c[i]) {
            case ' ':  // fall through
            case '\t': return -1;
            case '\r':  // fall through
            case '\n': return -1;
            case '$': // fall through
            case '%': // fall through
            case '&': // fall through
            case '*': // fall through
            case '+': // fall through
            case ',': // fall through
            case '/': // fall through
            case ':': // fall through
            case ';': // fall through
            case '<': // fall through
            case '=': // fall through
            case '>': // fall through
            case '[': // fall through
            case '\\': // fall through
            case ']': // fall through
            case '^': // fall through
            case '`': // fall through
            case '{': // fall through
            case '|': // fall through
            case '~': // fall through
            case '!': // fall through
            case '\"': // fall through
            case '\'': // fall through
            case '(': // fall through
            case ')': return -1;
            case '}': return i;  // successful find
            default:         continue;
            }
         }
        return -1;
    }

    /**
     * Returns the mapping of String keys to {@link PropertyToken}s that will be used to evaluate
     * the localized value of any given property.
     *
     * @param <K> the type of supplied property map keys
     * @param <V> the type of supplied property map values
     * @param suppliedProps the input map
     * @param parseValues {@code true} if the values are to be parsed for i18n property tokens;
     *  {@code false} if not
     * @return the map to use for internal evaluation/storage
     */
    private final static <K, V> Map<String, PropertyToken> getTokenizedProperties(
            Map<K, V> suppliedProps, boolean parseValues) {
        // Null or empty input gives an empty immutable map.
        if (CollectionsUtil.isNullOrEmpty(suppliedProps)) {
            return ImmutableMap.of();
        }

        // ImmutableMap.Builder throws on duplicate keys, so two entries whose keys have the same
        // string form make construction fail.
        ImmutableMap.Builder<String, PropertyToken> builder = ImmutableMap.builder();
        /*
         * Variable capture: the tokenizer either just creates a FixedPropertyToken, or actually
         * parses the value for any i18n properties. This depends on the parseValues input
         */
        Function<String, PropertyToken> tokenizer = getTokenizer(parseValues);
        for (Map.Entry<K, V> entry : suppliedProps.entrySet()) {
            String key = Objects.toString(entry.getKey(), null); // don't want any toString() oddities
            // Null keys are dropped rather than stored.
            if (key == null) { // mapping a null key is surprising (even if allowed into this map by hashing) and likely to cause trouble
                continue;
            }
            String value = Objects.toString(entry.getValue(), null); // don't want any toString() oddities
            // A null value is left out, so getProperty on that key returns null as for a missing
            // key.
            if (value == null) { // don't map properties whose values are null because that's really what we mean
                continue;
            }

            builder.put(key, tokenizer.apply(value));
        }
        return builder.build();
    }

    /**
     * Method that decides what file path to use for a {@link Configuration} constructing from the given
     * properties and the argument file path.
     * <br>
     * Specifically, this method checks to see if the argument properties has a value for the key
     * {@link SpecialConfigurationProperty#FILEPATH}---if it does, then that will be used for the file
     * path, otherwise the suggested path argument will be used.
     *
     * @param suppliedProps the argument properties
     * @param filepath the suggested path, which could be {@code null}
     * @return the file path to use
     */
    private final static String getUseFilePath(Map<?, ?> suppliedProps, String filepath) {
        // A path found in the properties overrides the filepath argument.
        if (suppliedProps == null) {
            return filepath;
        }

        String fromProps = Objects.toString(suppliedProps.get(SpecialConfigurationProperty.FILEPATH.key), null);
        if (fromProps == null) {
            return filepath;
        }
        return fromProps;
    }

    /**
     * Returns the {@link Function} to map strings into {@link PropertyToken}s.
     *
     * @param parseValues {@code true} if the values are to be parsed for i18n property tokens;
     *  {@code false} if not
     * @return the tokenizer
     */
    private final static Function<String, PropertyToken> getTokenizer(boolean parseValues) {
        // With parseValues false, "#{x}" is kept as literal text.
        return parseValues
                ? Configuration_::parseProperty
                : FixedPropertyToken::new;
    }

    private final static String eval(PropertyToken tok) {
        return eval(tok, PropertyToken::eval);
    }

    /**
     * Null token returns null; a single token skips the StringBuilder.
     */
    private final static String eval(PropertyToken tok, Function<PropertyToken, String> evaluator) {
        if (tok == null) {
            return null;
        }

        PropertyToken next = tok.getNext();
        if(next == null) {
            return evaluator.apply(tok); // single
        }

        StringBuilder ret = new StringBuilder();
        do {
            ret.append(evaluator.apply(tok));
        } while ((tok = tok.getNext()) != null);

        return ret.toString();
    }

    /**
     * @param source the configuration whose path and properties are shared
     * @param name the name of the configuration
     */
    protected Configuration_(Configuration_ source, String name) {
        // Shares the token map of source without copying; this is fine as that map is immutable.
        this.name = name;
        this.filePath = source.filePath;
        this.props = source.props;
    }

    /**
     * @param name the name of the configuration
     * @param suppliedProps the properties for this configuration
     */
    public <K, V> Configuration_(String name, Map<K, V> suppliedProps) {
        this(name, suppliedProps, null);
    }

    /**
     * @param name the name of the configuration
     * @param suppliedProps the properties for this configuration
     * @param filepath the source path for this configuration
     */
    public <K, V> Configuration_(String name, Map<K, V> suppliedProps, String filepath) {
        this(name, suppliedProps, filepath, true);
    }

    /**
     * @param name the name of the configuration
     * @param suppliedProps the properties for this configuration
     * @param filepath the source path for this configuration
     * @param parseValues {@code true} to have this new instance's map of {@link PropertyToken}s be
     *  created by parsing the string values for i18n keys; {@code false} to have the values simply
     *  tokenized as {@link FixedPropertyToken}s and no parsing of i18n properties is done within the
     *  data structure of this instance
     */
    public <K, V> Configuration_(String name, Map<K, V> suppliedProps, String filepath, boolean parseValues) {
        this.name = name;
        // The path must be decided from the raw map before tokenizing.
        this.filePath = getUseFilePath(suppliedProps, filepath);
        this.props = getTokenizedProperties(suppliedProps, parseValues);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append(getClass().getName());
        ret.append('[');
        ret.append(getName());
        ret.append(']');
        String path = getPath();
        if (path != null) {
            ret.append(':');
            // Written only when a path exists, for example "tsi.config.Configuration_[b]:path".
            ret.append(getPath());
        }
        return ret.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getPath() {
        return filePath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getProperty(String name) {
        // "name" falls back to the configuration name only when the properties do not define it.
        if ("name".equals(name) && !props.containsKey("name")) {
            return this.name;
        }
        return getLocalizedProperty(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String[] getPropertyNames() {
        // The fallback "name" is not listed unless it is a real property.
        Set<String> keySet = props.keySet();
        return keySet.toArray(new String[keySet.size()]);
    }


    private final String getLocalizedProperty(String name) {
        return eval(getPropertyToken(name));
    }

    public final String getRawProperty(String name) {
        // Joins the tokens' raw text instead of their evaluated values.
        return eval(getPropertyToken(name), PropertyToken::getRaw);
    }

    private final PropertyToken getPropertyToken(String name) {
        return props.get(name);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public Map<String, String> getTemplateSettings() {
        // look up the template settings by the file path
        String path = getPath();
        // Lookup is by path; configurations built without one pass null.
        return FileTemplate_.getTemplateSettings(path);
    }
}

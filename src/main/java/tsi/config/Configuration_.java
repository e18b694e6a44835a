package tsi.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * A configuration file.
 * 
 * <h2>Internationalized properties</h2>
 * The values in the properties file can contain localized strings
 * in the format {@code #{key}} or {@code #{@bundle#key}}.
 * <p/>
 * <em>Note:</em> when using {@code #{@bundle#key}}, the first character is the "at" symbol.
 * <p/>
 * <strong>Examples</strong>
 * <ul>
 * <li><code>#{localized string}</code> &rarr; the content of a string property with key {@code localized string}
 * from the system default bundle</li> 
 * <li><code>#{@mybundle#localized string}</code> &rarr; the content of a string property with key {@code localized string}
 * from the bundle identified by the symbol {@code mybundle}</li>
 * </ul>
 */
public class Configuration_ implements Configuration
{
	public static final char I18N_START_CHAR = '#';
	public static final char I18N_OPEN_CHAR = '{';
	public static final char I18N_CLOSE_CHAR = '}';
	public static final char I18N_BUNDLE_KEY_SEPARATOR_CHAR = '#';
	public static final char I18N_BUNDLE_MARKER_CHAR = '@';

	private final String name;
    private final String filePath;
    private final Map<String, PropertyToken> props;

    public static final Configuration_ createInstance(LoadedProperties loaded) {
        return new Configuration_(loaded.getName(), loaded.getProperties());
    }

    public static final String getPropertyValue(String propertyValue) {
        PropertyToken token = parseProperty(propertyValue);
        if (token == null) {
            return null;
        } else {
            return eval(token);
        }
    }

    public static final String getPropertyValue(String propertyValue, TractionLocale locale) {
        PropertyToken token = parseProperty(propertyValue);
        if (token == null) {
            return null;
        } else {
            return eval(token, t -> t.eval(locale));
        }
    }

    @VisibleForTesting
    static final PropertyToken parseProperty(String property) {
        if (property == null) {
            return null;
        }

        PropertyToken ret = null;
        PropertyToken prev = null;

        StringBuilder fixed = new StringBuilder();
        final char[] c = property.toCharArray();

        for (int i = 0; i < c.length; i++) {
            switch (c[i]) {
            case I18N_START_CHAR:
                // see if we have an I18N token
                boolean isKey = false;
                // A '#' starts a key only when '{' follows directly and a valid close brace is
                // found; otherwise it is kept as literal text.
                if ((i + 1 < c.length) && (c[i + 1] == I18N_OPEN_CHAR)) {
                    int close = findCloseBrace(c, i + 2);
                    if (close != -1) {
                        int start = i + 2;
                        String key = StringUtil.getTrimmedString(c, start, close - start);
                        String bundle = null;
                        // An empty key such as "#{}" is not a token, so the whole sequence stays
                        // as text.
                        if (!key.isEmpty()) {
                            int pound = key.indexOf(I18N_BUNDLE_KEY_SEPARATOR_CHAR);
                            // Only the first separator splits bundle from key; the bundle part
                            // keeps any leading '@' as written.
                            if (pound != -1) {
                                bundle = StringUtil.getTrimmedSubstring(key, 0, pound);
                                key = StringUtil.getTrimmedSubstring(key, pound + 1);
                            }

                            // dump what we have in the fixed buffer
                            if (!fixed.isEmpty()) {
                                FixedPropertyToken f = new FixedPropertyToken(fixed.toString());
                                if (ret == null) {
                                    ret = f;
                                }
                                if (prev != null) {
                                    prev.setNext(f);
                                }
                                prev = f;
                            }

                            // create and append this token
                            i18nPropertyToken tok = new i18nPropertyToken(bundle, key);
                            if (ret == null) {
                                ret = tok;
                            }
                            if (prev != null) {
                                prev.setNext(tok);
                            }
                            prev = tok;
                            fixed = new StringBuilder();
                            isKey = true;

                            // advance
                            i = close;
                        }
                    }
                }

                // unless we consumed a key, we use default behavior of digesting the # char
                if (isKey) {
                    break;
                }

                // digest the start char and fall through to a normal one below
            default:
                fixed.append(c[i]);
                break;
            }
        }

        // dump the rest in the buffer to a fixed token
        if (!fixed.isEmpty()) {
            FixedPropertyToken tok = new FixedPropertyToken(fixed.toString());
            if (ret == null) {
                ret = tok;
            }
            if (prev != null) {
                prev.setNext(tok);
            }
        }

        // none?
        if (ret == null) {
            ret = new FixedPropertyToken("");
        }

        return ret;
    }

    /**
     * Returns the index of the first '}' from curindex, or -1 if whitespace or a listed
     * punctuation character comes first or the input ends. '@', '#', '.', '-' and '_' are allowed,
     * which is what lets bundle syntax through.
     */
    private static final int findCloseBrace(char[] c, int curindex) {
        // gives up as soon as a whitespace or non-key char is found
        for (int i = curindex; i < c.length; i++) {
            switch (c[i]) {
            case '!': case '"': case '$': case '%': case '&': case '\'': case '(': case ')':
            case '*': case '+': case ',': case '/': case ':': case ';': case '<': case '=':
            case '>': case '[': case /* escape char */'\\': case ']': case '^': case '`':
            case '{': case '|': case '~':
            case '\t': case '\n': case '\r': case ' ':
            	return -1;
            case I18N_CLOSE_CHAR:
                return i;
            default:
                break;
            }
        }

        return -1;
    }

    /**
     * Entries with a null key or null value are dropped; keys and values are converted with
     * toString. The builder throws if two keys give the same string.
     */
    private static final <K,V> Map<String,PropertyToken> getTokenizedProperties(Map<K,V> suppliedProps, boolean parseValues)
    {
		if (CollectionsUtil.isNullOrEmpty(suppliedProps)) {
			return ImmutableMap.of();
		}
		ImmutableMap.Builder<String, PropertyToken> builder = ImmutableMap.builder();
		Function<String, PropertyToken> tokenizer = getTokenizer(parseValues);
		for (Map.Entry<K, V> entry : suppliedProps.entrySet()) {
            String key = Objects.toString(entry.getKey(), null);
            if (key == null) {
				continue;
			}
			String value = Objects.toString(entry.getValue(), null);
			if (value == null) {
				continue;
			}
			builder.put(key, tokenizer.apply(value));
		}
		return builder.build();
	}

    /**
	 * Get the file path
	 *
	 * @param suppliedProps Supplied properties; can be <code>null</code>
	 * @param filepath Supplied filepath; can be  <code>null</code>
	 *
	 * @return Return the value of {@link SpecialConfigurationProperty#FILEPATH} in the properties if present, else return
	 * the supplied filepath
	 */
	private static final String getUseFilePath(Map<?, ?> suppliedProps, String filepath) {
		if (suppliedProps == null) {
			return filepath;
		}

		// A file-path entry in the properties overrides the path passed in.
		String fromProps = Objects.toString(suppliedProps.get(SpecialConfigurationProperty.FILEPATH.key), null);
		if (fromProps == null) {
			return filepath;
		}

		return fromProps;
	}

	private static final Function<String, PropertyToken> getTokenizer(boolean parseValues)
	{
		if (parseValues) {
			return Configuration_::parseProperty;
		} else {
			return FixedPropertyToken::new;
		}
	}

    private static final String eval(PropertyToken tok) {
        return eval(tok, t -> t.eval(null));
    }

    /**
     * Concatenates the evaluated tokens in order. A single token is returned directly, with no
     * builder. A null token means the property is absent and gives null.
     */
    private static final String eval(PropertyToken tok, Function<PropertyToken, String> evaluator) {
        if (tok == null) {
            return null;
        }

        final PropertyToken next = tok.getNext();
        if (next == null) {
            return evaluator.apply(tok);
        }

        StringBuilder ret = new StringBuilder();
        do {
            ret.append(evaluator.apply(tok));
        } while ((tok = tok.getNext()) != null);
        return ret.toString();
    }

    /**
     * Internal copy constructor
     */
    protected Configuration_(Configuration_ source, String name)
    {
        this.name = name;
        this.filePath = source.filePath;
        this.props = source.props;
    }

	public <K, V> Configuration_(String name, Map<K, V> suppliedProps)
    {
        this(name, suppliedProps, (String)null);
    }

	public <K, V> Configuration_(String name, Map<K, V> suppliedProps, String filepath)
    {
        this(name, suppliedProps, filepath, true);
    }

	/**
	 * With parseValues false, each value becomes one fixed token, so "#{...}" sequences are kept
	 * as literal text.
	 */
	public <K, V> Configuration_(String name, Map<K, V> suppliedProps, String filepath, boolean parseValues)
    {
		this.name = name;
		this.filePath = getUseFilePath(suppliedProps, filepath);
		this.props = getTokenizedProperties(suppliedProps, parseValues);
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append(this.getClass().getName());
        ret.append('[');
        ret.append(getName());
        ret.append(']');

        String path = getPath();
        if (path != null) {
            ret.append(':');
            ret.append(getPath());
        }

        return ret.toString();
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String getPath() {
        return this.filePath;
    }

    @Override
    public final String getProperty(String name)
    {
        // special one?
        if ("name".equals(name) && !props.containsKey("name")) {
            return this.name;
        }

        return getLocalizedProperty(name);
    }

    @Override
    public final Set<String> getPropertyNames()
    {
        return Collections.unmodifiableSet(this.props.keySet());
    }

    private final String getLocalizedProperty(String name)
    {
        return eval(getPropertyToken(name));
    }

    /**
     * Gives the value with i18n markers unresolved rather than localized.
     */
    public final String getRawProperty(String name)
    {
        return eval(getPropertyToken(name), PropertyToken::getRaw);
    }

    private final PropertyToken getPropertyToken(String name)
    {
        return this.props.get(name);
    }

    @Override
    public void putProperty(String name, String value) {
        throw new UnsupportedOperationException("read-only configuration: " + getName());
    }

    /** A configuration file is read-only here: there is never anything to commit. */
    @Override
    public int commitChanges(AdminRecord ar) {
        return COMMIT_NO_CHANGES;
    }

    @Override
	public Map<String, String> getTemplateSettings() {
		return FileTemplate_.getTemplateSettings(getPath());
	}

}

package com.bralatix.sdk.mail.input;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Base for rules that pick one header or pseudo-header, run a regex over its values and return the
 * first non-null match; a non-matching or invalid rule yields getInvalidMatch().
 */
public abstract class AbstractHeaderMatcher<T>
	implements HeaderMatcher<T>, ComplexProperty, GetProperty {

	/**
	 * A map of "pseudo-headers" (i.e. not RFC-822 format headers) to actual headers.
	 */
	protected static final ImmutableMap<String, List<String>> name2multiHeaders;
	static {
		try {
			// Keys must be lower case, since getHeaderNames looks them up with
			// headerName.toLowerCase(); "Recipient" and "RECIPIENT" both expand to the same list.
			name2multiHeaders = ImmutableMap.of(
					"recipient",
					ImmutableList.of("To", "Cc", "Delivered-To", "X-Delivered-To"),
					"bcc",
					ImmutableList.of("Delivered-To", "X-Delivered-To")
					);
        } catch (RuntimeException e) {
            // The failure is reported before rethrowing so that the class initialization error,
            // which later access only reports as NoClassDefFoundError, still leaves its cause in
            // the log.
            Debug.reportStaticInitializerError(e);
            throw e;
        }
	}
	
	/**
	 * The name for the property when the header to examine 
	 * in a regex is specified for a non-standard rule.
	 */
	public static final String PROP_NAME_HEADER_NAME = "header";

	/**
	 * The property name for a regex to match against a header
	 * for a non-standard rule.
	 */
	public static final String PROP_NAME_REGEX_PATTERN = "regex";


	/**
	 * The name of the header (or pseudo-header) to examine.
	 */
	private volatile String headerName;

	/**
	 * The regex as a string.
	 * Used just for reporting/saving.  Not used during matching.
	 */
	private volatile String regexPatternStr;

	
	/**
	 * The regex pattern; may be null if {@link #validRegex} is false.
	 */
	private volatile Pattern regexPattern;

	/**
	 * False if compiling the regex fails.
	 */
	private volatile boolean validRegex;
	

	
	@Override
	public boolean loadInstance(GetProperty loader) {
	    headerName = SimpleProperties.loadString(loader, PROP_NAME_HEADER_NAME, null);
	    regexPatternStr = SimpleProperties.loadString(loader, PROP_NAME_REGEX_PATTERN, null);

        // Both header and regex are required; a missing one makes the load fail and leaves the
        // earlier pattern and validity flag unchanged.
        if (headerName != null && regexPatternStr != null) {
       
            try {
                StringBuilder usePatternStr = new StringBuilder();
                usePatternStr.append(regexPatternStr);

                // Matching ignores case and lets ^ and $ match at each line of a folded or
                // multi-line header value.
                regexPattern = Pattern.compile(usePatternStr.toString(), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
                validRegex= true;
            } catch (PatternSyntaxException e) {
                Debug.logWarning(Debug.setup, e, 
                        "Cannot compile regex pattern string '" + regexPatternStr + "' for standard mail entry routing rule:");
                validRegex = false; 
            }

            // A bad regex still counts as a successful load so the rule can be saved back
            // unchanged; it just never matches, because isValid() is false.
            return true;
            
        } else {
            // Either the header attribute or the regex attribute is null, so this is not valid.
            return false;
        }
		
	}

    @Override
    public void saveInstance(GetPutProperty writer) {
        SimpleProperties.saveString(writer, PROP_NAME_HEADER_NAME, headerName);
        SimpleProperties.saveString(writer, PROP_NAME_REGEX_PATTERN, regexPatternStr);
    }

	@Override
	public String getProperty(String propertyName) {
		if (PROP_NAME_HEADER_NAME.equals(propertyName)) {
			return headerName;
		}
		else if (PROP_NAME_REGEX_PATTERN.equals(propertyName)) { 
			return regexPatternStr;
		}
		else {
			return null;
		}
	}

	
	@Override
	public Set<String> getPropertyNames() {
		return ImmutableSet.of(PROP_NAME_HEADER_NAME, PROP_NAME_REGEX_PATTERN);
	}

	public boolean isValid() {
		return validRegex;
	}

	public final Pattern getRegexPattern() { 
		return regexPattern; 
	}

	public final List<String> getHeaderNames() { 
		// Throws NullPointerException if called before a successful load, because headerName is
		// still null.
		List<String> ret = name2multiHeaders.get(headerName.toLowerCase());
		if (ret != null) { 
			return ret;
		}
		else { 
			// Any name not in the pseudo-header map is treated as a literal header name.
			return Collections.singletonList(headerName);
		}
	}	

	
	/**
	 * @return {@link #getInvalidMatch()} if nothing matched
	 */
	@Override
	public T getMatched(Context context, EmailHeaders parsedHeaders) {
	    if (!isValid()) { 
	    	return getInvalidMatch();
	    }
	    // Headers are tried in list order, so for "recipient" a To match wins over a Cc or
	    // Delivered-To match.
	    for (String name : getHeaderNames()) { 
	    	T candidate = tryToFindMatch(context, name, parsedHeaders.getHeaders(name));
	    	if (candidate != null) { 
				return candidate;
			}
	    }
	    return getInvalidMatch();
	}

	protected abstract T getInvalidMatch();
	
	
	private final T tryToFindMatch(Context context, String name, List<String> values) {
		Debug.mail.println("[", getDebugName(), "] attempting to match header ", name);

		// A header missing from the message is simply skipped, and the next name in the list is
		// tried.
		if (CollectionsUtil.isNullOrEmpty(values)) {
			Debug.mail.println(" - No such header.");
			return null;
		}
		// Repeated headers are tried one value at a time; the first value that matches decides the
		// result.
		for (String oneVal : values) { 
			T candidate = tryToFindMatch(context, name, oneVal);
			if (candidate != null) { 
				return candidate;
			}
		}
		return null;
	}

	/**
	 * @return null if this value for this header did no match.
	 */
	protected abstract T tryToFindMatch(Context context, String headerName, String headerValue);

	protected String getDebugName() { 
		return "Standard Routing";
	}
	
	
	@Override
	public String toString() {
	    StringBuilder ret = new StringBuilder();
        ret.append(headerName);
	    ret.append(':');
	    ret.append(regexPatternStr);
	    if (!validRegex) {
	        ret.append(" (invalid regex)");
	    }
	    return ret.toString();
	}

}

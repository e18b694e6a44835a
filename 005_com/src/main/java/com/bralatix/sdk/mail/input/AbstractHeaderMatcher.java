/*
 * Base for rules that pick a result from an email's headers using a configured header name and
 * regular expression. loadInstance reads both from a property store and compiles the pattern.
 * getMatched then expands the header name to one or more real headers, walks their values in order
 * and hands each value to the subclass's tryToFindMatch, returning the first non-null result.
 * Subclasses also supply getInvalidMatch, which is returned when the regex did not compile or
 * nothing matched.
 */
package com.bralatix.sdk.mail.input;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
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
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class AbstractHeaderMatcher<T> 
    implements HeaderMatcher<T>, ComplexProperty, GetProperty {  
    
    /**
     * Aliases, keyed by lowercased name, to the real headers searched in list order; names not
     * listed here are searched as given.
     */
    protected static final ImmutableMap<String, List<String>> name2multiHeaders;
    static {
        try {
            name2multiHeaders = ImmutableMap.of(
                "recipient", ImmutableList.of("To", "Cc", "Delivered-To", "X-Delivered-To"),
                "bcc", ImmutableList.of("Delivered-To", "X-Delivered-To")
                );
        } catch (final RuntimeException e) {
            // Logs the failure before rethrowing, so the class initialization error is reported.
            Debug.reportStaticInitializerError(e);
            throw e;
        }
    }

    public static final String PROP_NAME_HEADER_NAME = "header";
    public static final String PROP_NAME_REGEX_PATTERN = "regex";
    
    private volatile String headerName;
    private volatile String regexPatternStr;
    
    private volatile Pattern regexPattern;
    private volatile boolean validRegex;
    
    @Override
    public boolean loadInstance(GetProperty store) {
        headerName = SimpleProperties.loadString(store, PROP_NAME_HEADER_NAME, null);
        regexPatternStr = SimpleProperties.loadString(store, PROP_NAME_REGEX_PATTERN, null);
        
        // If either property is missing the load fails, and the pattern and validRegex keep
        // whatever an earlier load set.
        if (!(headerName != null && regexPatternStr != null)) {
            return false;
        }
        
        try {
            final StringBuilder usePatternStr = new StringBuilder();
            usePatternStr.append(regexPatternStr);
            // Matching ignores case, and ^ and $ anchor at each line of a multi-line header value.
            regexPattern = Pattern.compile(usePatternStr.toString(), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            validRegex = true;
        } catch (final PatternSyntaxException e) {
            // A bad pattern still loads successfully but marks the matcher invalid, so getMatched
            // returns getInvalidMatch instead of throwing.
            Debug.logWarning(Debug.setup, e, "Cannot compile regex pattern string '" + regexPatternStr + "' for standard mail entry routing rule:");
            validRegex = false;
        }
        
        return true;
    }
    
    @Override
    public void saveInstance(GetPutProperty store) {
        SimpleProperties.saveString(store, PROP_NAME_HEADER_NAME, headerName);
        SimpleProperties.saveString(store, PROP_NAME_REGEX_PATTERN, regexPatternStr);
    }

    @Override
    public String getProperty(String propName) {
        if (PROP_NAME_HEADER_NAME.equals(propName)) {
            return headerName;
        }

        if (PROP_NAME_REGEX_PATTERN.equals(propName)) {
            return regexPatternStr;
        }
      
        return null;
    }
    
    @Override
    public String[] getPropertyNames() {
        return new String[] {
            PROP_NAME_HEADER_NAME, PROP_NAME_REGEX_PATTERN
        };
    }
    
    public boolean isValid() {
        return validRegex;
    }
    
    public final Pattern getRegexPattern() {
        return regexPattern;
    }
    
    /**
     * Requires a loaded headerName. For example, "Recipient" lowercases to "recipient" and yields
     * To, Cc, Delivered-To and X-Delivered-To, while "Subject" has no alias and yields just
     * "Subject" with its case kept.
     */
    public final List<String> getHeaderNames() {
        final List<String> ret = name2multiHeaders.get(headerName.toLowerCase());
        if (ret != null) {
            return ret;
        }
        
        return Collections.singletonList(headerName);
    }
    
    /**
     * The search stops at the first hit: with "recipient", a match in Cc is returned and
     * Delivered-To is never examined. A null from tryToFindMatch means that value did not match.
     */
    @Override
    public T getMatched(Context context, EmailHeaders parsedHeaders) {
        if (!isValid()) {
            return getInvalidMatch();
        }
        
        for (final String hn : getHeaderNames()) {
            final T candidate = tryToFindMatch(context, hn, parsedHeaders.getHeaders(hn));
            if (candidate != null) {
                return candidate;
            }
        }
        
        return getInvalidMatch();
    }
    
    protected abstract T getInvalidMatch();
    
    /**
     * Tries each value of one header in order; a null or empty value list means the header is
     * absent and yields null.
     */
    private final T tryToFindMatch(Context context, String hn, List<String> hv) {
        Debug.mail.println("[", this.getDebugName(), "] attempting to match header ", hn);
        
        if (CollectionsUtil.isNullOrEmpty(hv)) {
            Debug.mail.println(" - No such header.");
            return null;
        }
        
        for (final String oneVal : hv) {
            final T candidate = tryToFindMatch(context, hn, oneVal);
            if (candidate != null) {
                return candidate;
            }
        }
        
        return null;
    }
    
    /**
     * Returns the result for one header value, or null when it does not match, which lets the
     * search continue.
     */
    protected abstract T tryToFindMatch(Context context, String headerName, String value);
    
    protected String getDebugName() {
        return "Standard Routing";
    }
    
    @Override
    public String toString() {
        final StringBuilder ret = new StringBuilder();
        
        ret.append(headerName);
        ret.append(':');
        ret.append(regexPatternStr);

        // Before any load validRegex is false, so an unloaded matcher prints as null:null (invalid
        // regex).
        if (!validRegex) {
            ret.append(" (invalid regex)");
        }
        
        return ret.toString();
    }


}

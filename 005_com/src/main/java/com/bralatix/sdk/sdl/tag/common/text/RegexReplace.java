/*
 * Replaces every match of the "regex" attribute in the body with the "replace" attribute, which
 * defaults to empty. PatternProvider, also used by RegexMatches, compiles the pattern. A
 * fixed-text pattern is compiled once and cached in a PatternWrapper, while a pattern built from
 * expressions is recompiled for each scope. A missing pattern, an invalid pattern or a failed
 * replacement is logged, and the input is returned unchanged.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;
import com.bralatix.sdk.util.log.Debug;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Uses a regex to replace content with a static value.  For example, given the
 * input text "abc 123.  xyz 456." the regex and replace value like "[0-9]+" and "#"
 * would return "abc #.  xyz #.".
 */
public class RegexReplace extends SimpleTransformingTag {

    public static final String ATTR_REGEX = "regex";
    public static final String ATTR_REPLACE = "replace";
    
    /**
     * This is created on the first getPattern call.
     */
    private volatile PatternProvider patternProvider;

    /**
     * The wrapper lets the cache hold a null pattern, meaning that the pattern is known to be
     * missing or invalid. That is distinct from a null cache, which means nothing has been
     * computed yet.
     */
    private static final class PatternWrapper {
        
        private final Pattern pattern;
        
        private PatternWrapper(Pattern pattern) {
            this.pattern = pattern;
        }

        public final Pattern getPattern() {
            return pattern;
        }
        
    }

    public static final class PatternProvider {
        
        private final Tag tag;
        private final String attributeName;
        private volatile PatternWrapper cached;
        
        public PatternProvider(final Tag tag, final String attributeName) {
            this.tag = tag;
            this.attributeName = attributeName;
        }

        public final Pattern getPattern(final Scope scope) {
            // Once anything is cached, including a null pattern, the attribute isn't read again.
            if (cached != null) {                
                return cached.getPattern();
            }
            
            final Attribute regexPatternAttr = tag.getAttributeByName(attributeName);
            if (regexPatternAttr == null) {
                Debug.logWarning(Debug.sdl, "The required attribute " + attributeName + " for the tag " + tag.getConfiguration().getName() + " is missing.", scope);
                // Caching null means the missing-attribute warning is logged only once, and later
                // calls return null at the cache check.
                cached = new PatternWrapper(null);
                return null;
            }

            // Fixed text evaluates the same in every scope, so compiling it once is enough. Other
            // attributes are evaluated and compiled on each call.
            if (regexPatternAttr.isFixedText()) {
                return getOrCreatePattern(scope, regexPatternAttr);
            }
            
            return createPatternFromAttribute(scope, regexPatternAttr);
        }
        
        private final Pattern createPatternFromAttribute(final Scope scope, final Attribute regexPatternAttr) {
            String regexPatternSpec = regexPatternAttr.eval(scope);
            Pattern pattern;
            try {
                pattern = Pattern.compile(regexPatternSpec);
            } catch (RuntimeException e) {
                Debug.logWarning(Debug.sdl, "There was a problem creating a regular expression pattern from the pattern specification \"" + regexPatternSpec + "\".", scope);
                pattern = null;
            }
            return pattern;
        }
        
        private final Pattern getOrCreatePattern(final Scope scope, final Attribute regexPatternAttr) {
            // The first call compiles the pattern and caches it, even when compilation failed.
            if (cached == null) {
                cached = new PatternWrapper(createPatternFromAttribute(scope, regexPatternAttr));
            }
            return cached.getPattern();
        }
    }

    @Override
    protected final String applyTransformation(final Scope scope, final String output) {
        
        // compile a pattern
        Pattern pattern = getPattern(scope);
        // Without a pattern, the input passes through unchanged.
        if (pattern == null) {
            Debug.logWarning(Debug.sdl, new NullPointerException("Pattern"), getName() + " requires a Pattern", scope);
            return output;
        }
        
        // what to replace it with--empty by default
        final String replace = StringUtils.defaultString(getAttributeValue(ATTR_REPLACE, scope));
        
        // do the replace
        try {
            // In the replacement, $ and backslash have Matcher's special meanings, so "$1" inserts
            // group 1. A reference to a group that doesn't exist throws, and the exception is
            // caught below.
            return pattern.matcher(output).replaceAll(replace);
        } catch (RuntimeException e) {
            Debug.logWarning(Debug.sdl, e, "Pattern " + pattern + "; input text \"" + output + "; replacement \"" + replace + "\"", scope);
        }
        
        // This is reached only when replaceAll threw.
        return output;

    }
    
    /**
     * The provider is built on first use and then reused, so its cache persists across
     * evaluations.
     */
    private final Pattern getPattern(final Scope s) {
        if (patternProvider == null) {
            patternProvider = new PatternProvider(this, ATTR_REGEX);
        }
        return patternProvider.getPattern(s);
    }

}

package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;
import com.bralatix.sdk.util.log.Debug;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * This tag replaces text in the output of its child tags that matches a regular expression. 
 * A regular expression given as fixed text is compiled once and cached; any other regular
 * expression is evaluated and compiled each time the tag runs.
 * <p>
 * The matching is case-sensitive unless the pattern itself says otherwise.
 * 
 * <h2>Attributes</h2>
 * <ul>
 * <li>regex
 * <li>replace
 * </ul>
 * 
 *
 */
public class RegexReplace extends SimpleTransformingTag {

    public static final String ATTR_REGEX   = "regex"; //$NON-NLS-1$
    public static final String ATTR_REPLACE = "replace"; //$NON-NLS-1$
    
    /**
     * Created lazily on first use; may be built more than once under concurrent first calls, which
     * only costs a duplicate provider.
     */
    private volatile PatternProvider patternProvider;
    
    /**
     * Constructs this tag from its configuration.
     * @param config object giving this tag its configuration
     */
    public RegexReplace(Configuration config) {
        super(config);
    }

    @Override
    protected final String applyTransformation(Scope scope, String output) {
        // Prepare input
        Pattern pattern = getPattern(scope);
        // A missing or uncompilable regex leaves the child output unchanged instead of failing the
        // page.
        if(pattern == null) {
            Debug.logWarning(Debug.sdl, 
                    new NullPointerException("Pattern"), 
                    getName() + " requires a Pattern", scope); //$NON-NLS-1$ //$NON-NLS-2$
            return output;
        }
        // A missing replace attribute becomes the empty string, so matches are deleted.
        String replace = StringUtils.defaultString(getAttributeValue(ATTR_REPLACE, scope));
        // Ready to do replacement
        try {
            // In the replacement, "$" refers to groups and "\" escapes; RegexReplacementEscape
            // produces text safe for this.
            output = pattern.matcher(output).replaceAll(replace);
        }
        catch(RuntimeException re) {
            // On a bad replacement (for example an unknown group reference), the warning is logged
            // and the unreplaced output is returned.
            Debug.logWarning(Debug.sdl, re, "Pattern " + pattern + "; input text \"" + output + "; replacement \"" + replace + "\"", scope); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return output;
    }

    private final Pattern getPattern(Scope scope) {
        if(patternProvider == null) {
            patternProvider = new PatternProvider(this, ATTR_REGEX);
        }
        return patternProvider.getPattern(scope);
    }

    private final static class PatternWrapper {

        private final Pattern pattern;

        /**
         * Constructs a PatternWrapper.
         * 
         * @param pattern the wrapped pattern, may be null
         */
        private PatternWrapper(Pattern pattern) {
            this.pattern = pattern;
        }

        public final Pattern getPattern() {
            return pattern;
        }

    }

    /**
     * A class supplying pattern objects from a particular tag's parameters.
     * Caches the pattern to avoid recreating the pattern from a fixed-text attribute.
     */
    public final static class PatternProvider {

        private final Tag tag;
        private final String attributeName;
        /**
         * Set once and then reused; it holds null when the attribute is missing or a fixed-text
         * regex failed to compile, so those are not retried.
         */
        private volatile PatternWrapper cached;

        public PatternProvider(Tag tag, String attributeName) {
            this.tag = tag;
            this.attributeName = attributeName;
        }

        public final Pattern getPattern(Scope scope) {
            // A cached wrapper wins, even a null one, so a missing attribute is only warned about
            // once.
            if(cached != null) {
                return cached.getPattern();
            }
            Attribute regexPatternAttr = tag.getAttributeByName(attributeName);
            if (regexPatternAttr == null) {
                Debug.logWarning(Debug.sdl, "The required attribute " + attributeName + " for the tag " + tag.getConfiguration().getName() + " is missing.", scope); //$NON-NLS-1$
                // If no such attribute is set, we cache null
                // so the value in the property will keep null.
                cached = new PatternWrapper(null);
                return null;
            }
            Pattern pattern;
            if(regexPatternAttr.isFixedText()) {
                pattern = getOrCreatePattern(scope, regexPatternAttr);
            }
            else {
                // Non-fixed attributes may evaluate differently per scope, so they are compiled on
                // every call and never cached.
                pattern = createPatternFromAttribute(scope, regexPatternAttr);
            }
            return pattern;
        }

        private final Pattern createPatternFromAttribute(Scope scope, Attribute regexPatternAttr) {
            String regexPatternSpec = regexPatternAttr.eval(scope);
            Pattern pattern;
            try {
                pattern = Pattern.compile(regexPatternSpec);
            }
            catch(RuntimeException re) {
                // Compilation failures yield null, which the caller treats as "no pattern".
                Debug.logWarning(Debug.sdl, "There was a problem creating a regular expression pattern from the pattern specification \"" + regexPatternSpec + "\".", scope); //$NON-NLS-1$ //$NON-NLS-2$
                pattern = null;
            }
            return pattern;
        }
        
        private final Pattern getOrCreatePattern(Scope scope, Attribute regexPatternAttr) {
            // Two threads may both compile here on first use; both results are equivalent, so the
            // last write is harmless.
            if(cached == null) {
                cached = new PatternWrapper(createPatternFromAttribute(scope, regexPatternAttr));
            }
            return cached.getPattern();
        }
    }

}

package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loops over each match of a regular expression in the input.  The groups of
 * the current match are available in the variable "group", for example
 * <code>&lt;value variable='group[1]'/&gt;</code>.
 */
public class RegexMatches extends LoopTag {

    public static final String ATTR_REGEX = "regex";
    public static final String ATTR_INPUT = "input";
    
    private volatile RegexReplace.PatternProvider patternProvider;

    @Override
    public void eval(final Scope scope, final PrintWriter output)
            throws IOException {

        // A missing input produces no output at all, not even the "none" children.
        String input = getAttributeValue(ATTR_INPUT, scope, null);
        if (input == null) {
            return;
        }
        
        Pattern p = getPattern(scope);
        
        if (p == null) {
            return;
        }
        
        int loopcounter = 0;
        int max = getMaxAttribute(scope);
        int skip = getSkipAttribute(scope);

        Scope loopScope = scope.create(this);
        
        Matcher m = p.matcher(input);

        // skip if need be
        for(int i=0; i<skip; i++) {
            // The result of find() is ignored here. Once the matches run out, further find() calls
            // keep returning false, so skipping past the end just leaves no match.
            m.find();
        }
        
        // look for the next group
        boolean hasMatch = m.find();
        
        // loop until we find the limit
        while(hasMatch) {

            // copy the groups from the regex
            int groupMax = m.groupCount() + 1;
            // Index 0 is the whole match, so the list has groupCount()+1 entries and may hold null
            // for groups that didn't take part.
            List<String> groups = new ArrayList<String>(groupMax);
            for(int i=0;i<groupMax;i++) {
                groups.add(m.group(i));
            }
            
            // advance to find out whether another match follows this one
            hasMatch = m.find();

            if (!shouldContinueLoop(loopcounter++, hasMatch, loopScope, max)) {
                break;
            }
            
            // update the scope
            loopScope.setVariable("group", groups);
            
            // evaluate
            evalChildren(loopScope, output);
        }

        // This lets the loop output its "none" content when loopcounter is zero.
        evalNones(loopcounter, loopScope, output);
    }
    
    private final Pattern getPattern(final Scope s) {
        if (patternProvider == null) {
            patternProvider = new RegexReplace.PatternProvider(this, ATTR_REGEX);
        }
        return patternProvider.getPattern(s);
    }

}

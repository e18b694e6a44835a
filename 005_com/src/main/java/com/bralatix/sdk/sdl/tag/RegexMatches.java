package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The RegexMatches tag may be used to iterate over all instances of a pattern
 * match within a body of text.  This tag will iteratively
 * step through the matches one-by-one assigning the matched substrings to a
 * group variable.  The whole match and all of the capture groups are available
 * such that capture groups are identified by their capture group index.
 */
public class RegexMatches extends LoopTag {
	public RegexMatches(Configuration config) {
		super(config);
	}

	/**
	 * XML attribute used to set the regular expression to match.
	 */
	public static final String ATTR_REGEX = "regex";
	/**
	 * XML attribute used to set the text to find matches within.
	 */
	public static final String ATTR_INPUT = "input";

	private volatile RegexReplace.PatternProvider patternProvider;
	
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// get and validate the patterns and inputs
		String input = getAttributeValue(ATTR_INPUT, scope, null);
		// if there is no input do not proceed
		if (null == input) {
			return;
		}
		// get and validate the pattern
		Pattern p = getPattern(scope);
		// if there is no pattern do not proceed
		if (null == p) {
			return;
		}
		// setup required attribute values, default values, and loop vars
		int loopcounter = 0;
		int max = getMaxAttribute(scope);
		int skip = getSkipAttribute(scope);
		Scope s = scope.create(this);
		Matcher m = p.matcher(input);
		// step through the results as indicated by the skip attribute
		for (int i = 0; i < skip; i++) {
			m.find();
		}
		// begin the matching/looping
		boolean hasMatch = m.find();
		while (hasMatch) {
		    // build the list from the matches
		    int groupMax = m.groupCount() + 1;
		    List<String> groups = new ArrayList<String>(groupMax);
		    for(int i=0; i<groupMax; i++) {
		      groups.add(m.group(i));
		    }
	        // if the loop should stop, break from the loop
	        if (!shouldContinueLoop(loopcounter++, hasMatch = m.find(), s, max)) { 
	          break;
	        }
	        // put the current match into the scope
	        s.setVariable("group", groups);
	        // evaluate the loop children
	        evalChildren(s,out);
		} 
		// evaluate the none children and exit
		evalNones(loopcounter, s, out);
	}

	private final Pattern getPattern(Scope scope) {
		if (patternProvider == null) {
			patternProvider = new RegexReplace.PatternProvider(this, ATTR_REGEX);
		}
		return patternProvider.getPattern(scope);
	}
}

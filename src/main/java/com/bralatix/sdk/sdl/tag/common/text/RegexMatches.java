package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Find all instances matching a regular expression and loop over the results. For a simple
 * replacement, use the <sdl:regex_replace> tag.
 * <p>
 * Attributes:
 * <ul>
 * <li>input: the input string to search (required)</li>
 * <li>regex: The regular expression to match on (required)
 * </ul>
 * For each match, the variable 'group' is set for the body of the tag to a plain list whose first
 * item is the whole matched text, followed by the captured groups.
 * 
 * @see Matcher
 */
public class RegexMatches extends LoopTag {
  public static final String ATTR_REGEX = "regex";
  public static final String ATTR_INPUT = "input";

  /**
   * The provider is created lazily, and two threads racing on the null check may each build one.
   */
  private volatile RegexReplace.PatternProvider patternProvider;

  public RegexMatches(Configuration config) {
    super(config);
  }

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    String input = getAttributeValue(ATTR_INPUT, scope, null);
    if (input == null) {
      // no input, nothing to match
      return;
    }

    Pattern pattern = getPattern(scope);
    if (pattern == null) {
      // no usable pattern
      return;
    }

    // Loop count, max and skip come from LoopTag, so this tag takes the same limits as other
    // loops.
    int loopcounter = 0;
    int max = getMaxAttribute(scope);
    int skip = getSkipAttribute(scope);

    Scope loopScope = scope.create(this);
    Matcher matcher = pattern.matcher(input);

    boolean poppers = true;

    // go through the skips
    for (int i = 0; i < skip; i++) {
      // If there are fewer matches than skip, the body never runs and only the none branch is
      // evaluated.
      if (!matcher.find()) {
        poppers = false;
        break;
      }
    }

    // match here outside the loop so we can maintain the short-circuit
    // above
    poppers = poppers && matcher.find();

    while (poppers) {
      int groupMax = matcher.groupCount() + 1;
      // Index 0 is the whole match; groups that did not take part are added as null.
      List<String> groups = new ArrayList<String>(groupMax);
      for (int i = 0; i < groupMax; i++) {
        groups.add(matcher.group(i));
      }

      // Looking one match ahead tells shouldContinueLoop whether this is the last item.
      poppers = matcher.find();

      // see if we should keep going
      if (!shouldContinueLoop(loopcounter++, poppers, loopScope, max)) {
        break;
      }

      // now go back around
      loopScope.setVariable("group", groups);

      // now go eval all the children of this tag
      evalChildren(loopScope, out);
    }

    // handle the none case (loopcounter will be 0 if no match)
    evalNones(loopcounter, loopScope, out);
  }

  private final Pattern getPattern(Scope scope) {
    if (patternProvider == null) {
      patternProvider = new RegexReplace.PatternProvider(this, ATTR_REGEX);
    }

    return patternProvider.getPattern(scope);
  }
}

package com.bralatix.keywordflag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.FailureMode;
import com.bralatix.sdk.util.log.Debug;

import java.util.Set;

public final class LoadKeywords extends BooleanScopeTag {
  public static final String ATTR_KEYWORD_LIST_VARIABLE_NAME = "listvariable";
  public static final String DEFAULT_KEYWORD_LIST_VARIABLE_NAME = "keywords";

  /**
   * Creates a new tag.
   *
   */
  public LoadKeywords(Configuration config) {
    super(config);
  }

  /**
   * Creates the keyword list.
   */
  @Override
  public final boolean isTrue(Scope scope) {
    //
    // Set up.
    String listVarName = getAttributeValue(ATTR_KEYWORD_LIST_VARIABLE_NAME, scope, DEFAULT_KEYWORD_LIST_VARIABLE_NAME);
    // Any runtime failure from loading, including a missing path or empty file, is routed through
    // the tag's failure mode, which defaults to ERROR.
    try {
      //
      // Get the keywords and store them in a variable
      Set<String> keywords = KeywordSet.getInstance().getOrLoad(scope.getContext().getTodaysDate());
      // The stored set is the shared cached instance, not a copy.
      scope.setVariable(listVarName, keywords);
      Debug.sdltag.println("Assigned keywords to variable '", listVarName, "'.");
      return true;
    } catch (RuntimeException e) {
      // Handle fail mode and log the exception in the server log.
      return switch (this.getFailureMode(scope, FailureMode.ERROR)) {
      // ERROR rethrows the original exception; WARNING logs and returns false; IGNORE returns
      // false silently, leaving the variable unset.
      case ERROR -> throw e;
      case WARNING -> {
        logWarning(scope, e);
        yield false;
      }
      case IGNORE -> false;
      };
    }
  }
}

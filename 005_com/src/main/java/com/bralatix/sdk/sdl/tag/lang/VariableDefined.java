package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;

/** Actually, this just tests for a non-null value. */
public class VariableDefined extends BooleanTag {

  public static final String ATTR_NAME = "name";

  /** optional index to be used.  if unspecified the variable name will be used as the index */
  public static final String ATTR_INDEX = "index";

  /** Optional name of a variable to store an optional value in for later usage in nested contents */
  public static final String ATTR_SET = "set";

  /** Just test for a non-null value. */
  public boolean isTrue( Scope scope )
  {
    String name = VariableUtil.getVariableGetNameFromAttribute(scope,this);
    if ( name == null ) {
      logMissingObjectWarning(scope, new MissingObjectException("No variable name was specified."));
      return false;
    }
    // Only a non-null value counts as defined; an empty string is still defined.
    Object value = VariableUtil.getValueFromVariable(this, scope, name, ATTR_INDEX);
    if ( value == null ) {
      return false;
    }
    // The found value is stored only when the test succeeds, so nested content can read it.
    String assignTo = getAttributeValueTrimmedOrNull(ATTR_SET, scope);
    if ( assignTo != null )
    {
      scope.setVariable( assignTo, value );
    }
    return true;
  }
}

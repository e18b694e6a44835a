/*
 * Lets EntrySetContains test an EntrySet that is held in a scope variable.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.EntrySetContains;

/**
 * EntrySetContains that reads its EntrySet from a variable.
 */
public final class VariableEntrySetContains extends EntrySetContains {
    public VariableEntrySetContains(Configuration config) {
        super(config);
    }

  @Override
  protected final EntrySet getEntrySet(Scope scope) {
    // The variable name comes from the configuration property variable, with the configuration's
    // own name as the default; a value that is not an EntrySet makes the cast throw
    // ClassCastException.
    return (EntrySet)scope.getVariable(
            SimpleProperties.loadString(this.getConfiguration(), "variable",
            this.getConfiguration().getName()));
  }
}

/*
 * Takes its entry set from a scope variable. The variable's name comes from the "variable"
 * configuration property and defaults to the configuration's own name.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

final public class EntrySetVariableEntries extends Entries
{
    public EntrySetVariableEntries(Configuration config)
    {
        super(config);
    }

    @Override
    final protected EntrySet getEntrySet(Scope scope)
    {
        final String variableName = SimpleProperties.loadString(getConfiguration(), "variable",
                                                                getConfiguration().getName());
        // If the variable holds a value that is not an EntrySet, this cast throws
        // ClassCastException.
        return (EntrySet) scope.getVariable(variableName);
    }
}

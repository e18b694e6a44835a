/*
 * Looks up an entry class by the requested name (the name attribute, or else the tag
 * configuration's name property) and, if found, makes it the current EntryClass in scope for the
 * body; a null lookup makes the tag false.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

public class NamedEntryClassTag extends ConfiguredElementTag<EntryClass> {

    public NamedEntryClassTag(Configuration config) {
        super(config);
    }
    
    @Override
    protected EntryClass getConfiguredElement(Scope scope, String token) {
        return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(token);
    }
    
    @Override
    protected void modifyScope(Scope scope, EntryClass configuredElement) {
        scope.setCurrent(EntryClass.class, configuredElement);
    }
}

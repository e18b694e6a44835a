package com.bralatix.sdk.list.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.sdl.Scope;

/**
 * Retrieves a single list by its name, or else by its type. If no list is
 * found, this tag is false and its contents are not evaluated.
 */
public final class ListTag extends AbstractListTag {

    public ListTag(Configuration config) {
        super(config);
    }

    @Override
    protected ListContext getListContext(final Scope scope) {
        // The name attribute wins: when it is present, the type attribute is never read, even if
        // the named list cannot be found.
        String name = getAttributeValue("name", scope);
        if (name != null) {
            return scope.getContext().getSdkFactory().createListContext(name);
        }

        String typeName = getAttributeValue("type", scope);
        // The type name may be null when the attribute is absent; a null type from the factory
        // makes the tag false.
        ListType type = ServerConfiguration.getInstance().getListTypeFactory().getType(typeName);
        if (type != null) {
            return type.createListContext(scope);
        }
        return null;
    }
}

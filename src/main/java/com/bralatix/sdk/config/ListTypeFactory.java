package com.bralatix.sdk.config;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.list.ListType;

import java.util.Collection;

/**
 * A list type factory stores instances of list type definitions.
 */
@Beta
public interface ListTypeFactory
{
    /**
     * Gets the list type with the given name. Returns null if a type with that name can not be found.
     */
    ListType getType(String name);

    /**
     * Gets all available list types.
     */
    Collection<ListType> getAll();
}

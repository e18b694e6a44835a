package com.bralatix.gwt.traction.client;

/**
 * Implemented by permission enums so each value can be encoded as a single character.
 */
public interface AbstractPermission {

    /**
     * The serialisation code for this permission.
     * @return The permission code that represents this permissions object.
     */
    char code();
}

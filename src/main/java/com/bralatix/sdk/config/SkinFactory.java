package com.bralatix.sdk.config;

import com.bralatix.sdk.skin.Skin;

import java.util.List;

/**
 * Skin lookup by name; the same interface serves both the normal and the digest skin sets of
 * ServerConfiguration.
 */
public interface SkinFactory
{
    /**
     * Get the set of all skins that the configuration has
     *
     * @return the full set of skins
     */
    List<Skin> getAllSkins();

    /**
     * Get the set of all skins that can be selected
     *
     * @return The set of selectable skins
     */
    public List<Skin> getSelectableSkins();

    /**
     * Checks if a skin is valid
     *
     * @param name The skin's name
     * @return True if valid
     */
    boolean isValidSkin(String name);

    /**
     * Get a skin by name
     *
     * @param name The skin's name
     * @return The requested skin
     */
    Skin getSkin(String name);
}

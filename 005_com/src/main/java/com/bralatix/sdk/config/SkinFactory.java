/*
 * Lists all or only selectable skins, checks skin names, and looks skins up by name with or
 * without a default.
 */
package com.bralatix.sdk.config;

import com.bralatix.sdk.skin.Skin;

import java.util.List;

public interface SkinFactory {

    List<Skin> getAllSkins();

    List<Skin> getSelectableSkins();

    boolean isValidSkin(String name);

    Skin getSkin(String name);

    Skin getSkinOrDefault(String name);
}

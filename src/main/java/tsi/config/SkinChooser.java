package tsi.config;

import com.bralatix.sdk.skin.Skin;

import tsi.sdk.Context_;

/**
 * Chooses the {@link Skin} to use for a context and a skin name, and the skin to use for GWT RPC
 * calls based on another skin.
 */
public interface SkinChooser {
    Skin
    getSkin(final Context_ ctx, final String skinName);
    /**
     * Picks the skin for GWT RPC calls from the skin already chosen.
     */
    Skin
    getGwtRpcSkin(final Skin baseSkin);
}

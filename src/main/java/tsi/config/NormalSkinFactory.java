package tsi.config;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.skin.Skin;

import tsi.sdk.Context_;

/**
 * Normal skin factory for all skins attached to templates (specified by
 * context).
 */
public final class NormalSkinFactory extends AbstractSkinFactory {

    public static final String SKINS_DIR = "skins";

    public static final String SKIN_NAME_GWTRPC = "gwtrpc";

    public static final NormalSkinFactory createInstance(String configDirectoryPath) {
        return new NormalSkinFactory(configDirectoryPath);
    }

    private NormalSkinFactory(String configDirectoryPath) {
        super(configDirectoryPath, SKINS_DIR);
    }

    /**
     * Returns the specified GWT skin if present, otherwise returns the standard
     * gwtrpc skin.
     */
    public final Skin getGwtRpcSkinOrDefault(Skin gwtSkin, String gwtRpcSkinName) {
        // lookup the named GWT skin
        SkinConfig skinConfig = getSkinConfig(gwtRpcSkinName);

        // if not found, use the built in GWT skin
        if (skinConfig == null) {
            // The built-in gwtrpc config is used here, but the request below still carries the
            // originally requested name and that name's overrides.
            skinConfig = getSkinConfig(SKIN_NAME_GWTRPC);
        }

        // neither skin is configured
        if (skinConfig == null) {
            throw new ConfigurationException("Can't find the " + gwtRpcSkinName + " skin, and no default skin is available.");
        }

        Context context = gwtSkin.getContext();
        GetProperty overrides = getSkinRequestOverrides(context, gwtRpcSkinName, Skin.SelectionSource.GWT_RPC);
        // Simple mode is copied from the incoming skin, and the selection source in this method is
        // always GWT_RPC.
        return skinConfig.createSkin(SimplestSkinRequest.createInstance(context, Skin.SelectionSource.GWT_RPC,
                gwtRpcSkinName, overrides, gwtSkin.isSimpleMode()));
    }

    @Override
    protected BootstrapConfiguration_ getChainedBootstrapConfiguration(BootstrapConfiguration_ current) {
        // Overrides only getNormalSkinFactory, so the chained configuration reports this factory.
        return new StaticForwardingBootstrapConfiguration(current) {
            @Override
            public final NormalSkinFactory getNormalSkinFactory() {
                return NormalSkinFactory.this;
            }
        };
    }

    @Override
    void onInit() {
        SkinConfig gwtRpc = getSkinConfig(SKIN_NAME_GWTRPC);
        if (gwtRpc == null) {
            // This check lets getGwtRpcSkinOrDefault fall back to gwtrpc; without it, that
            // method's exception would only surface when a skin is requested.
            throw new ConfigurationException("No gwtrpc has been designated for this factory (" + configDirectoryPath + ").");
        }
    }

    final Skin getReplacementSkin(Context_ ctx, Skin unsupportedSkin) {
        // GWT skins are replaced by "mexico" first and all other skins by "simple". For example,
        // an unsupported GWT skin "x" with no "mexico" config but a "simple" one ends up as
        // "simple", with "x" recorded as the unsupported name.
        if (unsupportedSkin.isGwtSkin()) {
            return getReplacementSkin(ctx, unsupportedSkin.getName(), unsupportedSkin.getSelectionSource(),
                    "mexico");
        } else {
            return getReplacementSkin(ctx, unsupportedSkin.getName(), unsupportedSkin.getSelectionSource(),
                    "simple");
        }
    }

    private final Skin getReplacementSkin(Context_ ctx, String unsupportedName, Skin.SelectionSource source,
                                                                                     String preferredReplacement) {
        GetProperty overrides = getSkinRequestOverrides(ctx, preferredReplacement, source);

        SkinConfig replacement = getSkinConfig(preferredReplacement);
        if (replacement != null) {
            // Configured replacements are built through getSkin, while the none fallback below is
            // built directly with createSkin.
            return getSkin(SimplestSkinRequest.createInstance(ctx, source, preferredReplacement, overrides, unsupportedName,
                    useSimpleMode(ctx, source, replacement, overrides)));
        }

        overrides = getSkinRequestOverrides(ctx, "simple", source);
        replacement = getSkinConfig("simple");
        if (replacement != null) {
            return getSkin(SimplestSkinRequest.createInstance(ctx, source, "simple", overrides,
                    unsupportedName, useSimpleMode(ctx, source, replacement, overrides)));
        }

        // Last fallback: the "none" skin.
        SkinConfig none = none();
        overrides = getSkinRequestOverrides(ctx, none.getName(), source);
        return none.createSkin(SimplestSkinRequest.createInstance(ctx, source, none.getName(), overrides, unsupportedName,
                useSimpleMode(ctx, source, none, overrides)));
    }

}

package com.bralatix.sdk.config;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.Tip;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.util.List;

/**
 * Locates plugin resources from a skin.
 */
public interface ViewFactory {

        /**
         * Resolves the named module's view from the skin.
         */
        @Beta
        TractionView getView(Context context, Skin skin, String moduleName);

        /**
         * Get the configuration parameters for a view defined in a skin.
         *
         * @param skin The skin to check for the view configuration.
         * @param viewName The name of the view to configure.
         *
         * @return The configuration, or {@code null} if no such view is defined in
         *         the skin.
         *
         * @apiNote the behavior of this API may be changed in future releases.
         */
        @Beta
        Configuration getViewConfiguration(Skin skin, String viewName);

        /**
         * Gets the display mode configuration for the specified module.
         */
        ViewActionDisplay getViewActionDisplay(Context context, String moduleName);

        /**
         * Gets the action handler for the specified module.
         */
        ViewActionHandler getViewActionHandler(Context context, String moduleName);

        /**
         * Gets content tips for the specified module.
         *
         * @param moduleName
         *            the module to get tips for
         * @return the tips, in display order.
         */
        List<Tip> getTips(String moduleName);

        /**
         * Reports whether the named view in this skin is rendered by GWT.
         */
        boolean isGwtView(String skinName, String viewName);

        /**
         * Tells whether the skin itself defines the view.
         */
        boolean isDefinedBySkin(String skinName, String viewName);

        /**
         * Returns the GWT state for the named view in this skin.
         */
        String getGwtState(String skinName, String viewName);
}

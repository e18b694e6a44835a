package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.view.tag.AbstractSkinTag;

/**
 * Abstract base for configuration skin tags.
 *
 */
public abstract class ConfigSkin extends AbstractSkinTag {

   public ConfigSkin(Configuration config) {
      // Only passes the configuration to the base skin tag.
      super(config);
   }
}

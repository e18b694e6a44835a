/*
 * Lists the skin choices that ConfigurationManager's digest factory reports as selectable.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.settings.SettingContainer;

import tsi.config.ConfigurationManager;

public class DigestSkin extends Skin
{

  public DigestSkin(Configuration config) {
    super(config);
  }
  /**
   * The container argument goes unused.
   */
  protected com.bralatix.sdk.skin.Skin[] getSkins(SettingContainer container)
  {
    return ConfigurationManager.getDigestFactory().getSelectableSkins();
  }
}

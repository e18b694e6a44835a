/*
 * Skin select whose choices are the selectable skins of the configuration manager's digest skin
 * factory, whatever the container.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.skin.Skin;

import java.util.List;

import tsi.config.ConfigurationManager;

/**
 * Skin select version for digest themes.
 *
 */
public class DigestSkinSelect extends SkinSelect
{
  @Override
  protected List<Skin> getSkins(SettingContainer container)
  {
    return ConfigurationManager.getDigestSkinFactory().getSelectableSkins();
  }
}

/*
 * Skin select that offers the digest skin factory's selectable skins and ignores the container
 * when building that list.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.skin.Skin;

import java.util.List;

import tsi.config.ConfigurationManager;

public class DigestSkinSelect extends SkinSelect {

    public DigestSkinSelect(Configuration con) {
        super(con);
    }

    @Override
    protected List<Skin> getSkins(SettingContainer container) {
        return ConfigurationManager.getDigestSkinFactory().getSelectableSkins();
    }

}

/*
 * Provides a Skin that always reports the "full" client and takes language, theme and style from
 * the current request's SkinPreference rather than from configuration.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.skin.Skin;

/**
 * @see SkinBasic
 */
public final class SkinNone extends SkinBasic {

  /**
   * Field initializers run after SkinBasic's constructor returns, so ctx() is already set here.
   * The preference is captured once per skin.
   */
  private final SkinPreference skinPref = ctx().req.getSkinPreference();

  public SkinNone(Configuration config, Context context, Skin.Options options,
      GetProperty settingStore) {
    super(config, context, options, settingStore);
  }

  @Override
  public final String getClient() {
    return "full";
  }

  @Override
  public final String getLanguage() {
    return skinPref.getLang();
  }

  @Override
  public final String getTheme() {
    return skinPref.getTheme();
  }

  @Override
  public final String getStyle() {
    return skinPref.getStyle();
  }
}

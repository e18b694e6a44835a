/*
 * A select setting of font names built from two configuration lists. Fonts in "options_requested"
 * are offered only if the local graphics environment reports them as installed. Fonts in "options"
 * are always added after them. Each option's label is looked up by an i18n key built from the font
 * name.
 */
package com.bralatix.settings.special;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.Select;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FontSelect
  extends Select
{
  private static final String KEY_OPTIONS_REQUESTED = "options_requested";
  
  /**
   * Gives the installed font family names as a set for lookups. If asking the graphics environment
   * throws a RuntimeException, the error is logged and a fixed list of four common font names is
   * used instead.
   */
  private static final Set<String> getAvailableFontFamilyNames() {
    try {
      return new HashSet<String>(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().
                                               getAvailableFontFamilyNames()));
    } catch (RuntimeException e) {
      Debug.logError(e, "Failed to retrieve the fonts available in this environment");
      return ImmutableSet.of("Arial", "Courier", "Times New Roman", "Verdana");
    }
  }
  
  public FontSelect(Configuration config) {
    super(config);
  }
  
  @Override
  protected final SingleSelectEditor getSelectEditor(SettingContainer container) {
    Configuration config = getConfiguration();
    // The select type comes from "selecttype" and falls back to Select.DEFAULT_TYPE. Requested
    // fonts are added before the "options" fonts, so they appear first.
    SingleSelectEditor ret = getSelectEditor(container, SimpleProperties.
                                             loadString(config, "selecttype", Select.DEFAULT_TYPE));
    addRequestedAvailableFromEnvironment(config, ret);
    addOther(config, ret);
    return ret;
  }
  
  private final void addRequestedAvailableFromEnvironment(Configuration config, Select.SingleSelectEditor ret) {
    Set<String> requestedFontNames = new LinkedHashSet<String>();
    // The LinkedHashSet keeps the configured order and drops requested names that repeat.
    SimpleProperties.loadList(config, KEY_OPTIONS_REQUESTED, requestedFontNames, 1);
    
    Set<String> availableFontNames = getAvailableFontFamilyNames();
    for (String requestedFontName : requestedFontNames) {
      // A requested font that is not installed is left out, and nothing is logged.
      if (availableFontNames.contains(requestedFontName))
        addFont(ret, requestedFontName);
    }
  }
  
  private final void addOther(Configuration config, Select.SingleSelectEditor ret) {
    List<String> options = new ArrayList<String>();
    SimpleProperties.loadList(config, "options", options, 1);
    // These fonts are added without checking whether they are installed or whether they are
    // already in the requested list.
    for (String fontName : options)
      addFont(ret, fontName);
  }
  
  private static final void addFont(Select.SingleSelectEditor ret, String fontName) {
    // For "Verdana" the label key is "fontface_Verdana_displayname", and "Verdana" itself is given
    // as the second argument.
    ret.addOption(fontName, i18n.core("fontface_" + fontName + "_displayname", fontName));
  }
}

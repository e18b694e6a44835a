/*
 * Reads a project template's settings from its inherited configuration: label lists per label type
 * and active state, a map of newspage section properties and a map of default settings, each
 * loaded through SimpleProperties under a fixed key. The description falls back to a localized
 * text when the configured one is blank. InitialEntry is a plain holder for one entry's fields,
 * and the only thing its isValid checks is that the content is not blank.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ProjectTemplate extends ConfiguredElement {

  public ProjectTemplate() {
    super();
  }

  public static final String KEY_LABELS = "labels";

  public static final String KEY_NEWSPAGE_SECTIONS = "newspagesections";
  
  public static final String KEY_SETTINGS = "settings";
  
  /**
   * Builds the per-type label key; for example a type named "tag" with active=true yields
   * "labels_tag_active", and with active=false yields "labels_tag_inactive".
   */
  public static final String getLabelsKey(String labelType, boolean active) {
    return KEY_LABELS + "_" + labelType + "_" +(active ? "active" : "inactive");
  }

  @Override
  public final boolean validateConfiguration(Configuration config, PrintWriter errorMsgs) {
    return false;
  }

  @Override
  public String getDescription() {
    String defaultDesc = super.getDescription();

    // isBlank treats null, empty and whitespace-only descriptions alike, so each of them gets the
    // localized fallback.
    if (StringUtils.isBlank(defaultDesc)) {
      return i18n.core("template_description_No_description_available");
    }

    return defaultDesc;
  }

  public String[] getLabels(String labelTypeName, boolean active) {
    ArrayList<String> ret = new ArrayList<java.lang.String>();
    // The list starts empty, so the returned array holds only what loadList adds under the key
    // built from the type name and state.
    SimpleProperties.loadList(getConfiguration(), getLabelsKey(labelTypeName,active), ret, 1);
    return ret.toArray(new String[ret.size()]);
  }
  
  public String[] getLabels(LabelType labelType, boolean active) {
    // Delegates by the type's name, so a LabelType and its name string reach the same
    // configuration key.
    return getLabels(labelType.getName(), active);
  }
  
  
  public final Map<String, String> getNewspageSectionProperties() {
    HashMap<String, String> ret = new HashMap<String, String>();
    // Each call builds a fresh HashMap, so a caller may change the returned map without affecting
    // other callers' results.
    SimpleProperties.loadMap(getConfiguration(), KEY_NEWSPAGE_SECTIONS, ret, 2);
    return ret;
  }
  
  public final Map<String, String> getDefaultSettings() {
    HashMap<String, String> ret = new HashMap<String, String>();
    SimpleProperties.loadMap(getConfiguration(), KEY_SETTINGS, ret, 2);
    return ret;
  }
  
  public static final class InitialEntry {
    
    /**
     * Class to instantiate or null for default.
     */
    public String entryClassName = null;
    
    /**
     * Custom type or null for default.
     */
    public String customEntryType = null;
    
    /**
     * The User ID of the author of this entry.
     */
    public int authorUserId = Integer.MIN_VALUE;
    
    /**
     * The content of this entry. Must not be blank.
     */
    public String content = null;
    public final java.util.Map<String,String> entryProperties = new java.util.HashMap<String,String>();
    
    /**
     * Class name, custom type and author id may keep their defaults of null, null and
     * Integer.MIN_VALUE and the entry still counts as valid.
     */
    public final boolean isValid() {
      if (StringUtils.isBlank(this.content)) {
        return false;
      }
      return true;
    }
  }

}

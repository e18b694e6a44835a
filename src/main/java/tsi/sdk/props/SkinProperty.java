/*
 * Holds a skin choice and an override flag read from a property store, tagged with one of the
 * TYPE_ codes. loadInstance falls back to DEFAULT_SELECTED and marks the result as default when no
 * name is stored; override is true only when the stored number equals VAL_OVERRIDE_YES.
 * saveInstance writes only the selected name, never the override flag. The type code is used only
 * by toString.
 */
package tsi.sdk.props;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

public class SkinProperty {

  public static final String KEY_SELECTED = "selected";
  public static final String KEY_OVERRIDE = "override";
  public static final int VAL_OVERRIDE_NO = -1;
  public static final int VAL_OVERRIDE_YES = 1;
  public static final int VAL_OVERRIDE_DEFAULT = 0;
  /**
   * A missing override key therefore reads as -1, which is not VAL_OVERRIDE_YES.
   */
  public static final int DEFAULT_OVERRIDE = VAL_OVERRIDE_NO;

  public static final String VAL_DEFAULT_SKIN = "default-skin";
  public static final String DEFAULT_SELECTED = "proteus";

  public static final int TYPE_COOKIE = 1;
  public static final int TYPE_DIGEST = 2;
  public static final int TYPE_PROJECT = 3;

  /**
   * Null until loadInstance runs.
   */
  private String selectedSkinName = null;
  private boolean isOverride_ = false;
  private boolean isDefault_ = false;
  private final int type;

  public SkinProperty(int type) {
    this.type = type;
  }

  public String getSkinName() {
    return selectedSkinName;
  }

  public boolean loadInstance(final GetProperty store) {
    selectedSkinName = SimpleProperties.loadString(store, KEY_SELECTED);
    isDefault_ = false;
    if (selectedSkinName == null) {
      isDefault_ = true;
      selectedSkinName = DEFAULT_SELECTED;
    }
    // Only 1 sets the flag; 0, -1 and any other number all read as false.
    isOverride_ = SimpleProperties.loadInt(store, KEY_OVERRIDE, DEFAULT_OVERRIDE) == VAL_OVERRIDE_YES;
    return true;
  }

  public boolean isDefault() {
    return isDefault_;
  }

  public boolean isOverride() {
    return isOverride_;
  }

  public void saveInstance(final GetPutProperty store) {
    // After a defaulted load this writes DEFAULT_SELECTED explicitly, so the next load from the
    // same store reports isDefault as false.
    SimpleProperties.saveString(store, KEY_SELECTED, selectedSkinName);
  }

  @Override
  public String toString() {
    return type + " skin property";
  }
}

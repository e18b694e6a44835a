/*
 * Holds a label name's id, an optional icon file and an optional plain-text description. These map
 * to and from a flat string store under the keys id, icon, iw, ih and desc. An instance is built
 * with only an id, from an entry's snippet, or by loadInstance from a GetProperty snapshot.
 * saveInstance writes the same keys back, so a save followed by a load restores id, icon and
 * description. getProperty serves those keys read-only, taking width and height from the icon's
 * original dimensions.
 */
package core.traction.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.TextFormat;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;
import core.traction.sdk.util.LabelIconFile;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Container class to hold the properties for a label.
 */
public final class LabelNameProperties implements GetProperty, ComplexProperty {

  /**
   * ICON_NONE is a stored icon value that loadInstance treats like a blank one, leaving no icon;
   * it is never offered as a property name.
   */
  private static final String
      ICON_NONE = "---",
      ICON = "icon",
      WIDTH = "iw",
      HEIGHT = "ih",
      ID = "id",
      DESC = "desc";

  /**
   * Null means no icon; ICON, WIDTH and HEIGHT then read as null.
   */
  private LabelIconFile iconFile;
  private long id;
  /**
   * Null when there is no description, because loadInstance turns a blank value into null.
   */
  private String desc;

  /**
   * return an instance that represents no set properties, used in case of an unset property.
   */
  public static final LabelNameProperties getNoPropertiesInstance(long labelNameId) {
    LabelNameProperties ret = new LabelNameProperties();
    ret.id = labelNameId;
    return ret;
  }

  /**
   * initialize from an entry, using its snippet text as the description.
   */
  public static final LabelNameProperties getInstanceForEntry(long labelNameId, Entry entry) {
    // A null entry gives the same result as the no-properties instance.
    if (entry == null) {
      return getNoPropertiesInstance(labelNameId);
    }
    LabelNameProperties ret = new LabelNameProperties();
    ret.id = labelNameId;
    // The snippet HTML is reduced to its text only.
    ret.desc = TextFormat.HTML.getTextOnlyInput(entry.getSnippetHtml());
    return ret;
  }

  /**
   * populate using this properties snapshot.
   */
  public static final LabelNameProperties getInstance(GetProperty get) {
    LabelNameProperties ret = new LabelNameProperties();
    // The boolean from loadInstance is ignored here, so a store without an id still returns an
    // instance with id 0, no icon and a null description.
    ret.loadInstance(get);
    return ret;
  }

  /**
   * init the property names.
   */
  private static final Set<String> getStandardPropertyNames() {
    // The set is fixed and excludes ICON_NONE.
    return ImmutableSet.of(
        ICON,
        WIDTH,
        HEIGHT,
        ID,
        DESC
    );
  }

  @Override
  public String toString() {
    StringBuilder ret = new StringBuilder();
    ret.append(getClass().getSimpleName());
    ret.append(":{");
    // Same layout as toDebugString except the icon's plain toString is used, e.g.
    // "LabelNameProperties:{[no icon],"text"}".
    if (iconFile == null) {
      ret.append("[no icon]");
    } else {
      ret.append(iconFile);
    }
    ret.append(",");
    if (desc == null) {
      ret.append("[no description]");
    } else {
      ret.append('"');
      ret.append(desc);
      ret.append('"');
    }
    ret.append("}");
    return ret.toString();
  }

  public String toDebugString() {
    StringBuilder ret = new StringBuilder();
    ret.append(getClass().getSimpleName());
    ret.append(":{");
    if (iconFile == null) {
      ret.append("[no icon]");
    } else {
      ret.append(iconFile.toDebugString());
    }
    ret.append(',');
    if (desc == null) {
      ret.append("[no description]");
    } else {
      ret.append('"');
      ret.append(desc);
      ret.append('"');
    }
    ret.append("}");
    return ret.toString();
  }

  @Override
  public String getProperty(String name) {
    if (ID.equals(name)) {
      // The id is always rendered, even when it is 0.
      return String.valueOf(id);
    }
    if (ICON.equals(name)) {
      // Gives the name of the icon's file on disk.
      return iconFile == null ? null : iconFile.getFileOnDisk().getName();
    }
    if (WIDTH.equals(name)) {
      // Null when there is no icon or no recorded original dimensions; otherwise the integer is
      // converted to a string.
      Dimensions<Integer> originalDimensions = iconFile == null ? null : iconFile.getOriginalDimensions();
      return originalDimensions != null ?
          NativeTypeConversion.intToString(originalDimensions.getWidth())
          : null;
    }
    if (HEIGHT.equals(name)) {
      Dimensions<Integer> originalDimensions = iconFile == null ? null : iconFile.getOriginalDimensions();
      return originalDimensions != null ?
          NativeTypeConversion.intToString(iconFile.getOriginalDimensions().getHeight())
          : null;
    }
    if (DESC.equals(name)) {
      return desc;
    }
    // Any unknown name yields null.
    return null;
  }

  @Override
  public Set<String> getPropertyNames() {
    return getStandardPropertyNames();
  }

  public LabelName_ getLabelName() {
    // The id is looked up on every call; the result is not cached.
    return Engine.atoms.getLabelName(id);
  }

  public long getId() {
    return id;
  }

  public String getDescription() {
    return desc;
  }

  @Override
  public void saveInstance(GetPutProperty store) {
    // ID is always written, so a later loadInstance finds it and does not report failure.
    SimpleProperties.saveLong(store, ID, id);
    if (iconFile == null) {
      // Without an icon, all three icon keys are saved as null.
      SimpleProperties.saveString(store, ICON, null);
      SimpleProperties.saveString(store, WIDTH, null);
      SimpleProperties.saveString(store, HEIGHT, null);
    } else {
      SimpleProperties.saveString(store, ICON, iconFile.getFilename());
      Dimensions<Integer> originalDimensions = iconFile.getOriginalDimensions();
      // With an icon but unknown dimensions, the keys are removed rather than saved, so a later
      // load creates the icon without dimensions.
      if (originalDimensions == null) {
        store.removeProperty(WIDTH);
        store.removeProperty(HEIGHT);
      } else {
        SimpleProperties.saveInt(store, WIDTH, originalDimensions.getWidth());
        SimpleProperties.saveInt(store, HEIGHT, originalDimensions.getHeight());
      }
    }
    SimpleProperties.saveString(store, DESC, desc);
  }

  @Override
  public boolean loadInstance(GetProperty store) {
    // -999L is the default used when ID is missing; in that case no field is changed and false is
    // returned.
    long loadedId = SimpleProperties.loadLong(store, ID, -999L);
    if (loadedId == -999L) {
      return false;
    }
    id = loadedId;
    String iconFileName = SimpleProperties.loadString(store, ICON);
    // A blank value or ICON_NONE leaves iconFile as it was, which is null on a fresh instance.
    if (StringUtils.isNotBlank(iconFileName) && !ICON_NONE.equals(iconFileName)) {
      int w = SimpleProperties.loadInt(store, WIDTH, 0);
      int h = SimpleProperties.loadInt(store, HEIGHT, 0);
      // Dimensions are used only when both are positive; e.g. iw=32 with ih=0 gives an icon
      // created without dimensions.
      if (w > 0 && h > 0) {
        iconFile = LabelIconFile.createInstance(
            iconFileName,
            Dimensions.getInstanceInPixels(w, h)
        );
      } else {
        iconFile = LabelIconFile.createInstance(iconFileName);
      }
    }
    // A blank description becomes null, which keeps the "[no description]" output and null getters
    // consistent.
    desc = StringUtils.defaultIfBlank(SimpleProperties.loadString(store, DESC), null);
    return true;
  }

  public final IconFile getIconFile() {
    return iconFile;
  }

}

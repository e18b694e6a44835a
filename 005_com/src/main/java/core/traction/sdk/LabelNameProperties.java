/*
 * Holds the extra properties of a label name (its id, an optional icon with its original pixel
 * size, and an optional plain-text description) and moves them to and from a string property store
 * under short keys. Instances come from three factories: id only, id plus a description taken from
 * an entry's snippet, or loaded from a store. getProperty answers reads by key from the same
 * fields that saveInstance writes and loadInstance fills.
 */
package core.traction.sdk;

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

import org.apache.commons.lang3.StringUtils;

/**
 * Extended properties for LabelNames.
 */
public final class LabelNameProperties implements GetProperty, ComplexProperty {

    /**
     * A stored icon value that is read as meaning no icon.
     */
    private final static String ICON_NONE = "---";

    /**
     * Property keys used in the store and by getProperty; getPropertyNames lists exactly these
     * five.
     */
    private final static String ICON = "icon";
    private final static String WIDTH = "iw";
    private final static String HEIGHT = "ih";
    private final static String ID = "id";
    private final static String DESC = "desc";

    private LabelIconFile iconFile;
    private long id;
    private String desc;

    public final static LabelNameProperties getNoPropertiesInstance(long labelNameId) {
        LabelNameProperties ret = new LabelNameProperties();
        ret.id = labelNameId;
        return ret;
    }

    /**
     * A null entry falls back to an id-only instance. Otherwise the description is the text-only
     * form of the entry's snippet HTML, and no icon is set.
     */
    public final static LabelNameProperties getInstanceForEntry(long labelNameId, Entry entry) {

        if (entry == null) {
            return getNoPropertiesInstance(labelNameId);
        }

        LabelNameProperties ret = new LabelNameProperties();
        ret.id = labelNameId;
        ret.desc = TextFormat.HTML.getTextOnlyInput(entry.getSnippetHtml());

        return ret;
    }

    /**
     * The result of loadInstance is not checked, so a store without an id gives an instance with
     * id 0 and no icon or description.
     */
    public final static LabelNameProperties getInstance(GetProperty get) {
        LabelNameProperties ret = new LabelNameProperties();
        ret.loadInstance(get);
        return ret;
    }

    private final static String[] getStandardPropertyNames() {
        return new String[] { ICON, WIDTH, HEIGHT, ID, DESC };
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append(this.getClass().getSimpleName());
        ret.append(":{");

        // Same layout as toDebugString, except that the icon is shown in its plain string form.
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

    @Override
    public String toDebugString() {
        StringBuilder ret = new StringBuilder();
        ret.append(this.getClass().getSimpleName());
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
            return String.valueOf(id);
        }

        if (ICON.equals(name)) {
            if (iconFile == null) {
                return null;
            } else {
                return iconFile.getFileOnDisk().getName();
            }
        }

        if (WIDTH.equals(name)) {
            // Width and height are null when there is no icon or when the icon has no recorded
            // original dimensions.
            Dimensions<Integer> originalDimensions = iconFile == null ? null : iconFile.getOriginalDimensions();
            if (originalDimensions != null) {
                return NativeTypeConversion.intToString(originalDimensions.getWidth());
            } else {
                return null;
            }
        }

        if (HEIGHT.equals(name)) {
            Dimensions<Integer> originalDimensions = iconFile == null ? null : iconFile.getOriginalDimensions();
            if (originalDimensions != null) {
                return NativeTypeConversion.intToString(iconFile.getOriginalDimensions().getHeight());
            } else {
                return null;
            }
        }

        if (DESC.equals(name)) {
            return desc;
        }

        // Unknown keys, including null, yield null.
        return null;
    }

    @Override
    public String[] getPropertyNames() {
        return getStandardPropertyNames();
    }

    public LabelName_ getLabelName() {
        // Looked up by id on every call; nothing is cached here.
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
        SimpleProperties.saveLong(store, ID, id);
        // Without an icon, all three icon keys are written as null. With an icon but no known
        // dimensions, width and height are removed instead, so no size from an earlier save stays
        // in the store.
        if (iconFile == null) {
            SimpleProperties.saveString(store, ICON, null);
            SimpleProperties.saveString(store, WIDTH, null);
            SimpleProperties.saveString(store, HEIGHT, null);
        } else {
            SimpleProperties.saveString(store, ICON, iconFile.getFilename());
            Dimensions<Integer> originalDimensions = iconFile.getOriginalDimensions();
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
        // id is required
        long i = SimpleProperties.loadLong(store, ID, -999);
        // -999 marks a missing id. Loading stops before the icon and description, leaving them as
        // they were.
        if (i == -999) {
            return false;
        } else {
            this.id = Long.valueOf(i);
        }
        // build the icon
        String iconFileName = SimpleProperties.loadString(store, ICON);
        // Blank names and the "---" marker both mean no icon.
        if (StringUtils.isNotBlank(iconFileName) && !ICON_NONE.equals(iconFileName)) {
            int w = SimpleProperties.loadInt(store, WIDTH, 0);
            int h = SimpleProperties.loadInt(store, HEIGHT, 0);
            // The size is kept only when both sides are positive; for example, w=16 and h=0
            // creates the icon without dimensions.
            if (w > 0 && h > 0) {
                iconFile = LabelIconFile.createInstance(iconFileName,
                        Dimensions.getInstanceInPixels(w, h));
            } else {
                iconFile = LabelIconFile.createInstance(iconFileName);
            }
        }

        // A blank description is stored as null, so toString shows "[no description]".
        desc = StringUtils.defaultIfBlank(SimpleProperties.loadString(store, DESC), null);

        return true;
    }

    public final IconFile getIconFile() {
        return iconFile;
    }

}

package tsi.sdk.props;

import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;

/**
 * Instances of this object store a property used to customize the appearance of
 * the user interface.
 */
public class SkinProperty
{
    /**
     * The property to store the skin that should be used when overridden.
     */
    public static final String KEY_SELECTED = "selected";

    /**
     * The property to store whether the skin should be overriden.
     */
    public static final String KEY_OVERRIDE = "override";

    /**
     * Value that indicate that the skin should not be overridden.
     */
    public static final int VAL_OVERRIDE_NO = -1;

    /**
     * Value that indicate that the skin should be overridden.
     */
    public static final int VAL_OVERRIDE_YES = 1;

    /**
     * Value that indicate that the skin used is equal to the default skin installation
     * level when the skin is set up.
     */
    public static final int VAL_OVERRIDE_DEFAULT = 0;

    /**
     * The default behavior for how to use the skin.
     */
    public static final int DEFAULT_OVERRIDE = VAL_OVERRIDE_NO;

    /**
     * The value used to express the skin defined by the installation settings as the
     * default.
     */
    public static final String VAL_DEFAULT_SKIN = "default-skin";

    /**
     * The skin to be used when no skin has been selected.
     */
    public static final String DEFAULT_SELECTED = "modern";

    /**
     * Identifies properties stored in a cookie.
     */
    public static final int TYPE_COOKIE = 1;

    /**
     * Identifies properties stored in a unified defaults digest.
     */
    public static final int TYPE_DIGEST = 2;

    /**
     * Indicates that the skin entry is for the purpose of project skin management.
     */
    public static final int TYPE_PROJECT = 3;

    /**
     * The preferred skin.
     */
    private String selected_ = null;

    /**
     * Whether the preferred skin should be used instead of an assigned skin.
     */
    private boolean isOverride_ = false;

    /**
     * Whether the skin used is the skin to be used by default.
     */
    private boolean isDefault_ = false;

    /**
     * The type of skin property represented.
     */
    private int type = TYPE_COOKIE;

    /**
     * Creates a new skin property object.
     */
    public SkinProperty(int type)
    {
        this.type = type;
    }

    public String getSelected()
    {
        return selected_;
    }

    public boolean loadInstance(ReadOnlyPropStore props)
    {
        // A missing selection falls back to DEFAULT_SELECTED and marks this instance as default,
        // so getSelected never returns null after a load.
        selected_ = SimpleProperties.loadString(props, KEY_SELECTED);
        isDefault_ = false;

        if(selected_ == null)
        {
            isDefault_ = true;
            selected_ = DEFAULT_SELECTED;
        }

        // Only VAL_OVERRIDE_YES turns the override on; VAL_OVERRIDE_DEFAULT, VAL_OVERRIDE_NO, any
        // other number and an absent key (read as DEFAULT_OVERRIDE) all leave it off.
        isOverride_ = SimpleProperties.loadInt(props, KEY_OVERRIDE, DEFAULT_OVERRIDE) == VAL_OVERRIDE_YES;

        // Always reports success, even when both keys are absent.
        return true;
    }

    public boolean isDefault()
    {
        return isDefault_;
    }

    public boolean isOverride()
    {
        return isOverride_;
    }

    public void saveInstance(ReadWritePropStore props)
    {
        // Only the selected skin is written; the override flag is not saved, so a save and reload
        // yields an override of DEFAULT_OVERRIDE.
        SimpleProperties.saveString(props, KEY_SELECTED, selected_);
    }

    public String toString()
    {
        // Shows the numeric type code, for example "2 skin property" for TYPE_DIGEST.
        return type + " skin property";
    }
}

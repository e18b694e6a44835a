package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.skin.Skin;

public abstract class AbstractSkinTag extends BooleanScopeTag
{
    public AbstractSkinTag(final Configuration configuration)
    {
        super(configuration);
    }

    /**
     * Subclasses return the skin to apply, or null when there is none; a null result leaves the
     * scope's current skin unchanged and the tag false.
     */
    protected abstract Skin getSkin(final Scope scope);

    /**
     * Makes the skin returned by getSkin the current skin of the scope.
     *
     * @param scope -
     * @return boolean - false if there is no skin
     */
    @Override
    public final boolean isTrue(Scope scope)
    {
        Skin skin = getSkin(scope);

        if (skin == null)
        {
            return false;
        }

        // The skin is set only after the null check, so a false result never changes the scope.
        scope.setCurrentSkin(skin);

        return true;
    }
}

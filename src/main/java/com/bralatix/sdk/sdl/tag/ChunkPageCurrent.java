/*
 * A boolean template tag whose truth value comes from the chunk.page.current property found in the
 * given scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class ChunkPageCurrent extends BooleanTag
    {
    public ChunkPageCurrent(Configuration config)
    {
        super(config);
    }

    /**
     * Nothing is cached in this tag, so each call reads the property from the scope again.
     */
    @Override
    public boolean isTrue(Scope scope)
        {
        // This is false when chunk.page.current is not set.
        return SimpleProperties.loadBoolean(scope, "chunk.page.current", false);
        }
    }

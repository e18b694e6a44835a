package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * True for cells that ColumnizerColumns has marked -1, meaning there is no item at this row and
 * column.
 */
public class ColumnizerColumnEmpty extends BooleanTag {

    @Override
    public boolean isTrue(final Scope scope) {
        // get the index
        final int index = SimpleProperties.loadInt(scope, ColumnizerTag.VAR_IDX);
        
        // the column is empty when there is no index
        return (index==-1);
    }

}

package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Makes decisions based on the columnizer active row/column value.
 */
public class ColumnizerColumnEmpty extends BooleanTag {
	public ColumnizerColumnEmpty(Configuration config) {
		super(config);
	}


	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public boolean isTrue(Scope s) {
		// Columns marks cells with no element as -1.
		int idx = SimpleProperties.loadInt(s, ColumnizerTag.VAR_IDX);
		return idx == -1;
	}

}

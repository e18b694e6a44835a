package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

/**
 * An empty tag, or one with only "not", is true.
 */
public final class AndTag extends BooleanTag
{
	public AndTag(Configuration config)
	{
		super(config);
	}

	/*
	 * True when every attribute other than the not attribute is true.
	 * 
	 * Scenario: <and a='one' b='two' c='three'/>
	 * Scenario: <and not='one'/>
	 */
    public final boolean isTrue(Scope scope)
        throws IOException
    {
        boolean ret = true;

        Attribute[] attrs = getAttributes().toArray(new Attribute[0]);

        for (int i = 0; i < attrs.length; i++)
        {
        	// The "not" attribute is skipped here, not negated.
        	if(!"not".equals(attrs[i].getName())) {
                // Stops at the first false attribute, so later attributes are not evaluated.
                if(!OrTag.attrIsTrue(attrs[i], scope)) {
                    ret = false;
                    break;
                }
        	}
        }

        return ret;
    }
    
}

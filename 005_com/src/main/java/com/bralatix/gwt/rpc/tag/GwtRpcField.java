/*
 * A field placeholder tag that reports its own tag name as "Field" and labels its SPAN after a
 * field.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.FieldTag;

public final class GwtRpcField
    extends GwtRpcPlaceholder
{
    @Override
    public final String        getName (Scope scope)
    {
        return "Field";
    }
    
    //-------------------------------------------------------------------------
    // GwtRpcPlaceholder
    //-------------------------------------------------------------------------
    protected final String     getPlaceholderName (Scope scope)
    {
        String n = getPlaceholderNameFromNameAttriute(scope);
        if (n != null)
            return n;

        //  Otherwise, attempt to get the associated Field
        Field f = FieldTag.getCurrentField(scope);
        // Without a name attribute, the placeholder takes the name of the Field currently set in
        // the scope; with neither, the name is null.
        return f == null
                ? null
                : f.getName();
    }
}

package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class SdlScope extends Tag
{
    public SdlScope(Configuration config) {
        super(config);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        /* create a "nested" scope so that anything the children add
         * to it is left behind when we are finished
         */
        Scope s=scope.create(this);
        evalChildren(s, out);
    }

}

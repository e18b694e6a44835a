package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Provides access to the protocol security level on the current request.
 *
 */
public class RequestSecurity extends Tag
{

   @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
   {
       // Prints the protocol security level as a decimal integer.
       out.print(Integer.toString(scope.getContext().getRequest().getProtocolSecurity()));
   }
}

/*
 * Prints the number that getProtocolSecurity returns for the current request, written as a decimal
 * integer.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class RequestSecurity extends Tag {
    public RequestSecurity(Configuration config) {
        super(config);
    }


  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    out.print(Integer.toString(scope.getContext().getRequest().getProtocolSecurity()));
  }
}

package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag that grabs your Request's HTTP method.
 */
public class RequestMethod extends Tag {
    public RequestMethod(Configuration config) {
        super(config);
    }

   
  /**
   * Method that prints the request's HTTP method.
   */
  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    out.print(scope.getContext().getRequest().getMethod());      
  }

}

/*
 * Runs this tag's children with a chosen property source installed as the current GetProperty in a
 * child scope, then clears it. The "type" attribute selects the request data, the URL, or a named
 * variable (the default); any other value selects the scope itself.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;

import java.io.IOException;
import java.io.PrintWriter;

public class PropertySource extends Tag {
  
  public PropertySource(Configuration c) {
    super(c);
  }

  @Override
  public void eval(Scope scope, PrintWriter out)
      throws IOException {

    Scope s = scope.create(this);
    GetProperty get;
    String type = getAttributeValue("type", scope, "variable");

    switch(type){
    case "requestdata": get = scope.getContext().getRequest().getRequestData(); break;
    case "url": get = scope.getContext().getUrl(); break;
    case "variable":
      String name = getAttributeValue("name", scope, "current.GetProperty");
      get = PropertyProvider.getFromVariable(scope, name);
      break;
    default // scope
    : get = scope;
    }
    
    PropertyProvider.setCurrentGetProperty(s, get);

    evalChildren(s, out);
    
    // The reset happens only after the children return normally.
    PropertyProvider.setCurrentGetProperty(s, null);

  }

}

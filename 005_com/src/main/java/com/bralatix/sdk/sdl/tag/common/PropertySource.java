/*
 * Picks a GetProperty source from the "type" attribute: request data, the URL, a variable named by
 * "name" (the default) or, for any other value, the scope itself. It is installed in a child scope
 * while the children are evaluated and then set back to null.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;

import java.io.IOException;
import java.io.PrintWriter;

public class PropertySource extends Tag
{
  public void eval(Scope scope, PrintWriter output) throws IOException
  {
    Scope s=scope.create(this);
    
    GetProperty get;
    String type=getAttributeValue("type", scope, "variable");
    switch(type)
    {
      case "requestdata": get=scope.getContext().getRequest().getRequestData();  break;
      case "url":        get=scope.getContext().getUrl();                        break;
      case "variable":
        String name=getAttributeValue("name", scope, "current.GetProperty");
        get=PropertyProvider.getFromVariable(scope, name);
        break;
      // An unrecognized type falls back to the scope as the property source.
      default: get=scope;  break;
    }
    
    // set the GetProperty in scope
    PropertyProvider.setCurrentGetProperty(s, get);
    evalChildren(s, output);
    PropertyProvider.setCurrentGetProperty(s, null);
  }
}

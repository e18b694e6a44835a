/*
 * Prints the request's parameters as a JSON associative array.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.RequestData;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.JSONUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * Generate a JSON expression from the request's parameters.
 * 
 * The data is printed as an associative array.
 */
public class RequestJSON extends Tag {
	public RequestJSON(Configuration config) {
		super(config);
	}

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
	RequestData data = scope.getContext().getRequest().getRequestData();
	// Each parameter name gets the single value that getProperty returns for it, and that flat map
	// is what gets printed.
	HashMap<String, String> params = new HashMap<String, String>();
	for (String name : data.getPropertyNames())
		params.put(name, data.getProperty(name));
    out.print(JSONUtil.map2associativearray(params));
  }
}

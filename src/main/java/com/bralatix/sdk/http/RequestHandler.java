/*
 * Per-method callbacks for one resource. SimpleTractionHttpServlet picks a handler and calls head,
 * get, post, put or delete with the request Context. It builds the OPTIONS Allow header from
 * getSupportedMethods.
 */
package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionException;

import java.io.IOException;
import java.util.Set;

@Beta
public interface RequestHandler {

  public Set<String> getSupportedMethods();

  public void head(Context context) throws TractionException, IOException;

  public void get(Context context) throws TractionException, IOException;;

  public void post(Context context) throws TractionException, IOException;;

  public void put(Context context) throws TractionException, IOException;;

  public void delete(Context context) throws TractionException, IOException;;

}

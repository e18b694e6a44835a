/*
 * Backs the GWT view RPC service. get and batch hand the request to GwtConnector along with their
 * own method name. getDeferred builds one context from the client's view state and skin and
 * evaluates each deferred view's template in it, returning results in the same order as the input.
 * evalSdlTemplate evaluates a single template with client variables and returns either the
 * ViewData the template set in its scope or its text output wrapped in a new ViewData.
 */
package com.bralatix.gwt.view.server;

import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewService;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.gwt.GwtConnector;
import tsi.sdk.gwt.GwtServiceUtil;

/**
 * Concrete implementation of the View service.
 */
public class ViewServiceImpl extends TractionServiceServlet implements ViewService
{
   private static final long serialVersionUID = 8099072989827201760L;
   
   @Override
   public ViewData get(ViewRequest request) throws GwtTractionException
   {
      return GwtConnector.get(this, request, "get");
   }
   
   @Override
   public ArrayList<ViewData> batch(ArrayList<ViewRequest> requests) throws GwtTractionException
   {
      return GwtConnector.batch(this, requests, "batch");
   }
   
   @Override
   public ArrayList<ViewData> getDeferred(ArrayList<ViewData> views, ViewState state, String forSkin)
      throws GwtTractionException
   {
      Context context= GwtServiceUtil.getNormallyInitializedContext(this, state, forSkin, null);
      // Sized to the input because each view yields exactly one result, even when its template is
      // missing or fails.
      ArrayList<ViewData> results= new ArrayList<ViewData>(views.size());
      for (ViewData view: views)
      {
         results.add(getDeferredResult(context, view));
      }
      return results;
   }

   /**
    * Each result starts as an empty "HTML" ViewData; a blank template returns it without an output
    * property, while an unknown template returns it with an empty output.
    */
   private final ViewData getDeferredResult(Context context, ViewData view)
   {
      ViewData result= new ViewData("HTML");
      String template= view.getProperty("template");
      if (StringUtils.isBlank(template))
      {
         Debug.logWarning("Deferred request did not include the specification for a template to evaluate.");
         return result;
      }
      try
      {
         StringWriter sw= new StringWriter();
         PrintWriter pw= new PrintWriter(sw);
         Template include= context.getSdlFactory().createInclude(template);
         if (include == null)
         {
            Debug.logWarning("Deferred request refers to non-existent template " + template);
            result.putProperty("output", "");
            return result;
         }
         Tag scopeTag;
         Scope scope= context.getCurrentScope();
         // if the result of the include is a Tag, it is used as the tag of the new scope
         if (include instanceof Tag)
         {
            scopeTag= ((Tag)include);
         }
         // if the result of the include is a Template that's not a Tag, create a Tag for it
         else
         {
            scopeTag= new PassThroughTag();
            scopeTag.addChild(include);
            include= scopeTag;
         }
         // Each view gets its own scope created from the context's current scope, with the
         // included template as its tag.
         scope= scope.create(scopeTag); 
         // Registering result as the current ViewData lets tags in the template add content to it.
         scope.setCurrent(ViewData.class, result);
         
         // all of the variables from the request should be available in the template context
         for (String name: view.getPropertyNames())
         {
            String value= view.getProperty(name);
            scope.setVariable(name, value);
         }
         
         include.eval(scope, pw);
         pw.flush();
         String output= sw.toString();
         result.putProperty("output", output);
         // Non-blank output returns the wrapper; blank output with exactly one child returns that
         // child in place of the wrapper, while zero or several children return the wrapper with
         // its empty output.
         if (!StringUtils.isBlank(output))
         {
            return result;
         }
         else
         {
            ArrayList<ViewContent> children= result.getContent();
            if (CollectionsUtil.size(children) != 1)
            {
               return result;
            }
            else
            {
               return (ViewData)children.getFirst();
            }
         }
      }
      catch (IOException e)
      {
         Debug.logError(e, "Unexpected error while evaluating template " + template + " for getDeferred");
      }
      return result;
   }

   @Override
   public ViewData evalSdlTemplate(String template, HashMap<String,String> variables, ViewState state, String forSkin)
      throws GwtTractionException
   {
      // Name pairs handed to getSdlEvaluator: "q" is paired with "query", and "query" with null.
      Map<String, String> varNames2UrlParamNames= new HashMap<String, String>();
      varNames2UrlParamNames.put("q", "query");
      varNames2UrlParamNames.put("query", null);
      SdlEvaluator sdlEval= GwtServiceUtil.getSdlEvaluator(this, template, variables, varNames2UrlParamNames, state, forSkin);
      if (!sdlEval.isValid())
      {
         throw new GwtTractionException("Invalid template specification: " + template);
      }

      String output= sdlEval.eval();
      // When the template set a current ViewData, that object is returned and the text output is
      // dropped; otherwise the output is wrapped in a ViewData of empty type.
      ViewData ret= sdlEval.getScope().getCurrent(ViewData.class);
      if (ret == null)
      {
         ret= new ViewData("");
         ret.putProperty("output", output);
      }
      return ret;
   }

}

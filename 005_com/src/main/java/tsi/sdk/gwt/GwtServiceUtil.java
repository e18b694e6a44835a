package tsi.sdk.gwt;

import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.UrlUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.TractionId_;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tsi.WikiServlet;
import tsi.admin.ServerAdmin;
import tsi.auth.AuthException;
import tsi.config.AbstractSkinFactory;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.Context_;

/**
 * Static helpers shared by the GWT RPC services for building the request parser, checking server
 * state and preparing a context with a view assembly.
 */
public final class GwtServiceUtil {

   private GwtServiceUtil() {
   }

   /**
    * Initializes the DataParser using a SimpleUrl object that is obtained from the view state and the name of the currently handled RPC method.
    * 
    * @param req the request.
    * @param state the view state from which to initialize the SimpleUrl object.
    * @param methodName the name of the currently handled gwt-rpc method. Is used to initialize the rpcMethod parameter of the SimpleUrl object.
    */
   public final static void initDataParser(TsiServletRequest req, ViewState state, String methodName) {
      initDataParser(req, state, methodName, null);
   }

   /**
    * Initializes the DataParser using a SimpleUrl object that is obtained from the view state and the name of the currently handled RPC method.
    * 
    * @param req the request.
    * @param state the view state from which to initialize the SimpleUrl object.
    * @param methodName the name of the currently handled gwt-rpc method. Is used to initialize the rpcMethod parameter of the SimpleUrl object.
    * @param extraUrlParameters additional url parameters to add to the SimpleUrl object.
    */
   public final static void initDataParser(TsiServletRequest req, ViewState state, String methodName, Map<String, String> extraUrlParameters) {
      // Later puts win, so the view state's "type" overrides any "type" in its parameter map, and
      // extra parameters override both the state and "rpcMethod".
      Map<String, String> params = new HashMap<String, String>();
      if (null != state) {
         params.putAll(state.getParameterMap());
         params.put("type", state.getType());
      }
      if (null != methodName) {
         params.put("rpcMethod", methodName);
      }
      if (null != extraUrlParameters) {
         params.putAll(extraUrlParameters);
      }
      // When state, method name and extras are all null or empty, the request is left untouched.
      if (!params.isEmpty()) {
         // init parser with the SimpleUrl object
         req.modifyRequest(params);
      }
   }

   /**
    * Checks run in a fixed order and only the first failing one is reported: shutdown, failed
    * init, license setup, then journal setup.
    */
   public final static void checkServerStateX(TsiServletResponse res) throws TractionRuntimeException, IOException {
      if (Engine.shutdown.inShutdown()) {
         throw new ServerShuttingDownException();
      }
      else if (ServerAdmin.getFailedToInit()) {
         // The failed-init page HTML is built from the response and carried in the exception
         // together with the code 3.
         throw new TractionRuntimeException(ServerAdmin.getFailedToInitHtml(res), 3);
      }
      else if (ServerAdmin.redirectToLicenseSetup()) {
         throw new ConfigurationException(i18n.core("license_needs_to_be_configured_message"));
      }
      else if (ServerAdmin.redirectToJournalSetup()) {
         throw new ConfigurationException(i18n.core("journal_needs_to_be_configured"));
      }
   }

   /**
    * Copies the mapped variables into URL parameters before the context is built, so the context
    * sees them as if they had been in the request URL.
    */
   public final static SdlEvaluator getSdlEvaluator(
         TractionServiceServlet servlet,
         String template,
         Map<String, ?> variables,
         Map<String, String> varNames2UrlParamNames,
         ViewState state,
         String forSkin) throws GwtTractionException {
      Context context = getNormallyInitializedContext(servlet, state, forSkin, getExtraUrlParametersFromVariables(template, variables, varNames2UrlParamNames));
      return getSdlEvaluator(context, template, variables);
   }

   public final static SdlEvaluator getSdlEvaluator(Context context, String template, Map<String, ?> variables) {
      SdlEvaluator sdleval = context.getSdlFactory().createSdlEvaluator(context, template);
      // Evaluation runs against the context's default journal request unless the template changes
      // it.
      sdleval.getScope().setCurrentJournalRequest(context.getDefaultJournalRequest());
      if (null != variables) {
         sdleval.setVariables(variables);
      }
      return sdleval;
   }

   /**
    * The result always holds a URL-encoded "template" entry, even when there are no variables or
    * no mapping.
    */
   private final static Map<String, String> getExtraUrlParametersFromVariables(String template, Map<String, ?> variables, Map<String, String> varNames2UrlParamNames) {
      // extract url parameter entries from variable entries according to mapping 2nd parameter
      Map<String, String> extraUrlParams = new HashMap<String, String>();
      extraUrlParams.put("template", UrlUtil.getUrlEncoding(template));
      if (!CollectionsUtil.isNullOrEmpty(variables) && !CollectionsUtil.isNullOrEmpty(varNames2UrlParamNames)) {
         Object paramValueObj;
         String paramValue;
         String paramName;
         // Only mapped variables with a non-null value are copied; a null mapped name falls back
         // to the variable name. For example, {"q" -> null} with variable q=abc gives q=abc.
         for (Map.Entry<String, String> varName2UrlParamName : varNames2UrlParamNames.entrySet()) {
            paramValueObj = variables.get(varName2UrlParamName.getKey());
            if (null != paramValueObj) {
               paramValue = paramValueObj.toString();
               paramName = varName2UrlParamName.getValue();
               if (null == paramName) {
                  paramName = varName2UrlParamName.getKey();
               }
               extraUrlParams.put(UrlUtil.getUrlEncoding(paramName), UrlUtil.getUrlEncoding(paramValue));
            }
         }
         return extraUrlParams;
      }
      else {
         return extraUrlParams;
      }
   }

   /**
    * The returned context is the one stored on the request, which the view-assembly step may have
    * replaced with the one returned by page handling.
    */
   public final static Context_ getNormallyInitializedContext(TractionServiceServlet servlet, ViewState state, String forSkin, Map<String, String> extraUrlParameters)
         throws GwtTractionException {
      TsiServletRequest req = (TsiServletRequest) servlet.getRequest();
      TsiServletResponse res = (TsiServletResponse) servlet.getResponse();
      Context context = servlet.getContext(state, extraUrlParameters);
      // we want to get the views from the viewfactory that belong to the currently requested (html) view and the click path
      req.ctx = (Context_) context;
      GwtServiceUtil.setViewAssemblyForUrlGeneration(req, res, forSkin);
      return req.ctx;
   }

   /**
    * Wraps every checked and runtime failure in a GwtTractionException so RPC callers see one
    * exception type.
    */
   public final static void setViewAssemblyForUrlGeneration(TsiServletRequest req, TsiServletResponse res, String forSkin) throws GwtTractionException {
      try {
         GwtServiceUtil.setViewAssemblyForUrlGeneration_(req, res, forSkin);
      }
      catch (Exception e) {
         throw new GwtTractionException(e);
      }
   }

   private final static void setViewAssemblyForUrlGeneration_(TsiServletRequest req, TsiServletResponse res, String forSkin) throws EntryOutOfRangeException,
                                                                                                                          AuthException,
                                                                                                                          IOException,
                                                                                                                          AuthenticationException,
                                                                                                                          LicenseException {
      // With no skin given, no view assembly is set and the context keeps its plain
      // initialization.
      if (null == forSkin) {
         return;
      }
      if (req.getDataParser().hasProperty("handler")) {
         // view builder
         return;
      }
      // get the skin which will be used to get the RPC html fragments
      Skin skin = ConfigurationManager.getNormalSkinFactory().getSkinOrDefault(forSkin);
      String gwtRpcSkinName = skin.getGwtRpcSkin();
      if (null == gwtRpcSkinName) {
         return;
      }
      // A single-entry documents view may be rewritten to another view type, so the type is
      // re-read from the parser after the request is modified.
      String type = req.getFormParser().getViewType();
      TractionId_ targetEntry = GwtConnector.getDocsViewSingleEntryTargetCandidate(type, req.ctx);
      if (null != targetEntry && targetEntry.isValid()) {
         String newViewType = GwtConnector.getAlternativeDocumentsViewType(targetEntry);
         if (null != newViewType) {
            GwtConnector.modifyRequestForSingleEntryDocumentsView(req, res, newViewType, targetEntry);
            // apply the changes to the local view type variable.
            type = req.getFormParser().getViewType();
         }
      }
      // "page/" is 5 characters, so "page/Home" passes "Home" to the page handler; the type is
      // then taken from the context that handler returns.
      if (type.startsWith("page/")) {
         req.ctx = WikiServlet.handlePage(type.substring(5), req.ctx, req, res);
         type = req.ctx.getUrl().getType();
      }
      Skin gwtRpcSkin = AbstractSkinFactory.getSkinByName(gwtRpcSkinName, req.ctx);
      req.ctx.initWithViewAssembly(ConfigurationManager.getViewFactory().getViewAssembly(req.ctx, gwtRpcSkin, type));
   }

}

package tsi.sdk.gwt;

import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.gwt.TractionGwtService;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.Engine;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;
import tsi.sdk.settings.SettingManager_;

/**
 * Stateless singleton; per-call state lives on the servlet request and response.
 */
public final class TractionGwtServiceImpl implements TractionGwtService {

   // The one instance
   private static final TractionGwtServiceImpl instance = new TractionGwtServiceImpl();

   public static final TractionGwtService getInstance() {
      return instance;
   }

   /**
    * Runs the given AuthException's sendRedirect() into a GwtResponseFilter,
    * and then returns that filter for examination of the results.
    */
   private static final GwtConnector.GwtResponseFilter addRedirectFilter(TsiServletRequest req, TsiServletResponse res, AuthException e) {
      // The filter is installed before the redirect runs so that the redirect is captured in the
      // filter instead of being written to the client.
      GwtConnector.GwtResponseFilter filter = new GwtConnector.GwtResponseFilter();
      res.setResponseFilter(filter);
      try {
         e.sendRedirect(req, res);
      }
      catch (IOException | ViewCompleteException x) {
         // we're expecting this to happen, this section is here for completness
         Debug.logInfo(Debug.gwt, x, "GWT redirect failed for " + e);
      }
      return filter;
   }

   private TractionGwtServiceImpl() {
   }

   /**
    * Shutdown and failed-init checks come before the parser is initialized, while the license and
    * journal checks come after it.
    */
   @Override
   public final Context createContext(TractionServiceServlet service, Map<String, String> extraUrlParameters, ViewState viewState, String gwtRpcMethodName) {
      try {
         // set up the parser
         TsiServletRequest req = (TsiServletRequest) service.getRequest();
         TsiServletResponse res = (TsiServletResponse) service.getResponse();
         // If we're in shutdown, then throw shutdown exception to exit
         if (Engine.shutdown.inShutdown()) {
            throw new ServerShuttingDownException();
         }
         else if (ServerAdmin.getFailedToInit()) {
            // Wait for servlet init to complete!
            throw new TractionRuntimeException(ServerAdmin.getFailedToInitHtml(res), 3);
         }
         // initialize DataParser with the SimpleUrl object
         GwtServiceUtil.initDataParser(req, viewState, gwtRpcMethodName, extraUrlParameters);
         if (ServerAdmin.redirectToLicenseSetup()) {
            throw new ConfigurationException(i18n.core("license_needs_to_be_configured_message"));
         }
         else if (ServerAdmin.redirectToJournalSetup()) {
            throw new ConfigurationException(i18n.core("journal_needs_to_be_configured"));
         }
         // create a new context
         Context_ ctx = ContextFactory.createWithNoRedirect(req, res);
         // Stores the new context on the request so that later helpers reading req.ctx use the
         // same context.
         req.ctx = ctx;
         return ctx;
      }
      catch (ViewCompleteException e) {
         // Exceptions thrown by the Throwable-handler must be thrown in order to handle
         // exceptions and apply filters to the GWT RPC response
         throw e;
      }
      catch (Exception e) {
         // Any other failure, including the configuration exceptions above, is wrapped in a
         // TractionRuntimeException.
         throw new TractionRuntimeException(e);
      }
   }

   @Override
   public final User authenticate(TractionServiceServlet service) throws GwtTractionException {
      TsiServletRequest req = (TsiServletRequest) service.getRequest();
      TsiServletResponse res = (TsiServletResponse) service.getResponse();
      try {
         // An AuthException from init becomes either a client redirect to the captured location,
         // or a completed view with no response body.
         req.init();
         return req.getUser();
      }
      catch (AuthException e) {
         Debug.gwt.println("Trying to add redirect filter for AuthException in GwtConnector.authenticate.");
         // install the filter and extract the failure
         GwtConnector.GwtResponseFilter filter = addRedirectFilter(req, res, e);
         if (filter.redirect != null) {
            throw GwtTractionException.redirect(filter.redirect.getProperty("location"));
         }
         else {
            // let's not return the response that was generated by the auth exception
            // it's not appropriate for app
            throw new ViewCompleteException();
         }
      }
   }

   @Override
   public void initSettings(TractionServiceServlet service, Set<String> containerNames) throws GwtTractionException {
      Context_ context = (Context_) service.getContext();
      context.initSettingManager(service.getConfiguration(), containerNames);
   }

   @Override
   public final void submitSettings(TractionServiceServlet service, String container, Map<String, String> values) throws GwtTractionException {
      SettingManager_ settings = (SettingManager_) service.getContext().getSettingManager();
      settings.submitSingle(container, new MapPropertyStore("GWT-RPC Setting Values", values));
   }

}

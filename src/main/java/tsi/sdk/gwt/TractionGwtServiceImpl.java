/*
 * Acts as the one shared implementation of the GWT service contract, turning a
 * TractionServiceServlet's request and response into a Context_, a User, or setting updates.
 * createContext runs the server-state checks, rewrites the request parameters through
 * GwtServiceUtil.initDataParser, then builds the context and stores it on req.ctx. authenticate
 * turns an authentication failure into either a redirect exception or a completed view.
 * initSettings sets up the context's setting manager, which submitSettings later casts to
 * SettingManager_ and writes to.
 */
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

public final class TractionGwtServiceImpl implements TractionGwtService {
    /**
     * Created eagerly; with the private constructor, this is the only instance, and getInstance
     * returns it.
     */
    private static final TractionGwtServiceImpl instance = new TractionGwtServiceImpl();

    public static final TractionGwtService getInstance() {
        return instance;
    }

    /**
     * A fresh response filter is installed on res before the exception sends its redirect, so the
     * filter sees the redirect. The filter is returned even when sendRedirect fails, since that
     * failure is only logged, and the caller then inspects filter.redirect.
     */
    private static final GwtConnector.GwtResponseFilter addRedirectFilter(TsiServletRequest req, TsiServletResponse res,
            AuthException e) {
        GwtConnector.GwtResponseFilter filter = new GwtConnector.GwtResponseFilter();
        res.setResponseFilter(filter);
        try {
            e.sendRedirect(req, res);
        } catch (IOException | ViewCompleteException x) {
            Debug.logInfo(Debug.gwt, x, "GWT redirect failed for " + e);
        }
        return filter;
    }

    private TractionGwtServiceImpl() {

    }

    @Override
    public final Context createContext(TractionServiceServlet service, Map<String, String> extraUrlParameters,
            ViewState viewState, String gwtRpcMethodName) {
        try {
            TsiServletRequest req = (TsiServletRequest) service.getRequest();
            TsiServletResponse res = (TsiServletResponse) service.getResponse();
            // These are the same shutdown, initialization, license and journal checks as
            // GwtServiceUtil.checkServerStateX. Here, though, the request parameters are rewritten
            // from viewState, the method name and extraUrlParameters before the license and
            // journal checks run.
            if (Engine.shutdown.inShutdown()) {
                throw new ServerShuttingDownException();
            }
            ServerAdmin.checkSuccessfulInitializationX();

            GwtServiceUtil.initDataParser(req, viewState, gwtRpcMethodName, extraUrlParameters);

            if (ServerAdmin.redirectToLicenseSetup()) {
                throw new ConfigurationException(i18n.core("license_needs_to_be_configured_message"));
            }
            if (ServerAdmin.redirectToJournalSetup()) {
                throw new ConfigurationException(i18n.core("journal_needs_to_be_configured"));
            }

            // The context is stored on req.ctx, so later code working from the request sees the
            // same context that is returned.
            Context_ ctx = ContextFactory.createWithNoRedirect(req, res);
            req.ctx = ctx;
            return ctx;
        } catch (ViewCompleteException e) {
            throw e;
        } catch (Exception e) {
            throw new TractionRuntimeException(e);
        }
    }

    @Override
    public final User authenticate(TractionServiceServlet service) throws GwtTractionException {
        TsiServletRequest req = (TsiServletRequest) service.getRequest();
        TsiServletResponse res = (TsiServletResponse) service.getResponse();

        try {
            // req.init() may throw AuthException; on success, the user is read from the
            // initialized request.
            req.init();

            return req.getUser();
        } catch (AuthException e) {
            Debug.gwt.println("Trying to add redirect filter for AuthException in GwtConnector.authenticate.");
            GwtConnector.GwtResponseFilter filter = addRedirectFilter(req, res, e);

            // If the filter captured a redirect, its "location" property becomes the target of a
            // redirect GwtTractionException; otherwise the response is treated as already
            // complete.
            if (filter.redirect != null) {
                throw GwtTractionException.redirect(filter.redirect.getProperty("location"));
            } else {
                throw new ViewCompleteException();
            }
        }
    }

    @Override
    public void initSettings(TractionServiceServlet service, java.util.Set<String> containerNames)
            throws com.bralatix.gwt.traction.client.GwtTractionException {

        Context_ context = (Context_) service.getContext();
        context.initSettingManager(service.getConfiguration(), containerNames);

    }

    @Override
    public final void submitSettings(TractionServiceServlet service, String container, Map<String, String> values)
            throws GwtTractionException {
        SettingManager_ settings = (SettingManager_) service.getContext().getSettingManager();
        settings.submitSingle(container, new MapPropertyStore("GWT-RPC Setting Values", values));
    }

}
